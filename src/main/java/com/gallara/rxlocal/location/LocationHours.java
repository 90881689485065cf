/*
 * A Parcelable hours entry. Gson fills it through the SerializedName keys, and it is passed
 * between components as a Parcel. The constructor and writeToParcel must agree on field order.
 * toString renders the entry as one line.
 */
package com.gallara.rxlocal.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a location's hours: type 1 lists open hours, type 2 a closed day. For example "Monday - Friday: 9:00 AM - 9:00 PM" (open) or
 * "Thanksgiving Day" (closed).
 */
public class LocationHours implements Parcelable {
	@SerializedName("Type")
	private int type;

	@SerializedName("Days")
	private String days;

	@SerializedName("Hours")
	private String hours;

	/**
	 * Reads type, then days, then hours, which is the same order writeToParcel writes them.
	 * Changing one side without the other scrambles the fields.
	 */
	public LocationHours(Parcel in) {
		type = in.readInt();
		days = in.readString();
		hours = in.readString();
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		// Null or empty hours gives the days alone, so 'New Year' with '' gives 'New Year'.
		// Otherwise the parts are joined, so 'Daily' and '9 - 5' give 'Daily: 9 - 5'.
		return TextUtils.isEmpty(hours) ? days : String.format("%s: %s", days, hours);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(days);
		dest.writeString(hours);
	}

	/**
	 * Parcel readers rebuild entries through the Parcel constructor above.
	 */
	public static final Parcelable.Creator<LocationHours> CREATOR = new Parcelable.Creator<LocationHours>() {
		public LocationHours createFromParcel(Parcel in) {
			return new LocationHours(in);
		}

		public LocationHours[] newArray(int size) {
			return new LocationHours[size];
		}
	};
}
