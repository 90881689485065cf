/*
 * Central list of service endpoint URLs, each an https address on HOST under /Services/, grouped
 * by the location, security, patient, refill and item services. Callers pass these strings to
 * RxLocalGetRequest or RxLocalPostRequest, or build on them as ItemService does.
 */
package com.gallara.rxlocal.service;

public class RxLocalService {
    /**
     * The URLs below are built from HOST once, when the class is loaded; changing HOST later does
     * not change them. The system property rxlocal.host (host or host:port) points them elsewhere.
     */
    public static String HOST = System.getProperty("rxlocal.host", "api.pharmacy.example");

	/**
	 * Fetched by LocationService.getLocations with no token replacement.
	 */
	public static final String LOCATION_CITY_STATE_INFORMATION = "https://" + HOST + "/Services/LocationService.svc/LocationCityStateInformation";
	public static final String VALIDATE_LOGIN_CREDENTIALS = "https://" + HOST + "/Services/SecurityService.svc/ValidateCredientials";
	/**
	 * %locationId% is a placeholder that must be replaced before use; RxLocalGetRequest
	 * substitutes tokens from its map.
	 */
	public static final String LOCATION_INFORMATION = "https://" + HOST + "/Services/LocationService.svc/LocationInformation?locationID=%locationId%";
	public static final String MULTIPLE_LOCATION_INFORMATION = "https://" + HOST + "/Services/LocationService.svc/MultipleLocationsInformation"; 
	public static final String NEWTECHLOCATION_INFORMATION = "https://" + HOST + "/Services/LocationService.svc/LocationInformationByNewTechLocationID?locationID=%locationId%"; 
	/**
	 * LocationService.getLocationsBySiteId supplies the siteId token for this placeholder.
	 */
	public static final String LOCATIONS_BY_SITE_ID = "https://" + HOST + "/Services/LocationService.svc/LocationsBySite?id=%siteId%";
	public static final String REGISTER_ACCOUNT = "https://" + HOST + "/Services/SecurityService.svc/RegisterAccount";
	public static final String REGISTER_STEP1 = "https://" + HOST + "/Services/SecurityService.svc/RegisterAccountStep1";
	public static final String REGISTER_STEP2 = "https://" + HOST + "/Services/SecurityService.svc/RegisterAccountStep2";
	public static final String CHANGE_USER_INFORMATION = "https://" + HOST + "/Services/SecurityService.svc/ChangeUserInformation";
	public static final String CHANGE_STORE =  "https://" + HOST + "/Services/SecurityService.svc/ChangeUserLocation";
	public static final String MIGRATE_USER = "https://" + HOST + "/Services/SecurityService.svc/MigrateUserLocation";
	/**
	 * PatientService posts the security token JSON here for reminder medications.
	 */
	public static final String REMINDER_MEDS_GET_LIST =  "https://" + HOST + "/Services/PatientService.svc/ReminderMedsList";
	public static final String PATIENT_GET_LIST =  "https://" + HOST + "/Services/PatientService.svc/PatientList";
	/**
	 * PatientService.deletePatient and addPatient post their contract-built bodies to these two.
	 */
	public static final String PATIENT_DELETE =  "https://" + HOST + "/Services/PatientService.svc/PatientDelete";
	public static final String PATIENT_ADD =  "https://" + HOST + "/Services/PatientService.svc/Patient";
	/**
	 * RefillService posts the token JSON here and the refill body to REFILL below.
	 */
	public static final String PATIENT_PRESCRIPTION_LIST =  "https://" + HOST + "/Services/RefillService.svc/PatientPrescriptions";
	public static final String PICKUP_OPTIONS =  "https://" + HOST + "/Services/RefillService.svc/PickupOptions";
	public static final String REFILL =  "https://" + HOST + "/Services/RefillService.svc/Refill";
	public static final String FORGOT =  "https://" + HOST + "/Services/SecurityService.svc/Forgot";
	public static final String PATIENT_PROFILE = "https://" + HOST + "/Services/PatientService.svc/PatientProfile";
	public static final String SEND_ERRORS = "https://" + HOST + "/Services/SecurityService.svc/LogError";
	/**
	 * ItemService appends personID, securityToken, ndc, height and width query parameters to this
	 * base.
	 */
	public static final String ITEM_IMAGE = "https://" + HOST + "/Services/ItemService.svc/GetItemImage";
}
