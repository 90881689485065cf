/*
 * Locks the app whenever one of its screens pauses and, on resume, shows the PIN login if the lock
 * is more than five seconds old. onPause records the lock and the paused screen's name through the
 * shared RxLocalPrefs, onResume compares the stored lock time with the clock, and the static
 * skipNextPinPrompt flag lets a single resume pass without a prompt.
 */
package com.gallara.rxlocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallara.rxlocal.login.PinLoginActivity;
import com.gallara.util.RxLocalLogger;

import java.util.Date;

/**
 * SecureActivityProxy 
 * <pre class="prettyprint">
 * Not to be instantiated.
 * A utility class that has functions that are called in the Activity lifecycle methods of BaseActivity
 * 
 * Static Methods:
 * <ul> 
 * <li> {@link #skipNextPinPrompt() skipNextPinPrompt} - Doesn't lock the app next time it is brought into the foreground
 * </ul>
 * 
 **/

public class SecureActivityProxy {
	/**
	 * Static, so it is shared by all screens for the life of the process; the next onResume clears
	 * it on either branch.
	 */
	protected static boolean skipNextPinPrompt;
	
	protected final static String REQUIRE_PIN_AUTH_KEY = "requirePinAuth";
	
	private static void showPinLogin(Activity activity) {
		Intent pinLoginIntent = new Intent(activity, PinLoginActivity.class);
		
		// CLEAR_TOP with SINGLE_TOP reuses a PinLoginActivity already in the task and finishes
		// screens above it instead of stacking another copy.
		pinLoginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(pinLoginIntent);
	}
	
	public static void onCreate(Activity activity) {
	}
	
	public static void onPause(Activity activity) {
		RxLocalLogger.log("App was paused. Locking.");
		RxLocalPrefs.getSharedPrefs(activity).setLockStatus(true, BaseActivity.getActivityName(activity));
	}
	
	// True when the app was locked more than five seconds ago
	private static boolean getIsLockTimedOut(Context ctx) {
		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(ctx);
		long now = new Date().getTime();
		long lockedAt = prefs.getLockedTime();
	
		// Example: locked at 10,000 ms and resumed at 16,000 ms gives 6,000, which exceeds 5,000
		// and counts as timed out; a missing lock time makes lockedAt now, giving about 0.
		return (now - lockedAt) > 5000;
	}
	
	public static void onResume(Activity activity) {
		if (getIsLockTimedOut(activity)) {
			if (skipNextPinPrompt) {
				RxLocalPrefs.getSharedPrefs(activity).setLockStatus(false, BaseActivity.getActivityName(activity));
				skipNextPinPrompt = false;
			} else {
				RxLocalLogger.log("App is resuming and was locked. Presenting PIN login.");
				showPinLogin(activity);
			}
		} else {
			RxLocalLogger.log("App is resuming but was not locked.");
			// The skip is for this return to the foreground only.
			skipNextPinPrompt = false;
		}
	}
	
	public static void skipNextPinPrompt() {
		skipNextPinPrompt = true;
	}
}
