package com.gallara.rxlocal.reminder;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimeDialogFragment extends DialogFragment {

	/**
	 * Set by newInstance and setTimeSetListener on each instance. A dialog that Android makes anew
	 * (after a rotation, say) has none of them, so it is not shown: its listener was the old
	 * screen's.
	 */
	Context mContext;
	int mHour;
	int mMinute;
	TimePickerDialog.OnTimeSetListener mTimeSetListener;

	public static TimeDialogFragment newInstance(Context context, int hour, int minute) {

		TimeDialogFragment dialog = new TimeDialogFragment();
		dialog.mContext = context;
		dialog.mHour = hour;
		dialog.mMinute = minute;

		return dialog;
	}

	public void setTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
		mTimeSetListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(mTimeSetListener != null);
	}

	/**
	 * The final false selects 12-hour mode with AM/PM.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Make a new TimePickerDialog instance and return it
		return new TimePickerDialog(mContext, mTimeSetListener, mHour, mMinute, false);
	}
}
