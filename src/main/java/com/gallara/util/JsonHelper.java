/*
 * Converts between Date values and the WCF date strings the service exchanges. It also fills
 * %name% tokens in text templates.
 */
package com.gallara.util;

import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates travel as WCF JSON dates, "/Date(1356998400000)/": milliseconds since the epoch, with an
 * optional +hhmm or -hhmm after the number that names the sender's zone and does not move the
 * instant.
 */
public class JsonHelper {
	/**
	 * Group 1 is the millisecond count, which may be negative. Group 2 is the optional zone, which
	 * is matched but never used.
	 */
	private static final Pattern WCF_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	public static String getJsonStringFromDate(long millis) {
		return "/Date(" + millis + ")/";
	}

	/**
	 * A null date gives null, which org.json's put treats as removing the key.
	 */
	public static String getJsonStringFromDate(Date date) {
		return date == null ? null : getJsonStringFromDate(date.getTime());
	}

	/**
	 * Null, or text that is not a WCF date, gives null.
	 */
	public static Date getDateFromJSONString(String json) {
		if (json == null) {
			return null;
		}
		Matcher m = WCF_DATE.matcher(json.trim());
		// For example, '/Date(1356998400000-0600)/' yields the instant 1356998400000 ms.
		// Surrounding whitespace is trimmed before matching.
		return m.matches() ? new Date(Long.parseLong(m.group(1))) : null;
	}

	/**
	 * Replaces each %name% in text with the value stored under name.
	 */
	public static String replaceTokens(Map<String, String> tokens, String text) {
		for (Map.Entry<String, String> token : tokens.entrySet()) {
			// Every occurrence of each token is replaced. A value that itself contains %other% is
			// expanded only if that token comes later in the map's iteration order.
			text = text.replace("%" + token.getKey() + "%", token.getValue());
		}
		return text;
	}
}
