/*
 * Starts the refill POST requests: the prescription list is requested with the security token's
 * JSON as the body, and a refill is submitted with the body taken from the RefillRequest; results
 * reach the callback asynchronously.
 */
package com.gallara.rxlocal.service;

import android.content.Context;

import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.contract.RefillRequest;

public class RefillService {

	public static void getPatientPrescriptions(Context context, SecurityToken securityToken, RxLocalServiceCallback serviceCallback) {
		
		
		// Build the request with the security token as the payload
		RxLocalPostRequest task = 
			new RxLocalPostRequest(context, securityToken.toJson(), serviceCallback);
		
		task.execute(RxLocalService.PATIENT_PRESCRIPTION_LIST);
	}
	
	
	public static void submitRefillRequest(Context context, RefillRequest request, RxLocalServiceCallback serviceCallback) {

		String serviceRequestPayload = request.getServiceRequestPayload().toString();
		
		RxLocalPostRequest task = 
			new RxLocalPostRequest(context, serviceRequestPayload, serviceCallback);
		
		task.execute(RxLocalService.REFILL);
	}

}
