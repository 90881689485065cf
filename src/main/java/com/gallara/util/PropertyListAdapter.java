/*
 * An ArrayAdapter over ListProperty rows. It inflates a layout chosen by the caller and fills that
 * layout's text1 and text2 views.
 */
package com.gallara.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallara.rxlocalmobile.R;

import java.util.List;

/**
 * Shows each ListProperty in the given row layout: the name in text1, the value in text2.
 */
public class PropertyListAdapter extends ArrayAdapter<ListProperty> {
	/**
	 * The layout must contain TextViews with ids text1 and text2, or getView fails with a
	 * NullPointerException.
	 */
	private final int rowResource;

	public PropertyListAdapter(Context context, int rowResource, List<ListProperty> properties) {
		super(context, rowResource, properties);
		this.rowResource = rowResource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given. Inflating with attachToRoot false leaves
		// attaching the row to the list.
		View rowView = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(rowResource, parent, false);
		ListProperty property = getItem(position);
		((TextView) rowView.findViewById(R.id.text1)).setText(property.getName());
		((TextView) rowView.findViewById(R.id.text2)).setText(property.getValue());
		return rowView;
	}
}
