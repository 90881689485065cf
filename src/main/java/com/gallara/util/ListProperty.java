/*
 * An immutable name and value pair that can travel in a Parcel. The profile records and
 * PropertyListAdapter use it as their row type.
 */
package com.gallara.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One name and value row of a property list.
 */
public class ListProperty implements Parcelable {
	private final String name;
	private final String value;

	public ListProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The name is written first, and CREATOR reads in the same order, so the two must change
		// together.
		dest.writeString(name);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<ListProperty> CREATOR = new Parcelable.Creator<ListProperty>() {
		public ListProperty createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readString becomes the name and
			// the second the value.
			return new ListProperty(in.readString(), in.readString());
		}

		public ListProperty[] newArray(int size) {
			return new ListProperty[size];
		}
	};
}
