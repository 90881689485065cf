/*
 * Wraps a refill reply, keeping its PickupTime value as text and converting it to a Date only when
 * read.
 */
package com.gallara.rxlocal.service.contract;

import com.gallara.util.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RefillResponse {
	private final String REFILL_RESPONSE_PICKUPTIME_KEY = "PickupTime";
	private String pickupTime;
	
	/**
	 * Throws when PickupTime is absent.
	 */
	public RefillResponse (JSONObject response) throws JSONException {
		pickupTime = response.getString(REFILL_RESPONSE_PICKUPTIME_KEY);
	}
	
	public Date getPickupTime() {
		return JsonHelper.getDateFromJSONString(pickupTime);
	}
}
