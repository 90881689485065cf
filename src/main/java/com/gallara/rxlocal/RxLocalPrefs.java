/*
 * Keeps the app's login, PIN, lock and selected-location state in the default SharedPreferences,
 * encrypting each value on write and decrypting it on read. The constructor loads the stored
 * values once into fields, and each setter updates its field, tags crash reports where relevant,
 * then persists through savePreference. Each entry's cipher key is made by encrypting its key name
 * with PREFS_PASSWORD and the salt, so entries sit under plain key names while their values are
 * encrypted per key. Lock state is read from storage on every call, and getSharedPrefs hands out
 * one lazily built instance.
 */
package com.gallara.rxlocal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.util.CryptoSaltGenerator;
import com.gallara.util.SimpleCrypto;

import java.util.Date;

/**
 * RxLocalPrefs explained
 * <pre class="prettyprint">
 * The Preferences class for the RxLocal app describes all the shared preferences some of these preferences have convenient setter an getter methods
 *
 * Convenience properties:
 * <ul>
 * <li>securityToken: {@link #getSecurityToken() getSecurityToken} and {@link #setSecurityToken(SecurityToken) setSecurityToken()}
 * </ul>
 */
public class RxLocalPrefs { 
	private static final String IS_LOGGED_IN_KEY = "isLoggedIn";
	private static final String PIN_NUMBER_KEY = "PinNumber";
	private static final String SECURITY_TOKEN_KEY = "currentSecurityToken";
	private static final String LOCATION_KEY = "currentLocationObject";
	private static final String LOGON_NAME_KEY = "LogonName";
	private static final String IS_LOCKED_KEY = "isLocked";
	private static final String LOCKED_BY_KEY = "lockedBy";
	private static final String LOCK_TIME_KEY = "lockTimeSeconds";
	private static final String TAG = "RxLocalPrefs";
	/**
	 * Changing this or the salt means values saved earlier no longer decrypt to what was written.
	 */
	private static final String PREFS_PASSWORD = "REPLACE_WITH_PREFS_KEY";
	
	protected SharedPreferences prefMgr;
	protected SecurityToken securityToken;
	protected RxLocalLocation location;
	protected String logonName;
	protected String pinNumber;
	protected boolean isLoggedIn;
	protected CryptoSaltGenerator mSaltGenerator;
	protected boolean isLocked;
	
	public SecurityToken getSecurityToken() {
		return securityToken;
	}

	/**
	 * A null token throws at getPersonId before anything is saved, so clear() is the way to drop a
	 * stored token.
	 */
	public void setSecurityToken(SecurityToken securityToken) {
		this.securityToken = securityToken;
		Crashlytics.setUserIdentifier(securityToken.getPersonId());
		savePreference(SECURITY_TOKEN_KEY, securityToken.toJson());
	}

	public RxLocalLocation getLocation() {
		return location;
	}

	public void setLocation(RxLocalLocation location) {
		this.location = location;
		Crashlytics.setString("NewTechLocationID", location.getNewTechLocationID());
		Crashlytics.setString("Location Name", location.getLocationName());
		savePreference(LOCATION_KEY, new Gson().toJson(location));
	}

	public String getLogonName() {
		return logonName;
	}

	public void setLogonName(String logonName) {
		this.logonName = logonName;
		Crashlytics.setUserName(logonName);
		savePreference(LOGON_NAME_KEY, logonName);
	}
	
	/**
	 * 
	 * @param pinNumber
	 * Stores the PIN number as an MD5 hash
	 */
	public void setPinNumber(String pinNumber) {
		this.pinNumber = pinNumber;
		// The field keeps the entered PIN, while the parameter is reassigned to its hash so only
		// the hash reaches storage.
		pinNumber = SimpleCrypto.toMd5(pinNumber);
		savePreference(PIN_NUMBER_KEY, pinNumber);
	}
	
	/**
	 * Checks against the stored hash, not the field, ignoring hex case; with no stored PIN
	 * getPreference gives null and the result is false.
	 */
	public boolean isPinValid(String cleartextPin) {
		String md5 = SimpleCrypto.toMd5(cleartextPin);
		return (md5.equalsIgnoreCase(this.getPreference(PIN_NUMBER_KEY))); 
	}
	
