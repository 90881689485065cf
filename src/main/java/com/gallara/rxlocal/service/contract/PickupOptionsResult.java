/*
 * Holds pickup and delivery options from a service JSON reply, with Gson mapping each annotated
 * key onto its private field. getFromJson builds an instance from text and toJsonString writes it
 * back under the same keys; the pickup time stays a raw string until getPickupTime parses it.
 */
package com.gallara.rxlocal.service.contract;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.util.JsonHelper;

import java.util.Date;

public class PickupOptionsResult {

	@SerializedName("IsDeliveryAvailable")
	private boolean isDeliveryAvailable;
	
	@SerializedName("PickupTimeUtc")
	private String pickupTimeUtc;
	
	/**
	 * The wire key DeliveryAddressLine1 is stored under this shorter field name.
	 */
	@SerializedName("DeliveryAddressLine1")
	private String deliveryAddress;
	
	@SerializedName("DeliveryCity")
	private String deliveryCity;
	
	@SerializedName("DeliveryStateCode")
	private String deliveryStateCode;
	
	@SerializedName("DeliveryPhoneNumber")
	private String deliveryPhoneNumber;
	
	@SerializedName("DeliveryZipCode")
	private String deliveryZipCode;
	
	@SerializedName("DeliveryDisclaimer")
	private String deliveryDisclaimer;
	
	public static PickupOptionsResult getFromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, PickupOptionsResult.class);
	}

	public String toJsonString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String getDeliveryCity() {
		return deliveryCity;
	}
	
	public boolean isDeliveryAvailable() {
		return isDeliveryAvailable;
	}
	
	/**
	 * Parsed through JsonHelper on each call, so toJsonString still writes the original text.
	 */
	public Date getPickupTime(){
		Date pickupDate = JsonHelper.getDateFromJSONString(pickupTimeUtc);
		return pickupDate;
	}
	
	public String getDeliveryAddress() {
		return deliveryAddress;
	}
	
	public String getDeliveryStateCode (){
		return deliveryStateCode;
	}
	
	public String getDeliveryPhoneNumber (){
		return deliveryPhoneNumber;
	}

	public String getDeliveryZipCode (){
		return deliveryZipCode;
	}
	
	public String getDeliveryDisclaimer (){
		return deliveryDisclaimer;
	}
	
}
