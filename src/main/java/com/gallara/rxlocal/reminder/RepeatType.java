package com.gallara.rxlocal.reminder;

// Enumerators for the nature of reminders
enum RepeatType {
	/**
	 * Passed between activities as a Serializable intent extra and cast back on arrival.
	 */
	DAILY, ONCE, WEEKLY, MONTHLY
}
