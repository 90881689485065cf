/*
 * Exception carrying the numeric error ids from a JSON array, copied into an int array of the same
 * length.
 */
package com.gallara.rxlocal.service;

import org.json.JSONArray;
import org.json.JSONException;

public class RxLocalServiceException extends Exception {
	private static final long serialVersionUID = 6367833368615884120L;
	protected int[] RxLocalServiceErrorIds;

	public RxLocalServiceException(JSONArray rxLocalServiceErrorIds) {
		RxLocalServiceErrorIds = new int[rxLocalServiceErrorIds.length()];
		
		for (int i = 0; i < rxLocalServiceErrorIds.length(); i++) {
			try {
				RxLocalServiceErrorIds[i] = rxLocalServiceErrorIds.getInt(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
