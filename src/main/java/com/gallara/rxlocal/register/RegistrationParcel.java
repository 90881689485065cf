/*
 * Carries one registration's fields between the sign-up screens as an Android Parcelable, and
 * builds the request body for each server step from them. The screens fill in the public fields
 * step by step. The parcel constructor and writeToParcel must read and write the same fields in
 * the same order. getStep1Payload and getRegistrationPayload map fields onto JSON keys, and
 * getStep2Payload wraps the username in double quotes.
 */
package com.gallara.rxlocal.register;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallara.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationParcel implements Parcelable {

    public int rxNumber;
    public String lastName;
    /**
     * Milliseconds since the epoch. Step1Activity sets it from a GMT calendar at midnight of the
     * chosen date.
     */
    public long dateOfBirth;
    public String username;
    public String locationId;

    public static final String LOCATION_REQUEST = "locationRequest";

    // The Parcelable CREATOR must be statically defined
    public static final Parcelable.Creator<RegistrationParcel> CREATOR = new Parcelable.Creator<RegistrationParcel>() {

        // The framework calls this to rebuild an instance, for example when Step2Activity calls
        // getParcelable on its intent extras.
        public RegistrationParcel createFromParcel(Parcel source) {
            return new RegistrationParcel(source);
        }

        public RegistrationParcel[] newArray(int size) {
            return new RegistrationParcel[size];
        }
    };

    public String password;

	public String emailAddress;

	public String phoneNumber;
	/**
	 * Written to and read from the parcel and printed by toString, but left out of every payload.
	 */
	public int pharmacySoftwareType;
	public int siteId;

    /**
     * Reads in exactly the order writeToParcel writes: locationId, siteId, lastName, rxNumber,
     * dateOfBirth, username, password, emailAddress, phoneNumber, pharmacySoftwareType. Changing
     * the order on one side only shifts values into the wrong fields.
     */
    public RegistrationParcel(Parcel source) {
        locationId = source.readString();
        siteId = source.readInt();
        lastName = source.readString();
        rxNumber = source.readInt();
        dateOfBirth = source.readLong();
        username = source.readString();
        password = source.readString();
        emailAddress = source.readString();
        phoneNumber = source.readString();
        pharmacySoftwareType = source.readInt();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The first line is locationId with no label, and the same value shows up again with a
        // label further down.
        sb.append(locationId);
        sb.append("\n");
        sb.append("siteId: ");
        sb.append(siteId);
        sb.append("\n");
        sb.append("lastName: ");
        sb.append(lastName);
        sb.append("\n");
        sb.append("rxNumber: ");
        sb.append(rxNumber);
        sb.append("\n");
        sb.append("dateOfBirth: ");
        sb.append(dateOfBirth);
        sb.append("\n");
        sb.append("username: ");
        sb.append(username);
        sb.append("\n");
        sb.append("password: ");
        sb.append(password);
        sb.append("\n");
        sb.append("emailAddress: ");
        sb.append(emailAddress);
        sb.append("\n");
        sb.append("locationId: ");
        sb.append(locationId);
        sb.append("\n");
        sb.append("phoneNumber: ");
        sb.append(phoneNumber);
        sb.append("\n");
        sb.append("pharmacySoftwareType: ");
        sb.append(pharmacySoftwareType);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Body of the first step's request. Android's JSONObject.put drops the key when the value is
     * null, so an unset lastName or locationId is simply left out.
     */
    public JSONObject getStep1Payload() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("NewTechLocationID", locationId);
            obj.put("LastName", lastName);
            obj.put("RxNumber", rxNumber);
            // The millisecond date is turned into text by JsonHelper, and that helper decides the
            // format.
            obj.put("DateOfBirth", JsonHelper.getJsonStringFromDate(dateOfBirth));
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public String getStep2Payload() {
        // Gives a quoted string with no other escaping, for example androiduser becomes
        // "androiduser" with the quotes included.
        String result = "\"" + username + "\"";
        return result;
    }

    /**
     * Body of the final registration request, with every field except pharmacySoftwareType. Null
     * strings are left out, as in the step-one body.
     */
    public JSONObject getRegistrationPayload() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("LogonName", username);
            obj.put("Password", password);
            obj.put("SiteID", siteId);
            obj.put("LastName", lastName);
            obj.put("RxNumber", rxNumber);
            obj.put("DateOfBirth", JsonHelper.getJsonStringFromDate(dateOfBirth));
            obj.put("EmailAddress", emailAddress);
            obj.put("NewTechLocationID", locationId);
            obj.put("PhoneNumber", phoneNumber);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Ints start at 0 and strings at null until the screens fill them in.
     */
    public RegistrationParcel() {
    }

    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locationId);
        dest.writeInt(siteId);
        dest.writeString(lastName);
        dest.writeInt(rxNumber);
        dest.writeLong(dateOfBirth);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(emailAddress);
        dest.writeString(phoneNumber);
        dest.writeInt(pharmacySoftwareType);
    }
}
