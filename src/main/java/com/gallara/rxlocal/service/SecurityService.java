package com.gallara.rxlocal.service;

import android.content.Context;

import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.contract.LocationChangeRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build a JSON body per call and post it to one RxLocalService endpoint.
 * Results come back only through the given callback.
 */
public class SecurityService {
	// Tags for json keys that we will use for requests.
	private static final String USERNAME_KEY = "Username";
	private static final String PASSWORD_KEY = "Password";
	private static final String SITE_ID_KEY = "SiteID";
	private static final String SECURITY_TOKEN_KEY = "SecurityToken";
	private static final String NEW_PASSWORD_KEY = "NewPassword";
	private static final String NEW_EMAIL_KEY = "NewEmailAddress";
	private static final String CURRENT_PASSWORD_KEY = "CurrentPassword";

	/**
	 * Sent as the "ForgotRequestType" value, so the service reads these numbers. Keep them stable.
	 */
	private static final int FORGOT_USERNAME = 1;
	private static final int FORGOT_PASSWORD = 2;



	public static void ValidateLoginCredentials (Context context, String username, String password, Integer siteId, RxLocalServiceCallback callback) {

		// With org.json, putting a null value removes the key. A null username, password or siteId
		// is therefore left out of the body rather than sent as JSON null.
		JSONObject serviceJsonParams = new JSONObject();

		try {
			serviceJsonParams.put(USERNAME_KEY, username);
			serviceJsonParams.put(PASSWORD_KEY, password);
			serviceJsonParams.put(SITE_ID_KEY, siteId);
		} catch (JSONException je) {
			je.printStackTrace();
		}


		RxLocalPostRequest post = new RxLocalPostRequest(context, serviceJsonParams.toString(), callback);
		String [] urls = {RxLocalService.VALIDATE_LOGIN_CREDENTIALS};
		post.execute(urls);
	}

	public static void ChangeInformation(Context context, SecurityToken securityToken, String currentPassword, String newPassword, String newEmailAddress, RxLocalServiceCallback callback) {

		JSONObject serviceJsonParams = new JSONObject();

		try {
			// securityToken must be non-null. Only JSONException is caught, so a
			// NullPointerException reaches the caller before anything is posted.
			serviceJsonParams.put(SECURITY_TOKEN_KEY, securityToken.toJsonObject());
			serviceJsonParams.put(NEW_PASSWORD_KEY, newPassword);
			// A null new password or email removes that key from the body.
			serviceJsonParams.put(NEW_EMAIL_KEY, newEmailAddress);
			serviceJsonParams.put(CURRENT_PASSWORD_KEY, currentPassword);
		} catch (JSONException je) {
			je.printStackTrace();
		}


		RxLocalPostRequest post = new RxLocalPostRequest(context, serviceJsonParams.toString(), callback);
		String [] urls = {RxLocalService.CHANGE_USER_INFORMATION};
		post.execute(urls);
	}

	public static void ChangeStore(Context context, SecurityToken securityToken, String storeId, String lastName, Date dateOfBirth,
			String rxNumber, RxLocalServiceCallback callback) {

		// LocationChangeRequest builds the store-change payload. storeId is sent under
		// "NewTechLocationID".
		LocationChangeRequest serviceRequest = new LocationChangeRequest(securityToken);
		serviceRequest.setLocationId(storeId);
		serviceRequest.setLastName(lastName);
		serviceRequest.setRxNumber(rxNumber);
		serviceRequest.setDateOfBirth(dateOfBirth);

		RxLocalPostRequest post = new RxLocalPostRequest(context, serviceRequest.getServiceRequestPayload().toString(), callback);
		String [] urls = {RxLocalService.CHANGE_STORE};
		post.execute(urls);
	}


	/**
	 * Builds the JSON object and Executes a post request to forgot username or password
	 *
	 * @param context The context to use
	 * @param forgotRequestType Whether we are doing a forgot password or forgot username (FORGOT_PASSWORD or FORGOT_USERNAME)
	 * @param value The value to send along with the request type (email or username)
	 * @param callback The callback to use
	 */
	private static void Forgot(Context context, int forgotRequestType, String value, RxLocalServiceCallback callback) {

		JSONObject serviceJsonParams = new JSONObject();

		try {
			serviceJsonParams.put("Value", value);
			serviceJsonParams.put("ForgotRequestType", forgotRequestType);
		} catch (JSONException je) {
			je.printStackTrace();
		}


		RxLocalPostRequest post = new RxLocalPostRequest(context, serviceJsonParams.toString(), callback);
		String [] urls = {RxLocalService.FORGOT};
		post.execute(urls);
	}

	/** Executes a request to reset the user's username given an email address.
	 *  Callbacks will return a result if successful or a failure.
	 * @param context The context to use
	 * @param emailAddress The email address to find the username for
	 * @param callback The callback functions to use
	 */
	public static void ForgotUsername(Context context, String emailAddress, RxLocalServiceCallback callback) {

		Forgot(context, FORGOT_USERNAME, emailAddress, callback);
	}

	/** Executes a request to reset a user's password given the username.
	 * Callbacks will return a result if successful or a failure.
	 * @param context The context to use
	 * @param username The username who's password we want to reset
	 * @param callback The callback function to use
	 */
	public static void ForgotPassword(Context context, String username, RxLocalServiceCallback callback) {

		Forgot(context, FORGOT_PASSWORD, username, callback);
	}
}
