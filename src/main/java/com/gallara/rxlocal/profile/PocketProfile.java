/*
 * Parses a patient profile response into four sections (prescriptions, insurance, allergens and
 * prescribers), builds the request body that asks for it, and turns each section into ListProperty
 * rows for display. The constructor fills every section once. The getters then hand out the stored
 * lists, or a fresh empty list in place of null. getValidPropertyTypeList picks the sections that
 * have content, in a fixed order, so a pager can show one page per non-empty section.
 * ProfilePropertyType maps each section to its title string resource.
 */
package com.gallara.rxlocal.profile;

import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.ListProperty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PocketProfile {
    private static final String ALLERGENS_JSON_KEY = "Allergens";
    private static final String INSURANCE_JSON_KEY = "Insurance";
    private static final String PATIENT_ID_JSON_KEY = "PatientID";
    private static final String PRESCRIBERS_JSON_KEY = "Prescribers";
    private static final String PRESCRIPTIONS_JSON_KEY = "Prescriptions";
    public static final String PROFILE_JSON_KEY = "Profile";
    private static final String SECURITY_TOKEN_JSON_KEY = "SecurityToken";

    private ArrayList<String> allergens;

    private ProfileInsurance insurance;
    private ArrayList<Prescriber> prescribers;
    private ArrayList<ProfileRx> prescriptions;

    /**
     * Each section key must be present. getJSONArray and getJSONObject throw JSONException on a
     * missing key or a wrong type, so construction fails as a whole rather than leaving a partly
     * loaded profile.
     */
    public PocketProfile(JSONObject json) throws JSONException {
        JSONArray rxJsonList = json.getJSONArray(PRESCRIPTIONS_JSON_KEY);
        loadPrescriptions(rxJsonList);

        JSONObject insuranceObj = json.getJSONObject(INSURANCE_JSON_KEY);
        loadInsurance(insuranceObj);

        JSONArray allergenList = json.getJSONArray(ALLERGENS_JSON_KEY);
        loadAllergens(allergenList);

        JSONArray prescriberList = json.getJSONArray(PRESCRIBERS_JSON_KEY);
        loadPrescribers(prescriberList);
    }

    /**
     * Builds {SecurityToken: <token object>, PatientID: <id>}. A JSONException from put is
     * printed, and the object built so far is returned, so callers always get a non-null payload.
     */
    public static JSONObject getRequestPayload(SecurityToken securityToken, String patientID) {

        JSONObject request = new JSONObject();
        try {
            request.put(SECURITY_TOKEN_JSON_KEY, securityToken.toJsonObject());
            request.put(PATIENT_ID_JSON_KEY, patientID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    private void loadPrescriptions(JSONArray list) throws JSONException {
        prescriptions = new ArrayList<ProfileRx>();

        for (int i = 0; i < list.length(); i++) {
            // Each element must be a JSON object; any other value at index i makes getJSONObject
            // throw.
            prescriptions.add(ProfileRx.fromJson(list.getJSONObject(i)));
        }
    }

    private void loadInsurance(JSONObject json) {
        insurance = ProfileInsurance.fromJson(json);
    }

    private void loadAllergens(JSONArray list) throws JSONException {
        allergens = new ArrayList<String>();

        for (int i = 0; i < list.length(); i++) {
            allergens.add(list.getString(i));
        }
    }

    /**
     * This method is public and replaces the list instead of appending to it, so calling it again
     * drops the earlier prescribers.
     */
    public void loadPrescribers(JSONArray list) throws JSONException {
        prescribers = new ArrayList<Prescriber>();

        for (int i = 0; i < list.length(); i++) {
            prescribers.add(Prescriber.fromJson(list.getJSONObject(i)));
        }
    }

    public ArrayList<ProfileRx> getPrescriptions() {
        // Returns the stored list itself, not a copy, so changes made by callers show up in this
        // profile; null maps to a new empty list.
        return prescriptions == null ? new ArrayList<ProfileRx>() : prescriptions;
    }

    public ArrayList<String> getAllergens() {
        return allergens == null ? new ArrayList<String>() : allergens;
    }

    public ProfileInsurance getInsurance() {
        return insurance;
    }

    public ArrayList<Prescriber> getPrescribers() {
        return prescribers == null ? new ArrayList<Prescriber>() : prescribers;
    }

    public ArrayList<ListProperty> getPrescriberPropertyList() {
        ArrayList<ListProperty> list = new ArrayList<ListProperty>();

        if (prescribers != null) {
            for (Prescriber p : prescribers) {
                list.add(p.toListProperty());
            }
        }

        return list;
    }

    public ArrayList<ListProperty> getPrescriptionPropertyList() {
        ArrayList<ListProperty> list = new ArrayList<ListProperty>();

        if (prescriptions != null) {
            for (ProfileRx r : prescriptions) {
                list.add(r.toListProperty());
            }
        }

        return list;
    }

    /**
     * Allergens have no second column, so each one becomes a row with the allergen as its name and
     * an empty value.
     */
    public ArrayList<ListProperty> getAllergenPropertyList() {
        ArrayList<ListProperty> list = new ArrayList<ListProperty>();

        if (allergens != null) {
            for (String a : allergens) {
                list.add(new ListProperty(a, ""));
            }
        }

        return list;
    }

    public ArrayList<ListProperty> getInsurancePropertyList() {
        return insurance != null ? insurance.toPropertyList() : new ArrayList<ListProperty>();
    }

    /**
     * Sections are added in the order Prescriber, Medications, Allergen, Insurance, and this
     * becomes the page order. For example, a profile with 2 prescriptions, no prescribers, 1
     * allergen and empty insurance yields [Medications, Allergen].
     */
    public ArrayList<ProfilePropertyType> getValidPropertyTypeList() {
        ArrayList<ProfilePropertyType> list = new ArrayList<ProfilePropertyType>();

        if (prescribers.size() > 0)
            list.add(ProfilePropertyType.Prescriber);

        if (prescriptions.size() > 0)
            list.add(ProfilePropertyType.Medications);

        if (allergens.size() > 0)
            list.add(ProfilePropertyType.Allergen);

        if (!insurance.isEmpty())
            list.add(ProfilePropertyType.Insurance);

        return list;
    }

    public enum ProfilePropertyType {
        Allergen, Prescriber, Medications, Insurance;

        /**
         * Resolves the title string for the section's page; the default branch gives
         * R.string.other.
         */
        public int getDescriptionResId() {
            int resId;

            switch (this) {
                case Allergen:
                    resId = R.string.allergies;
                    break;
                case Insurance:
                    resId = R.string.insurance;
                    break;
                case Medications:
                    resId = R.string.medications;
                    break;
                case Prescriber:
                    resId = R.string.prescribers;
                    break;
                default:
                    resId = R.string.other;
                    break;
            }

            return resId;
        }
    }

}
