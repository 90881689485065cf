/*
 * Reads the install salt from a private preferences file. On first use it creates and stores the
 * salt, so later calls return the same value.
 */
package com.gallara.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * A random salt made once for this install and kept in its own preferences file, so clearing the
 * app's default preferences leaves it in place.
 */
public class CryptoSaltGenerator {
	private static final String PREFS_NAME = "crypto";
	private static final String SALT_KEY = "salt";

	private final SharedPreferences prefs;

	public CryptoSaltGenerator(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getSalt() {
		String salt = prefs.getString(SALT_KEY, null);
		if (salt == null) {
			// Sixty-four random bits written as unpadded lower-case hex, so the salt is between 1
			// and 16 digits long.
			salt = Long.toHexString(new SecureRandom().nextLong());
			// commit writes synchronously, so the salt is stored before it is returned and used.
			prefs.edit().putString(SALT_KEY, salt).commit();
		}
		return salt;
	}
}
