/*
 * Holds one medication reminder: its times of day, repeat type, week days, day of month, one-off
 * date and medication collections. It turns these into AlarmManager alarms that broadcast the
 * reminder's id to ReminderReceiver. getSchedulingTimes expands the settings into concrete fire
 * times; start sets one alarm per time, one-shot or repeating by repeat type; cancel rebuilds the
 * same pending intents in the same order to remove them. The other methods build display text,
 * validate the settings, and convert the object to and from JSON with Gson, id included.
 */
package com.gallara.rxlocal.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.google.gson.Gson;
import com.gallara.rxlocalmobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Reminder {
	public final static String REMINDER_ID_INTENT_EXTRA = "reminderID";
	ArrayList<Date> mTimes;
	/**
	 * Each new reminder gets a random id; it names the alarm intents and decides equality, and
	 * setId or JSON loading replaces it.
	 */
	UUID id = UUID.randomUUID();
	RepeatType mRepeatType;
	ArrayList<Integer> mDays;
	ArrayList<ReminderMedicationCollection> mPatientMedications;
	int dayOfMonth;
	Date mOnceDate;

	/**
	 * Defaults: one time set to now, repeat ONCE on today's date, no days, no medications, and
	 * dayOfMonth 0.
	 */
	public Reminder() {
		mTimes = new ArrayList<Date>();
		mTimes.add(new Date());
		mDays = new ArrayList<Integer>();
		mPatientMedications = new ArrayList<ReminderMedicationCollection>();
		mRepeatType = RepeatType.ONCE;
		mOnceDate = Calendar.getInstance().getTime();
	}

	private PendingIntent getPendingIntent(Context context, Date time,
			int alarmNumber) {
		// The request code is the same for every alarm, so the alarms are told apart by the
		// reminder id in the data URI and by the id plus alarm number in the action. PendingIntent
		// matching compares action and data but not extras. Example: alarm 2 of a reminder gets
		// the action of its id followed by "2".
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.setData(Uri.parse("custom://" + id));
		intent.setAction(id.toString() + Integer.toString(alarmNumber));
		intent.putExtra(REMINDER_ID_INTENT_EXTRA, id.toString());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 31337,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * Returns one date per stored time, or for WEEKLY one per day and time pair, in a fixed order
	 * that start and cancel both use for alarm numbering.
	 */
	private ArrayList<Date> getSchedulingTimes() {
		ArrayList<Date> scheduledTimes = new ArrayList<Date>();

		Calendar now = Calendar.getInstance();

		switch (mRepeatType) {
		case DAILY:
			for (Date time : mTimes) {
				Calendar timeCal = Calendar.getInstance();
				timeCal.setTime(time);
				// A time that has already passed, today or on an earlier day, moves ahead a day at
				// a time until it is to come, and this changes the stored Date inside mTimes
				// itself. Example: a stored 08:00 today, with now at 09:00, becomes 08:00 tomorrow.
				while (now.after(timeCal)) {
					time.setDate(time.getDate() + 1);
					timeCal.setTime(time);
				}
				scheduledTimes.add(time);
			}
			break;
		case ONCE:
			// ONCE keeps the year, month and date of mOnceDate and takes only the hour and minute
			// from each time; past times are not moved forward.
			Calendar onceCalendar = Calendar.getInstance();
			onceCalendar.setTime(mOnceDate);
			for (Date time : mTimes) {
				Calendar result = Calendar.getInstance();
				Calendar timeCal = Calendar.getInstance();
				timeCal.setTime(time);
				result.set(onceCalendar.get(Calendar.YEAR),
						onceCalendar.get(Calendar.MONTH),
						onceCalendar.get(Calendar.DATE),
						timeCal.get(Calendar.HOUR_OF_DAY),
						timeCal.get(Calendar.MINUTE));
				scheduledTimes.add(result.getTime());
			}
			break;
		case MONTHLY:
			// All times share one day: if today's date has already reached dayOfMonth, that day
			// moves to next month. Example: on the 20th with dayOfMonth 15, every time falls on
			// the 15th of next month; on the 10th it falls on the 15th of this month.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DATE, dayOfMonth);
			if (now.get(Calendar.DAY_OF_MONTH) >= dayOfMonth)
				c.add(Calendar.MONTH, 1);

			for (Date t : mTimes) {
				c.set(Calendar.HOUR_OF_DAY, t.getHours());
				c.set(Calendar.MINUTE, t.getMinutes());
				c.set(Calendar.SECOND, 0);
				scheduledTimes.add(c.getTime());
			}

			break;
		case WEEKLY:
			for (int day : mDays) {
				for (Date time : mTimes) {
					Calendar timeCal = Calendar.getInstance();
					timeCal.setTime(time);
					Calendar result = Calendar.getInstance();
					// Days are stored with 0 for Sunday, while Calendar counts Sunday as 1.
					// Example: day 3 becomes DAY_OF_WEEK 4, Wednesday, and a result already past
					// moves on by whole weeks.
					result.set(Calendar.DAY_OF_WEEK, day + 1);
					result.set(Calendar.HOUR_OF_DAY,
							timeCal.get(Calendar.HOUR_OF_DAY));
					result.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
					result.set(Calendar.SECOND, 0);
					while (now.after(result)) {
						result.add(Calendar.WEEK_OF_YEAR, 1);
					}

					scheduledTimes.add(result.getTime());
				}
			}
			break;
		}

		return scheduledTimes;
	}

	private void schedule(Context context, Date time, int alarmNumber) {
		PendingIntent pendingIntent = getPendingIntent(context, time,
				alarmNumber);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);

	}

	private void scheduleRepeating(Context context, Date time, long interval,
			int alarmNumber) {
		PendingIntent pendingIntent = getPendingIntent(context, time,
				alarmNumber);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, time.getTime(), interval,
				pendingIntent);
	}

	/**
	 * ONCE and MONTHLY set one-shot alarms; DAILY repeats each time every day and WEEKLY every
	 * seven days. The counter i numbers each alarm by its place in the schedule list.
	 */
	public void start(Context context) {
		switch (mRepeatType) {
		case ONCE:
			int i = 0;
			ArrayList<Date> scheduledTimes = getSchedulingTimes();
			for (Date time : scheduledTimes) {
				schedule(context, time, i++);
			}
			break;
		case DAILY:
			i = 0;
			ArrayList<Date> dailyTimes = getSchedulingTimes();
			for (Date time : dailyTimes) {
				scheduleRepeating(context, time,
						AlarmManager.INTERVAL_DAY, i++);
			}
			break;
		case MONTHLY:
			i = 0;
			for (Date time : getSchedulingTimes()) {
				schedule(context, time, i++);
			}
			break;
		case WEEKLY:
			i = 0;
			for (Date time : getSchedulingTimes()) {
				scheduleRepeating(context, time,
						AlarmManager.INTERVAL_DAY * 7, i++);
			}
			break;
		}
	}

	/**
	 * Alarm numbers line up with start only while the repeat type, times and days give the same
	 * entries as when the alarms were set.
	 */
	public void cancel(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		int i = 0;
		for (Date time : getSchedulingTimes()) {
			am.cancel(getPendingIntent(context, time, i++));
		}
	}

	public String toJsonString() {
		Gson gson = new Gson();
		return gson.toJson(this, this.getClass());
	}

	public static Reminder fromJsonString(String json) {
		return new Gson().fromJson(json, Reminder.class);
	}

	// reminders of the same class are equal when their ids match
	@Override
	public boolean equals(Object obj) {
		return (obj == this)
				|| (obj != null && obj.getClass() == this.getClass() && ((Reminder) obj)
						.getId().equals(id));
	}

	/**
	 * Returns a SpannableString for WEEKLY and the StringBuilder for the other types, both as a
	 * CharSequence.
	 */
	public CharSequence getRepeatDescription(Context context) {
		StringBuilder content = new StringBuilder();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy");
		switch (mRepeatType) {
		case MONTHLY:
			// Example: dayOfMonth 22 gives "Monthly on the 22nd"; the suffix call throws when
			// dayOfMonth is outside 1 to 31, the default 0 included.
			content.append(String.format("%s %d%s", "Monthly on the",
					dayOfMonth, getDayOfMonthSuffix(dayOfMonth)));
			break;
		case WEEKLY:
			// bold the letters of the selected week days
			SpannableString string = new SpannableString("S M T W T F S");
			for (int i = 0; i < mDays.size(); i++) {
				// Each day letter sits at twice the day's index, so day 3 bolds character 6, the
				// W.
				string.setSpan(new StyleSpan(Typeface.BOLD), mDays.get(i) * 2,
						mDays.get(i) * 2 + 1, 0);
			}
			return string;
		case DAILY:
			content.append(context.getString(R.string.daily));
			break;
		case ONCE:
			content.append(context.getString(R.string.once));
			content.append(String.format(" on %s", dateFormatter
					.format(mOnceDate)));
			break;
		}

		return content;
	}

	public String getMedicationsDescription(Context context) {
		String description;
		switch (mPatientMedications.size()) {
		case 0:
			description = context.getString(R.string.no_medications_specified);
			break;
		case 1:
			// A single collection's text is returned as is, even when it is empty.
			description = mPatientMedications.get(0).getDescription(context);
			break;
		default:
			// more than one, show a list
			ArrayList<String> lines = new ArrayList<String>();
			for (int i = 0; i < mPatientMedications.size(); i++) {
				String line = mPatientMedications.get(i).getDescription(context);
				if (!TextUtils.isEmpty(line)) {
					lines.add(line);
				}
			}
			description = TextUtils.join("\n", lines);
			break;
		}

		return description;
	}

	public int getTotalMedicationCount() {
		int count = 0;
		for (ReminderMedicationCollection c : mPatientMedications)
			count += c.getMedications().size();
		return count;
	}

	public String getTimesDescription(Context context, String delimiter) {
		String string;
		DateFormat formatter = android.text.format.DateFormat
				.getTimeFormat(context);
		// The time format follows the device's 12- or 24-hour setting. Example: three times with
		// delimiter ", " read like "8:00 AM, 12:00 PM, 6:00 PM", with no delimiter after the last.
		switch (mTimes.size()) {
		case 0:
			string = context.getString(R.string.no_times_specified);
			break;
		case 1:
			string = formatter.format(mTimes.get(0));
			break;
		default:
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < mTimes.size(); i++) {
				result.append(formatter.format(mTimes.get(i)));

				if (i < mTimes.size() - 1)
					result.append(delimiter);
			}

			string = result.toString();
			break;
		}

		return string;
	}

	private String getDayOfMonthSuffix(int n) {
		if (n < 1 || n > 31) {
			throw new IllegalArgumentException("illegal day of month: " + n);
		}
		// 11 to 13 end in "th" whatever their last digit; otherwise the last digit decides.
		// Example: 21 gives "st", 12 gives "th", 23 gives "rd".
		if (n >= 11 && n <= 13) {
			return "th";
		}
		switch (n % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}

	/**
	 * Needs at least one time; WEEKLY also needs at least one day. Neither dayOfMonth nor the once
	 * date is checked.
	 */
	public boolean validate() {
		boolean isAllValid = true;

		// do I have times?
		isAllValid &= (mTimes != null && mTimes.size() > 0) ? true : false;

		// for customized weekly
		if (mRepeatType == RepeatType.WEEKLY) {
			// do I have days?
			isAllValid &= (mDays != null && mDays.size() > 0) ? true : false;
		}

		return isAllValid;
	}

	public RepeatType getRepeatType() {
		return mRepeatType;
	}

	public void setRepeatType(RepeatType repeatType) {
		this.mRepeatType = repeatType;
	}

	/**
	 * The list getters return the stored lists themselves, so a caller's edits change this
	 * reminder.
	 */
	public ArrayList<Date> getTimes() {
		return mTimes;
	}

	public void setTimes(ArrayList<Date> times) {
		this.mTimes = times;
	}

	public ArrayList<ReminderMedicationCollection> getMedications() {
		return mPatientMedications;
	}

	public void setMedications(
			ArrayList<ReminderMedicationCollection> medications) {
		this.mPatientMedications = medications;
	}

	public ArrayList<Integer> getDays() {
		return mDays;
	}

	public void setDays(ArrayList<Integer> days) {
		this.mDays = days;
	}

	/**
	 * Replaces the day list with a new one; a null array leaves it empty.
	 */
	public void setDays(int[] days) {
		mDays = new ArrayList<Integer>();
		if (days != null) {
			for (int day : days) {
				mDays.add(day);
			}
		}
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Date getOnceDate() {
		return mOnceDate;
	}

	public void setOnceDate(Date onceDate) {
		this.mOnceDate = onceDate;
	}
}
