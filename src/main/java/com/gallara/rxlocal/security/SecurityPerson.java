/*
 * Holds the signed-in person as parsed from JSON by Gson, each field bound to the key in its
 * SerializedName annotation, with Location and SecurityToken parsed as nested objects. fromJson
 * and toJson each create a fresh Gson, and the getters only read the fields.
 */
package com.gallara.rxlocal.security;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.rxlocal.location.RxLocalLocation;

public class SecurityPerson {
	@SerializedName("LogonName")
	String mLogonName;
	
	@SerializedName("NewTechLocationID")
	String mNewTechLocationID;
	
	@SerializedName("Location")
	RxLocalLocation mLocation;
	
	@SerializedName("SecurityToken")
	SecurityToken mSecurityToken;

	public static SecurityPerson fromJson(String json) {
		return new Gson().fromJson(json, SecurityPerson.class);
	}

	public String toJson() {
		String result = new Gson().toJson(this);
		return result;
	}
	
	public SecurityToken getSecurityToken()
	{
		return mSecurityToken;
	}
	
	public String getLogonName()
	{
		return mLogonName;
	}

	public String getNewTechLocationID()
	{
		return mNewTechLocationID;
	}
	
	public RxLocalLocation getLocation()
	{
		return mLocation;
	}
}
