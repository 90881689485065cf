/*
 * A boot broadcast receiver that hands all rescheduling to the app's reminder manager.
 */
package com.gallara.rxlocal.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallara.rxlocal.RxLocalApp;

/**
 * Alarms do not survive a reboot, so the saved reminders are scheduled again when the device
 * has booted.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast requires the application object to be RxLocalApp. Any other application class
		// makes it throw ClassCastException.
		RxLocalApp app = (RxLocalApp) context.getApplicationContext();
		app.getReminderManager().rescheduleAllReminders(context);
	}
}
