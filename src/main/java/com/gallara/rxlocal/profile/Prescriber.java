/*
 * A Gson-mapped prescriber record. It is built from an org.json object by writing that object back
 * out as text, and becomes a name and phone ListProperty row.
 */
package com.gallara.rxlocal.profile;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.gallara.util.ListProperty;

import org.json.JSONObject;

/**
 * A prescriber of the patient profile. Its property value is the phone number the profile dials.
 */
public class Prescriber {
    @SerializedName("Name")
    private String name;

    @SerializedName("PhoneNumber")
    private String phoneNumber;

    /**
     * Keys missing from the JSON leave the matching field null, and the row then shows null.
     */
    public static Prescriber fromJson(JSONObject json) {
        return new Gson().fromJson(json.toString(), Prescriber.class);
    }

    public ListProperty toListProperty() {
        return new ListProperty(name, phoneNumber);
    }
}
