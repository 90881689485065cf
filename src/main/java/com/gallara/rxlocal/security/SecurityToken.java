/*
 * Gson-mapped token of EncryptedToken, Location and PersonID whose JSON serves as the request body
 * for several service calls.
 */
package com.gallara.rxlocal.security;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.rxlocal.location.RxLocalLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityToken {
	@SerializedName("EncryptedToken")
	private String encryptedToken;
	
	@SerializedName("Location")
	private RxLocalLocation location;
	
	@SerializedName("PersonID")
	private String personId;
	
	public static SecurityToken fromJson(String json) {
		return new Gson().fromJson(json, SecurityToken.class);
	}

	public String toJson() {
		String result = new Gson().toJson(this);
		return result;
	}
	
	/**
	 * Goes through Gson's string form and then org.json parsing; a JSONException is printed and
	 * null is returned.
	 */
	public JSONObject toJsonObject() {
		String jsonString = new Gson().toJson(this);
		JSONObject result = null;
		try {
			result = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Equality rests only on the encrypted token, ignoring location and person ID, and the classes
	 * must match exactly, so a subclass instance never equals a SecurityToken.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj == this) result = true;
		else if (obj == null || obj.getClass() != this.getClass()) result = false;
		else
		{
			SecurityToken test = (SecurityToken)obj;
			result = test.getEncryptedToken().equals(encryptedToken);
		}
			
		return result;
	}
	
	public String getPersonId() {
		return personId;
	}
	
	public String getEncryptedToken() {
		return encryptedToken;
	}
	public RxLocalLocation getLocation() {
		return location;
	}
}
