/*
 * Starts asynchronous location GET requests whose JSON array result reaches the caller's callback.
 */
package com.gallara.rxlocal.service;

import android.content.Context;

import java.util.HashMap;

public class LocationService {

	public static void getLocationsBySiteId(Context context, Integer siteId, RxLocalServiceCallback serviceCallback) {

		// Set up the token replacements
		HashMap<String, String> tokens = new HashMap<String, String>();
		// The map goes to RxLocalGetRequest, which passes it with the URL to
		// JsonHelper.replaceTokens for the %siteId% placeholder; a null siteId throws
		// NullPointerException on unboxing before any request is made.
		tokens.put("siteId", Integer.toString(siteId));

		// Build the get request
		RxLocalGetRequest task = 
			new RxLocalGetRequest(context, tokens, serviceCallback);

		task.execute(RxLocalService.LOCATIONS_BY_SITE_ID);
	}
	
	public static void getLocations(Context context, RxLocalServiceCallback serviceCallback) {

		// Build the get request
		RxLocalGetRequest task = 
			new RxLocalGetRequest(context, null, serviceCallback);

		// With null tokens the URL is fetched unchanged.
		task.execute(RxLocalService.LOCATION_CITY_STATE_INFORMATION);		
	}

}
