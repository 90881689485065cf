/*
 * A Gson-mapped medication record parsed from an org.json object. It is shown as a row whose name
 * is the drug and whose value is its directions.
 */
package com.gallara.rxlocal.profile;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.util.ListProperty;

import org.json.JSONObject;

/**
 * A medication of the patient profile: the drug with its directions.
 */
public class ProfileRx {
    @SerializedName("DrugName")
    private String drugName;

    @SerializedName("Directions")
    private String directions;

    /**
     * Writes the JSONObject back out as text for Gson. Keys missing from it leave their field
     * null.
     */
    public static ProfileRx fromJson(JSONObject json) {
        return new Gson().fromJson(json.toString(), ProfileRx.class);
    }

    public ListProperty toListProperty() {
        return new ListProperty(drugName, directions);
    }
}
