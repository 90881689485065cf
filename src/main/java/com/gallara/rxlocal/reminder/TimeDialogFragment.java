package com.gallara.rxlocal.reminder;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimeDialogFragment extends DialogFragment {

	/**
	 * Static fields, so every instance uses the values from the most recent newInstance and
	 * setTimeSetListener calls.
	 */
	static Context mContext;
	static int mHour;
	static int mMinute;
	static TimePickerDialog.OnTimeSetListener mTimeSetListener;

	public static TimeDialogFragment newInstance(Context context, int hour, int minute) {

		TimeDialogFragment dialog = new TimeDialogFragment();
		mContext = context;
		mHour = hour;
		mMinute = minute;

		return dialog;
	}

	public void setTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
		mTimeSetListener = listener;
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
