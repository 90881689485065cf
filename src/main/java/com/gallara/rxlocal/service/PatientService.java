/*
 * Starts patient-related POST requests: each method builds a JSON body, wraps it in an
 * RxLocalPostRequest and runs it against one RxLocalService endpoint, with the outcome delivered
 * later to the caller's callback. Add and delete build their bodies through the contract request
 * classes, while the reminder medication list posts the security token itself.
 */
package com.gallara.rxlocal.service;

import android.content.Context;
import android.widget.Toast;

import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.contract.PatientAddRequest;
import com.gallara.rxlocal.service.contract.PatientDeleteRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientService {
	public static final String MEDICATIONS_JSON_KEY = "Medications";

	/* *       Patient_Info          * */
	/* ********************************* */
	public static void addPatient(Context context, String lastName, String rxNumber, Date patDob, RxLocalServiceCallback serviceCallback) {
		
		try{
			JSONObject serviceRequestPayload = 
					PatientAddRequest.getPatientAddRequest(context, lastName, rxNumber, patDob);
			RxLocalPostRequest task = 
				new RxLocalPostRequest(context, serviceRequestPayload.toString(), serviceCallback);
	
			task.execute(RxLocalService.PATIENT_ADD);
		
		}catch(JSONException ex){
			 // If the body cannot be built, a toast is shown and no request starts, so
			 // serviceCallback is never called for this attempt.
			 Toast.makeText(context, "There was an error with your information", Toast.LENGTH_LONG).show();
			 ex.printStackTrace();			    	
		}
	}
	
	
	public static void deletePatient(Context context, String personId, RxLocalServiceCallback serviceCallback) {
		try{
			JSONObject serviceRequestPayload = 
					PatientDeleteRequest.getPatientDeleteRequest(context, personId, null);
			
			RxLocalPostRequest task = 
				new RxLocalPostRequest(context, serviceRequestPayload.toString(), serviceCallback);
	
			task.execute(RxLocalService.PATIENT_DELETE);
		} catch(JSONException ex){
			 // Same handling as addPatient: toast, no request and no callback.
			 Toast.makeText(context, "Unable to delete patient at this time.", Toast.LENGTH_LONG).show();
			 ex.printStackTrace();
		}
	}

	
	public static void getReminderMeds(Context context, SecurityToken securityToken, RxLocalServiceCallback serviceCallback) {
		
		
		// Build the request with the security token as the payload
		RxLocalPostRequest task = 
			new RxLocalPostRequest(context, securityToken.toJson(), serviceCallback);
		
		task.execute(RxLocalService.REMINDER_MEDS_GET_LIST);
	}
}
