package com.gallara.rxlocal.service.contract;

import android.content.Context;
import android.os.Debug;
import android.provider.Settings;

import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.util.JsonHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the refill choices and builds the payload. The device id and test flag are captured once,
 * in the constructor.
 */
public class RefillRequest {
	
	// Stuff to send
	private SecurityToken securityToken;
	private String Comments;
	private String PhoneNumber;
	private Date PickupTimeGiven;
	private boolean IsPickup;
	/**
	 * Starts empty, so the payload has an empty "Prescriptions" array when none are set.
	 * setPrescriptions must not be given null, as the loop would throw.
	 */
	private Prescription [] Prescriptions = new Prescription[0];
	
	private boolean IsTestMode;
	private String DeviceID;
	
	// Initialize the security token to create the payload for our request.
	public RefillRequest (Context context, SecurityToken securityToken) {
		this.securityToken = securityToken;
		// True only if a debugger is attached when this object is created. Attaching one later
		// does not change it.
		IsTestMode = Debug.isDebuggerConnected();
		// The ANDROID_ID string from the system secure settings.
		DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Gets the prescriptions as a JSON array to send to the service to refill
	 * @return The JSONArray with the prescriptions the user has chosen to refill
	 */
	private JSONArray getPrescriptionsJson() {
		JSONArray jsonArray = new JSONArray();
		for (Prescription p : Prescriptions) {
			try {
				jsonArray.put(p.toJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
	
	/** Gets the JSONObject to send when requesting prescription refills
	 * @return The JSONObject with the refill request data
	 */
	public JSONObject getServiceRequestPayload() {
		JSONObject json = new JSONObject();
		try {
			json.put("DeviceID", this.DeviceID);
			json.putOpt("SecurityToken", securityToken.toJsonObject());
			json.put("PhoneNumber", this.PhoneNumber);
			json.put("IsPickup", this.IsPickup);
			json.put("Prescriptions", getPrescriptionsJson());
			json.put("Comments", this.Comments);
			json.put("IsTestMode", this.IsTestMode);
			// setPickupTimeGiven must be called first. A null date throws a NullPointerException,
			// which the JSONException catch does not handle. The date is passed as epoch
			// milliseconds.
			json.put("PickupTimeGiven", JsonHelper.getJsonStringFromDate(this.PickupTimeGiven.getTime()));
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return PhoneNumber;
	}
	/**
	 * @param phoneNumber the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}
	/**
	 * @return the pickupTime
	 */
	public Date getPickupTimeGiven() {
		return PickupTimeGiven;
	}
	/**
	 * @param pickupTime the pickupTime to set
	 */
	public void setPickupTimeGiven(Date pickupTime) {
		this.PickupTimeGiven = pickupTime;
	}
	/**
	 * @return the isPickup
	 */
	public boolean isIsPickup() {
		return IsPickup;
	}
	/**
	 * @param isPickup the isPickup to set
	 */
	public void setIsPickup(boolean isPickup) {
		this.IsPickup = isPickup;
	}
	/**
	 * @return the prescriptions
	 */
	public Prescription[] getPrescriptions() {
		return Prescriptions;
	}
	/**
	 * @param prescriptions the prescriptions to set
	 */
	public void setPrescriptions(Prescription[] prescriptions) {
		this.Prescriptions = prescriptions;
	}
	/**
	 * @return the comments
	 */
	public String getComments() {
		return Comments;
	}
	/**
	 * @param comments the comments to set
	 */
	public void setComments(String comments) {
		this.Comments = comments;
	}
	
}
