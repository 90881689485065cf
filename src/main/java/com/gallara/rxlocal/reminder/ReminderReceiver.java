package com.gallara.rxlocal.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocalmobile.R;

/**
 * Runs when a reminder alarm fires. It re-arms monthly reminders and posts a status-bar
 * notification.
 */
public class ReminderReceiver extends BroadcastReceiver {
	NotificationManager nm;
	ReminderManager rm;

	@Override
	public void onReceive(Context context, Intent intent) {
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		RxLocalApp app = (RxLocalApp) context.getApplicationContext();
		rm = app.getReminderManager();

		// Get the reminder from the intent
		String reminderId = intent.getExtras().getString(Reminder.REMINDER_ID_INTENT_EXTRA);
		Reminder reminder = rm.getById(reminderId);
		// An alarm left from a reminder that is no longer in the list has nothing to show
		if (reminder == null) {
			return;
		}

		// Reapply the alarm immediately for the next month iteration
		rescheduleAsNeeded(context, reminder);

		// Create a notification for the status bar
		createNotification(context, reminderId);
	}

	private void rescheduleAsNeeded(Context context, Reminder reminder) {
		// Only monthly reminders are re-armed here; other repeat types are not touched.
		if (reminder.mRepeatType == RepeatType.MONTHLY) {
			rm.scheduleNextMonth(context, reminder);
		}
	}

	private void createNotification(Context context, String reminderId) {
		CharSequence title = context.getString(R.string.reminder_title);

		CharSequence message = "Tap to see the details.";
		Intent i = new Intent(context, IncomingReminderActivity.class);
		i.putExtra(IncomingReminderActivity.REMINDER_ID_EXTRA, reminderId);
		i.setAction("actionstring" + reminderId); // We need a datum on the
													// open intent other than
													// an extra to cause a
													// unique intent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notif = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		// Assignment replaces any existing flags. INSISTENT repeats the sound until the
		// notification is cancelled, and AUTO_CANCEL clears it when tapped.
		notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		// Posted below under the fixed id 1, so a newer reminder replaces one still showing.
		notif.setLatestEventInfo(context, title, message, contentIntent);

		// Send the notification.
		nm.notify(1, notif);
	}
}
