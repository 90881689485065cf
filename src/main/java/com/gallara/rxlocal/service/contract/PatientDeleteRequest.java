package com.gallara.rxlocal.service.contract;

import android.content.Context;

import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body for deleting a patient. JSONException propagates to the caller.
 */
public class PatientDeleteRequest {
	/** Json key for security token */
	private static final String SECURITY_TOKEN_JSON_KEY = "SecurityToken";
	
	/** Json key for patient patient id */
	private static final String PATIENT_ID_JSON_KEY = "PatientID";
	
	/** Json key for patient record number */
	private static final String PATIENT_RECORD_NUMBER_JSON_STRING = "PatientRecordNumber";
	
	/** Builds the patient delete request with data from shared prefs and returns the JSONObject.
	 * The patient record number is not sent.
	 * 
	 * @param context The context to use
	 * @param patientID The id of the patient to delete
	 * @param patientRecordNumber The patient record number of the patient
	 * @return The JSONObject with the data necessary to pass to delete request
	 * @throws JSONException
	 */
	public static JSONObject getPatientDeleteRequest (Context context, String patientID, String patientRecordNumber) throws JSONException {
		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(context);
		// put removes the key for a null value, so "PatientRecordNumber" is absent from the body
		// whatever the caller passed.
		return getPatientDeleteRequest(prefs.getSecurityToken(), patientID, null);
	}
	
	/** Builds the patient delete request and returns the JSONObject.
	 * @param token The security token to use
	 * @param patientID The patient ID identifies the patient uniquely
	 * @param patientRecordNumber The patient record number of the patient
	 * @return The JSONObject with the data necessary to pass to delete request
	 * @throws JSONException
	 */
	public static JSONObject getPatientDeleteRequest (SecurityToken token, String patientID, String patientRecordNumber) throws JSONException {
		JSONObject request = new JSONObject();
		// token must be non-null, or this throws a NullPointerException.
		request.put(SECURITY_TOKEN_JSON_KEY, token.toJsonObject()); 
		request.put(PATIENT_ID_JSON_KEY, patientID);
		// A null patientRecordNumber leaves the key out rather than sending JSON null.
		request.put(PATIENT_RECORD_NUMBER_JSON_STRING, patientRecordNumber);
		return request;
	}
}
