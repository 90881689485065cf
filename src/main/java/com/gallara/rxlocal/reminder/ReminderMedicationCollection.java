package com.gallara.rxlocal.reminder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.rxlocal.prescription.Prescription;
import com.gallara.rxlocal.service.contract.ReminderMedication;
import com.gallara.rxlocalmobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Medication model that holds reminder information for all medications associated
 * with a patient.
 */
public class ReminderMedicationCollection {

	// The list of medications
	@SerializedName("Medications")
	private ArrayList<ReminderMedication> mMedications;
	
	// The name of the patient for which these reminders are registered
	@SerializedName("PatientName")
	private String mPatientName;
	
	// Constructor
	public ReminderMedicationCollection(String patientName) {
		mPatientName = patientName;
		mMedications = new ArrayList<ReminderMedication>();
	}

    /**
     * The patient name comes from the prescription, and the collection holds that single
     * medication.
     */
    public ReminderMedicationCollection(Prescription rx) {
        mPatientName = rx.getPatientName();
        mMedications = new ArrayList<ReminderMedication>();
        mMedications.add(new ReminderMedication(rx));
    }

	public ReminderMedicationCollection(List<Prescription> rxList) {
		// rxList must be non-empty. The patient name comes from the first prescription only.
		mPatientName = rxList.get(0).getPatientName();
		mMedications = new ArrayList<ReminderMedication>();
		for (Prescription rx : rxList) {
			mMedications.add(new ReminderMedication(rx));
		}
	}

	public ReminderMedication getMed(int index) {
		return mMedications.get(index);
	}

    /**
	 * 	Converts a JSON string array to ReminderMedicationCollection objects
     * @param json
     * @return
     */
	public static ReminderMedicationCollection[] arrayFromJson(String json) {

		// Returns an empty array for an empty JSON array or for unparseable input.
		ReminderMedicationCollection[] medications = new ReminderMedicationCollection[0];

		try {
			JSONArray array = new JSONArray(json);

			if (array.length() > 0) {

				medications = new ReminderMedicationCollection[array.length()];

				for (int i = 0; i < array.length(); i++) {
					String jsonString = array.getString(i);
					medications[i] = fromJson(jsonString);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return medications;
	}

	/**
	 * Convert a JSON string to a medication collection
     * @param json
     * @return
     */
	public static ReminderMedicationCollection fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, ReminderMedicationCollection.class);
	}

	/**
	 * Convert an array of medication collections to a JSON string
     * @param meds
     * @return
     */
	public static String toJson(ReminderMedicationCollection[] meds) {
		Gson gson = new Gson();
		// The explicit array type makes Gson write a JSON array of collections.
		return gson.toJson(meds, ReminderMedicationCollection[].class);
	}
	
	/**
	 * Convert this medication collection to a JSON string
     * @return
     */
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this, ReminderMedicationCollection.class);
	}
	
    public ArrayList<ReminderMedication> getMedications() {
        return mMedications;
    }

    public void setMedications(ArrayList<ReminderMedication> mMedications) {
        this.mMedications = mMedications;
    }

    public String getPatientName() {
        return mPatientName;
    }

    public String getFirstName() {
        String[] parts = mPatientName.split(" ");
        // split never yields null elements, so this is always parts[0]. For example, "A B" gives
        // "A", and "" gives "".
        return parts[0] != null ? parts[0] : null;
    }
    
    /**
	 * Describe the given medications: the drug name for one, a count for several.
     * @return
     */
	private String describeMeds(Context context, ArrayList<ReminderMedication> meds) {
		String result = "";

		if (meds.size() > 1) {
			// Three medications give "3 " followed by the localized medications label.
			result = String.format("%d %s", mMedications.size(), context.getString(R.string.medications));
		}
		else if (meds.size() == 1) {
			result = meds.get(0).getDrugName();
		}

		return result;
	}

	/**
	 * Return a descriptive name of this medication group.
     * @return
     */
	public String getDescription(Context context) {
		String result = "";

		// An empty collection is described as "".
		if(mMedications.size() > 0) {
			// Prefixes the description with the first word of the patient name, as in "A: " plus
			// the drug name.
			result += mPatientName.split(" ")[0] + ": ";
			result += describeMeds(context, mMedications);
		}
		
		return result;
	}

}
