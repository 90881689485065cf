/*
 * Carries one prescription record between the service's JSON, the network payload and Android
 * parcels. Gson maps each field to the JSON name in its annotation in both directions.
 * writeToParcel and the Parcel constructor must list the fields in the same order and with the
 * same types. Identity for equals and hashCode rests only on rxID plus patient name, and dates
 * stay as raw strings until a getter parses them.
 */
package com.gallara.rxlocal.prescription;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.util.JsonHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prescription implements Parcelable{
	
	/**
	 * These names must match the service's JSON keys; Gson uses them in both getFromJson and
	 * toJSONObject.
	 */
	@SerializedName("PatientRecordNumber")
	private String patientRecordNumber;
	@SerializedName("RequestStatus")
	private String requestStatus;
	@SerializedName("Expiration")
	private String expiration;
	@SerializedName("StatusText")
	private String statusText;
	@SerializedName("LastFilled")
	private String lastFilled;
	@SerializedName("PioneerPersonID")
	private String pioneerPersonID;
	@SerializedName("PatientName")
	private String patientName;
	@SerializedName("Status")
	private int status;
	@SerializedName("PickupTimeMinutes")
	private int pickupTimeMinutes;
	@SerializedName("RxID")
	private String rxID;
	@SerializedName("RefillsRemaining")
	private int refillsRemaining;
	@SerializedName("DrugName")
	private String drugName;
	@SerializedName("DaysSupply")
	private int daysSupply;
	@SerializedName("RxNumber")
	private String rxNumber;
	@SerializedName("Directions")
	private String directions;
	@SerializedName("NDC")
	private String ndc;
	@SerializedName("ItemImprintDescription")
	private String itemImprintDescription;
	@SerializedName("ItemImprintSide1")
	private String itemImprintSide1;
	@SerializedName("ItemImprintSide2")
	private String itemImprintSide2;

	/**
	 * Reads in exactly the order writeToParcel writes. Adding or moving a field in one needs the
	 * same change in the other, or every later value is read into the wrong field.
	 */
	public Prescription(Parcel in) {
		patientRecordNumber = in.readString();
		requestStatus = in.readString();
		expiration = in.readString();
		statusText = in.readString();
		lastFilled = in.readString();
		pioneerPersonID = in.readString();
		patientName = in.readString();
		status = in.readInt();
		pickupTimeMinutes = in.readInt();
		rxID = in.readString();
		refillsRemaining = in.readInt();
		drugName = in.readString();
		daysSupply = in.readInt();
		rxNumber = in.readString();
		directions = in.readString();
		ndc = in.readString();
		itemImprintDescription = in.readString();
		itemImprintSide1 = in.readString();
		itemImprintSide2 = in.readString();
	}

	/**
	 * identifies a prescription by rxID and patient name
	 */
	@Override
	public int hashCode() {
		// Concatenates rxID and patientName, with a null appended as the text "null", so records
		// that equals calls equal always hash alike. For example, rxID 12 with name AB hashes the
		// string 12AB.
		StringBuffer buffer = new StringBuffer();
		buffer.append(rxID);
		buffer.append(patientName);
		return buffer.toString().hashCode();
	}

	/**
	 * object is equal if its rxID and patient name are equal.
	 */
	@Override
	public boolean equals(Object object) {
		// Same class, rxID and patient name count as equal. All other fields are ignored.
		boolean equal = false;
		if (object != null) {
			if (object == this) {
				equal = true;
			} else if (this.getClass() == object.getClass()) {
				Prescription prescription = (Prescription) object;
				// TextUtils.equals treats two nulls as equal, so two records with no rxID and no
				// name compare equal.
				if (TextUtils.equals(this.rxID, prescription.rxID) && TextUtils.equals(this.patientName, prescription.patientName)) {
					equal = true;
				}
			}
		}
		return equal;
	}

	public static Prescription getFromJson(JSONObject json){
		// Round-trips through a string so that Gson, not org.json, does the field mapping; missing
		// keys leave fields null or 0.
		return new Gson().fromJson(json.toString(), Prescription.class);
	}

	public JSONObject toJSONObject() throws JSONException{
		Gson gson = new Gson();
		// Serializes with the annotated names, so the output matches what getFromJson reads; by
		// default Gson leaves out null fields.
		String json = gson.toJson(this, this.getClass());
		JSONObject result = new JSONObject(json);
		return result;
	}
	
	public static Prescription[] getListFromJsonArray(JSONArray array){
		// The array is sized up front, so an element that fails to read leaves null at its index
		// rather than shortening the array.
		Prescription[] list = new Prescription[array.length()];
		for (int i = 0; i < array.length(); i++){
			try {
				list[i] = getFromJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString(){
		// Returns only the Rx number, which may be null.
		return rxNumber;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(patientRecordNumber);
		dest.writeString(requestStatus);
		dest.writeString(expiration);
		dest.writeString(statusText);
		dest.writeString(lastFilled);
		dest.writeString(pioneerPersonID);
		dest.writeString(patientName);
		dest.writeInt(status);
		dest.writeInt(pickupTimeMinutes);
		dest.writeString(rxID);
		dest.writeInt(refillsRemaining);
		dest.writeString(drugName);
		dest.writeInt(daysSupply);
		dest.writeString(rxNumber);
		dest.writeString(directions);
		dest.writeString(ndc);
		dest.writeString(itemImprintDescription);
		dest.writeString(itemImprintSide1);
		dest.writeString(itemImprintSide2);
		
	}

	/**
	 * Required by Parcelable; Bundles and intents use it to rebuild single prescriptions and
	 * arrays of them.
	 */
	public static final Parcelable.Creator<Prescription> CREATOR = new Parcelable.Creator<Prescription>() {

		@Override
		public Prescription createFromParcel(Parcel source) {
			return new Prescription(source);
		}

		@Override
		public Prescription[] newArray(int size) {
			return new Prescription[size];
		}
	};

	public String getPatientRecordNumber(){
		return patientRecordNumber;
	}

	public String getRequestStatus(){
		return requestStatus;
	}

	public Date getExpiration(){
		// Expiration and last-filled are kept as the service's strings and parsed into a Date on
		// each call.
		return JsonHelper.getDateFromJSONString(expiration);
	}

	public String getStatusText(){
		return statusText;
	}

	public Date getLastFilled(){
		return JsonHelper.getDateFromJSONString(lastFilled);
	}

	public String getPioneerPersonID(){
		return pioneerPersonID;
	}

	public String getPatientName(){
		return patientName;
	}

	public int getStatus(){
		return status;
	}

	public int getPickupTimeMinutes(){
		return pickupTimeMinutes;
	}

	public String getRxID(){
		return rxID;
	}

	public int getRefillsRemaining(){
		return refillsRemaining;
	}

	public String getDrugName(){
		return drugName;
	}

	public int getDaysSupply(){
		return daysSupply;
	}

	public String getRxNumber(){
		return rxNumber;
	}

	public String getDirections(){
		return directions;
	}

	public String getNDC(){
		return ndc;
	}

	public String getItemImprintDescription(){
		return itemImprintDescription;
	}

	public String getItemImprintSide1(){
		return itemImprintSide1;
	}

	public String getItemImprintSide2(){
		return itemImprintSide2;
	}
	
	/**
	 * Takes the raw string form, the same as the JSON field, not a Date.
	 */
	public void setLastFilled(String lastFilled){
		this.lastFilled = lastFilled;
	}
}
