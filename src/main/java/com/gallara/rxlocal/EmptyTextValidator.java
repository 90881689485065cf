/*
 * An editor-action listener that puts a fixed error message on a TextView whose text is empty when
 * the action fires.
 */
package com.gallara.rxlocal;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Marks a field with the message when its editor action leaves it empty, and clears the mark
 * otherwise. The action itself goes on as usual.
 */
public class EmptyTextValidator implements TextView.OnEditorActionListener {
    private final String message;

    public EmptyTextValidator(String message) {
        this.message = message;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null error clears any earlier mark, so filling the field and acting again removes the
        // message.
        v.setError(TextUtils.isEmpty(v.getText()) ? message : null);
        return false;
    }
}
