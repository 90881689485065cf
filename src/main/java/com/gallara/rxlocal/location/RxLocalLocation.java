/*
 * Holds one pharmacy location as received in JSON and moves it between screens as a Parcelable.
 * Gson fills the fields by their SerializedName keys, both from server JSON and from the copy
 * RxLocalPrefs saves, while writeToParcel and the Parcel constructor must write and read the same
 * fields in the same order. Equality and hashing use only newTechLocationID, so two objects with
 * that ID act as one location in sets and maps whatever their other fields hold.
 */
package com.gallara.rxlocal.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class RxLocalLocation implements Parcelable {
	/**
	 * Each SerializedName must match its JSON key exactly; a key absent from the JSON leaves the
	 * field at its Java default, such as 0, false or null.
	 */
	@SerializedName("RxLocalLocationID")
	private int rxLocalLocationID;
	
	@SerializedName("PharmacySoftwareType")
	private int pharmacySoftwareType;

	@SerializedName("SiteID")
	private int siteID;
	
	@SerializedName("NewTechLocationID")
	private String newTechLocationID;
			
	@SerializedName("HomeDeliveryAvailable") 
	private boolean homeDeliveryAvailable;
			
	@SerializedName("PhoneNumber") 
	private String phoneNumber;
	
	@SerializedName("PhoneExtension") 
	private String phoneExtension;
	
	@SerializedName("IsOpenNow")
	private boolean isOpenNow;
	
	@SerializedName("Address") 
	private String address;
	
	@SerializedName("ZipCode") 
	private String zipCode;
	
	@SerializedName("Country")
	private String country;
	
	@SerializedName("City") 
	private String city;
	
	@SerializedName("State") 
	private String state;

	@SerializedName("WebsiteAddress")
	private String websiteAddress;
	
	@SerializedName("LocationName")
	private String locationName;
	
	@SerializedName("RefillDisclaimerDelivery")
	private String refillDisclaimerDelivery;
	
	@SerializedName("Latitude")
	private double latitude;
	
	@SerializedName("Longitude")
	private double longitude;
	
	@SerializedName("EmailAddress")
	private String emailAddress;
	
	@SerializedName("LocationHours")
	private LocationHours[] locationHours;
	
	@SerializedName("RxLocalRefillsAllowRecentlyFilled")
	private boolean rxLocalRefillsAllowRecentlyFilled;
	
	/**
	 * Goes through JSONObject.toString so org.json callers share the same Gson mapping as the
	 * String overload.
	 */
	public static RxLocalLocation getFromJson(JSONObject json) {
		return new Gson().fromJson(json.toString(), RxLocalLocation.class);
	}
	
	public static RxLocalLocation getFromJson(String json) {
		return new Gson().fromJson(json, RxLocalLocation.class);
	}
	
	@Override
	public boolean equals(Object other) {		
		if (other == this) { return true; }
		
		// Comparing getClass rather than using instanceof keeps subclasses from comparing equal
		// and keeps equals symmetric.
		if (other == null || other.getClass() != this.getClass()) {
			return false;
		}
		
		RxLocalLocation that = (RxLocalLocation)other;
		
		return that.getNewTechLocationID().equals(this.newTechLocationID);
	}

	/**
	 * A null ID hashes to 0, keeping hashCode in step with the ID-only equals.
	 */
	@Override
	public int hashCode() {
		return newTechLocationID == null ? 0 : newTechLocationID.hashCode();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; booleans come back as 1 for
	 * true, and any change in order or type shifts every later field.
	 */
	public RxLocalLocation(Parcel in) {
		this.rxLocalLocationID = in.readInt();
		this.pharmacySoftwareType = in.readInt();
		this.siteID = in.readInt();
		this.newTechLocationID = in.readString();
		this.homeDeliveryAvailable = in.readInt() == 1;
		this.phoneNumber = in.readString();
		this.phoneExtension = in.readString();
		this.isOpenNow = in.readInt() == 1;
		this.address = in.readString();
		this.zipCode = in.readString();
		this.country = in.readString();
		this.city = in.readString();
		this.state = in.readString();
		this.websiteAddress = in.readString();
		this.locationName= in.readString();
		this.refillDisclaimerDelivery = in.readString();
		this.latitude = in.readDouble();
		this.longitude= in.readDouble();
		this.emailAddress = in.readString();
		this.locationHours = in.createTypedArray(LocationHours.CREATOR);
		// Read as a byte because writeToParcel writes this flag with writeByte, unlike the other
		// booleans, which travel as ints.
		this.rxLocalRefillsAllowRecentlyFilled = in.readByte() == 1;
	}
	
	@Override 
	public String toString() {
		// Returns only the name, so adapters that render items through toString show the location
		// name, or null if none was set.
		return this.locationName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.rxLocalLocationID);
		dest.writeInt(this.pharmacySoftwareType);
		dest.writeInt(this.siteID);
		dest.writeString(this.newTechLocationID);
		dest.writeInt(this.homeDeliveryAvailable ? 1 : 0);
		dest.writeString(this.phoneNumber);
		dest.writeString(this.phoneExtension);
		dest.writeInt(this.isOpenNow ? 1 : 0);
		dest.writeString(this.address);
		dest.writeString(this.zipCode);
		dest.writeString(this.country);
		dest.writeString(this.city);
		dest.writeString(this.state);
		dest.writeString(this.websiteAddress);
		dest.writeString(this.locationName);
		dest.writeString(this.refillDisclaimerDelivery);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.emailAddress);
		// Writes a typed array, null included, whose entries LocationHours flattens;
		// createTypedArray with LocationHours.CREATOR reads it back.
		dest.writeTypedArray(this.locationHours, 0);
		dest.writeByte((byte)(this.rxLocalRefillsAllowRecentlyFilled ? 1 : 0));
	}
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild the object from a Parcel; it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<RxLocalLocation> CREATOR = new Parcelable.Creator<RxLocalLocation>() {
		public RxLocalLocation createFromParcel(Parcel in) {
			return new RxLocalLocation(in);
		}

		public RxLocalLocation[] newArray(int size) {
			return new RxLocalLocation[size];
		}
	};
	
	public static Parcelable.Creator<RxLocalLocation> getCreator() {
		return CREATOR;
	}

	public int getRxLocalLocationID() {
		return rxLocalLocationID;
	}

	public int getPharmacySoftwareType() {
		return pharmacySoftwareType;
	}

	public int getSiteID() {
		return siteID;
	}

	public String getNewTechLocationID() {
		return newTechLocationID;
	}

	public boolean isHomeDeliveryAvailable() {
		return homeDeliveryAvailable;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhoneExtension() {
		return phoneExtension;
	}

	public boolean isOpenNow() {
		return isOpenNow;
	}

	public String getAddress() {
		return address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getWebsiteAddress() {
		return websiteAddress;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getRefillDisclaimerDelivery() {
		return refillDisclaimerDelivery;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public LocationHours[] getLocationHours() {
		return locationHours;
	}

	public boolean getRxLocalRefillsAllowRecentlyFilled() {
		return rxLocalRefillsAllowRecentlyFilled;
	}
}
