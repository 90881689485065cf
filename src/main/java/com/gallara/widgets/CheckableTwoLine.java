/*
 * A LinearLayout that implements Checkable by passing every check call to its child with id
 * checkbox. A ListView in choice mode can therefore tick the row.
 */
package com.gallara.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.gallara.rxlocalmobile.R;

/**
 * A list row with a check box, a title and a subtitle, checked through its check box.
 */
public class CheckableTwoLine extends LinearLayout implements Checkable {

	/**
	 * Only the XML-inflation constructor exists, so the row must be created from a layout.
	 */
	public CheckableTwoLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Looked up again on every call. The layout must contain R.id.checkbox, or each method here
	 * throws NullPointerException.
	 */
	private CheckBox getCheckBox() {
		return (CheckBox) findViewById(R.id.checkbox);
	}

	@Override
	public boolean isChecked() {
		return getCheckBox().isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		getCheckBox().setChecked(checked);
	}

	@Override
	public void toggle() {
		getCheckBox().toggle();
	}

	/**
	 * Hiding the box changes only its visibility. isChecked and setChecked keep working on the
	 * hidden box.
	 */
	public void hideCheckBox() {
		getCheckBox().setVisibility(View.GONE);
	}

	public void showCheckBox() {
		getCheckBox().setVisibility(View.VISIBLE);
	}
}
