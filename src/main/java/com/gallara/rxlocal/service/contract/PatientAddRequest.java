package com.gallara.rxlocal.service.contract;

import android.content.Context;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.util.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body for adding a patient. JSONException is thrown to the caller instead of
 * being logged.
 */
public class PatientAddRequest {

	/** Json key for security token */
	private static final String SECURITY_TOKEN_JSON_KEY = "SecurityToken";
	
	/** Json key for last name */
	private static final String LAST_NAME_JSON_KEY = "LastName";
	
	/** Json key for rx number */
	private static final String RX_NUMBER_JSON_KEY = "RxNumber";
	
	/** Json key for date of birth */
	private static final String BIRTHDAY_JSON_STRING = "DateOfBirth";
	
	/** Builds the patient add request with data from shared prefs and returns the JSONObject.
	 * 
	 * @param context The context to use
	 * @param lastName The last name of the patient
	 * @param rxNumber The rx number of the patient
	 * @param dob The date of birth of the patient
	 * @return The JSONObject with the data necessary to pass to add request
	 * @throws JSONException
	 */
	public static JSONObject getPatientAddRequest (Context context, String lastName, String rxNumber, Date dob) throws JSONException {
		// The token is read from shared prefs on each call, so the currently stored token is the
		// one sent.
		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(context);
		return getPatientAddRequest(prefs.getSecurityToken(), lastName, rxNumber, dob);
	}
	
	/** Builds the patient add request and returns the JSONObject.
	 * @param token The security token to use
	 * @param lastName The last name of the patient
	 * @param rxNumber The rx number of the patient
	 * @param dob The date of birth of the patient
	 * @return The JSONObject with the data necessary to pass to add request
	 * @throws JSONException
	 */
	public static JSONObject getPatientAddRequest (SecurityToken token, String lastName, String rxNumber, Date dob) throws JSONException {
		JSONObject request = new JSONObject();
		// token must be non-null. A null lastName or rxNumber removes its key instead of sending
		// JSON null.
		request.put(SECURITY_TOKEN_JSON_KEY, token.toJsonObject()); 
		request.put(LAST_NAME_JSON_KEY, lastName);
		request.put(RX_NUMBER_JSON_KEY, rxNumber);
		request.put(BIRTHDAY_JSON_STRING, JsonHelper.getJsonStringFromDate(dob));	
		return request;
	}
}
