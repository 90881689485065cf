/*
 * Describes one reminder medication, built from a Prescription or read by Gson via the annotated
 * keys. toJson writes whole arrays that arrayFromJson reads back, and instances compare equal by
 * RxID alone.
 */
package com.gallara.rxlocal.service.contract;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.rxlocal.prescription.Prescription;

import org.json.JSONArray;
import org.json.JSONException;

public class ReminderMedication {
	
	/**
	 * Copies only name, id and directions; the NDC field stays null.
	 */
	public ReminderMedication(Prescription rx) {
		drugName = rx.getDrugName();
		rxID = rx.getRxID();
		directions = rx.getDirections();
	}
	
	public static ReminderMedication fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, ReminderMedication.class);
	}
	
	/**
	 * Each element is turned back into text and parsed by fromJson; text that is not a JSON array
	 * yields an empty array.
	 */
	public static ReminderMedication[] arrayFromJson(String json) {
		ReminderMedication [] meds = new ReminderMedication[0];
		try {
			JSONArray jArray = new JSONArray(json);
			if (jArray.length() > 0) {
				meds = new ReminderMedication[jArray.length()];
				for (int i = 0; i < jArray.length(); i++) {
					String jsonString = jArray.getString(i);
					meds[i] = ReminderMedication.fromJson(jsonString);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return meds;
		
	}
	
	public static String toJson(ReminderMedication [] meds) {
		Gson gson = new Gson();
		return gson.toJson(meds, ReminderMedication[].class);
	}
	
	/**
	 * Hashes on RxID alone to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		return getRxID().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean r = false;
		if (obj == this) {
			r = true;
		} else if (obj == null || obj.getClass() != this.getClass()) {
			r = false; 
		} else {
			ReminderMedication med = (ReminderMedication)obj;
			r = med.getRxID().equals(rxID);
		}
		return r;
	}
	
	public String getDrugName() {
		return drugName;
	}
	
	public String getDirections() {
		// Returns an empty string when directions are null or the literal text null in any letter
		// case.
		return ((directions != null) && (!directions.equalsIgnoreCase("null"))? directions : "");
	}
	
	public String getRxID() {
		return rxID;
	}
	
	public String getNDC() {
		return ndc;
	}
	
	@SerializedName("DrugName")
	String drugName;
	
	@SerializedName("Directions")
	String directions;
	
	@SerializedName("RxID")
	String rxID;

	@SerializedName("NDC")
	String ndc;
	
}
