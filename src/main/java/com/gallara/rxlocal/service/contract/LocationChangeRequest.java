package com.gallara.rxlocal.service.contract;

import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.util.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the security token and the location id that the user wants to change to.
 * This provides a utility to get the JSONObject with the location, patient details
 * and the security token.
 */
public class LocationChangeRequest {
	// Stuff to send
	private SecurityToken securityToken;
	private String locationId;
	private String lastName;
	private Date dateOfBirth;
	private String rxNumber;
	
	/** Creates a location change request for the given security token
	 * @param securityToken The security token to send
	 */
	public LocationChangeRequest (SecurityToken securityToken) {
		// Copy the security token, too
		this.securityToken = securityToken;
	}
	
	/** Gets the JSONObject to send when requesting a location change
	 * @return The JSONObject with the request data
	 */
	public JSONObject getServiceRequestPayload() {
		// put drops null strings, so unset location, name or rx number fields are left out of the
		// payload.
		JSONObject json = new JSONObject();
		try {
			json.put("NewTechLocationID", this.locationId);
			// putOpt skips the key when toJsonObject returns null. securityToken itself must be
			// non-null, or this throws a NullPointerException that the catch below does not
			// handle.
			json.putOpt("SecurityToken", this.securityToken.toJsonObject());
			json.put("LastName", this.lastName);
			json.put("RxNumber", this.rxNumber);
			json.put("DateOfBirth", JsonHelper.getJsonStringFromDate(this.dateOfBirth));
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * @return the securityToken
	 */
	public SecurityToken getSecurityToken() {
		return securityToken;
	}

	/**
	 * @param securityToken the securityToken to set
	 */
	public void setSecurityToken(SecurityToken securityToken) {
		this.securityToken = securityToken;
	}

	/**
	 * @return the locationId
	 */
	public String getLocationId() {
		return locationId;
	}

	/**
	 * @param locationId the locationId to set
	 */
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the dateOfBirth
	 */
	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * @param dateOfBirth the dateOfBirth to set
	 */
	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	/**
	 * @return the rxNumber
	 */
	public String getRxNumber() {
		return rxNumber;
	}

	/**
	 * @param rxNumber the rxNumber to set
	 */
	public void setRxNumber(String rxNumber) {
		this.rxNumber = rxNumber;
	}
}