	public void setIsLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
		savePreference(IS_LOGGED_IN_KEY, isLoggedIn == true ? "1" : "0");
	}
	
	public boolean getIsLoggedIn() {
		return isLoggedIn;
	}
	
	public RxLocalPrefs(Context context) {
		prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
		mSaltGenerator = new CryptoSaltGenerator(context);
		
		this.pinNumber = this.getPreference(PIN_NUMBER_KEY);
		
		//if isLoggedIn is not set, or if it's set to anything other than the string 1, it's false 
		this.isLoggedIn = false;
		String loggedInIntStr = this.getPreference(IS_LOGGED_IN_KEY);
		if (loggedInIntStr != null && loggedInIntStr.equalsIgnoreCase("1")) {
			this.isLoggedIn = true;
		}
		
		logonName = this.getPreference(LOGON_NAME_KEY);
		
		// Both JSON strings are read before the try so the catch can log them; a parse failure in
		// either one wipes every stored entry, the PIN included, through clear().
		String securityTokenJsonStr = this.getPreference(SECURITY_TOKEN_KEY);
		String locationJsonStr  = this.getPreference(LOCATION_KEY);
		try {
			if (securityTokenJsonStr != null) {
				securityToken = SecurityToken.fromJson(securityTokenJsonStr);
			}
			if (locationJsonStr != null) {
				location = new Gson().fromJson(locationJsonStr, RxLocalLocation.class);
			}
		} catch (JsonSyntaxException ex) {
			Crashlytics.log(String.format("Location string: %s", locationJsonStr));
			Crashlytics.log(String.format("security token string present: %b", securityTokenJsonStr != null));
			Crashlytics.logException(ex);
			clear();
			//clear removes the corrupted prefs so they are not loaded again
		}
	}
	
	/**
	 * Erases all stored entries and resets the cached login flag, token, location and logon name;
	 * the pinNumber and isLocked fields keep their values.
	 */
	public void clear() {
		SharedPreferences.Editor editor = prefMgr.edit();
		
		isLoggedIn = false;
		securityToken = null;
		location = null;
		logonName = null;
		
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The time is saved on unlock too, so getLockedTime gives the last status change of either
	 * kind.
	 */
	public void setLockStatus(boolean isLocked, String lockedBy)
	{
		this.isLocked = isLocked;
		//Store boolean as 1 or zero
		savePreference(IS_LOCKED_KEY, isLocked ? "1" : "0"); 
		savePreference(LOCKED_BY_KEY, lockedBy);
		
		long lockTime = new Date().getTime();
		savePreference(LOCK_TIME_KEY, Long.toString(lockTime));
	}
	
	/**
	 * A missing lockedBy becomes the empty string, so the comparison never sees null and only an
	 * empty activityName matches it.
	 */
	public boolean getIsLockedBy(String activityName) {
		String lockedBy = getPreference(LOCKED_BY_KEY);
		//getPreference returns null if nothing has locked the app:
		if (lockedBy == null) { 
			lockedBy = "";
		}
		
		return activityName.equalsIgnoreCase(lockedBy);
	}
	
	/**
	 * Anything but the string 1, including a missing or undecryptable value, counts as unlocked.
	 */
	public boolean getIsLocked() {
		String lockedStr = getPreference(IS_LOCKED_KEY);
		
		if (lockedStr != null && lockedStr.equalsIgnoreCase("1")) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * A missing or unreadable value makes Long.parseLong throw, and falling back to now makes the
	 * elapsed time about zero for callers.
	 */
	public long getLockedTime() {
		
		long lockTime;
		try {
			lockTime = Long.parseLong(getPreference(LOCK_TIME_KEY));
		}
		catch (Exception e) {
			lockTime = new Date().getTime();
		}
		
		return lockTime;
	}
	
	/**
	 * Returns null both for an absent key and for a decryption failure, which is logged; callers
	 * cannot tell the two apart.
	 */
	private String getPreference(String key) {
		String rtn;
		
		String encryptedVal = this.prefMgr.getString(key, null);
		if (encryptedVal == null) { return null; }
		
		try {
			String newKey = SimpleCrypto.encrypt(PREFS_PASSWORD, key, mSaltGenerator.getSalt());
			rtn = SimpleCrypto.decrypt(newKey, encryptedVal, mSaltGenerator.getSalt());
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
		return rtn;
	}
	
	/**
	 * If encryption throws, nothing is put, so the commit leaves the earlier value for the key in
	 * place.
	 */
	private void savePreference(String key, String value) {
		SharedPreferences.Editor editor = this.prefMgr.edit();
		try {
			String newKey = SimpleCrypto.encrypt(PREFS_PASSWORD, key, mSaltGenerator.getSalt());
			String newVal = SimpleCrypto.encrypt(newKey, value, mSaltGenerator.getSalt());
			
			editor.putString(key, newVal);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		editor.commit();
	}
	
	
	private static RxLocalPrefs sharedRxLocalPrefs; 
	/**
	 * The Context is used only for the first creation; later calls return the cached instance
	 * whatever Context they pass.
	 */
	public static RxLocalPrefs getSharedPrefs(Context c) {
		if (sharedRxLocalPrefs == null) {
			sharedRxLocalPrefs = new RxLocalPrefs(c);
		}
		
		return sharedRxLocalPrefs;
	}
}
