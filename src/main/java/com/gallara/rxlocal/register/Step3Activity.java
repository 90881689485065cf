/*
 * Runs the third registration step: it reads a RegistrationParcel handed over by the earlier step
 * and collects an email address and a phone number. On the Next menu item it copies both into the
 * parcel, validates them and posts the parcel's registration payload to the register-account
 * service. finalizeRegistration receives a successful reply, stores the returned security token,
 * location and logon name in shared preferences, and opens PIN creation. If the reply can't be
 * read, it shows an error and opens the login screen instead.
 */
package com.gallara.rxlocal.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.EmptyTextValidator;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.login.LoginActivity;
import com.gallara.rxlocal.login.PinCreateActivity;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.RxLocalPostRequest;
import com.gallara.rxlocal.service.RxLocalService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Step3Activity extends BaseActivity {
	private static final String TAG = "Step3Activity";
	private static final String REGISTRATION_ARG_KEY = "registrationArg",
			SECURITY_TOKEN_KEY = "SecurityToken", LOCATION_KEY = "Location",
			LOGON_NAME_KEY = "LogonName";

	private RegistrationParcel registrationArg;

	EditText editEmailAddress, editPhoneNumber, editPasswordRepeat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step3);
		showHomeAsUp();
		getSupportActionBar().setSubtitle(R.string.enter_your_information);

		// getExtras() must not be null, and the earlier step must put the parcel under
		// registrationArg; loadNext later writes the typed fields into this same object.
		registrationArg = getIntent().getExtras().getParcelable(
				REGISTRATION_ARG_KEY);

		// One validator instance serves both fields; it runs on the keyboard's editor action,
		// separately from the checks in Validate.
		EmptyTextValidator validator = new EmptyTextValidator(getResources()
				.getString(R.string.empty_field_error));
		editEmailAddress = (EditText) findViewById(R.id.editEmail);
		editEmailAddress.setOnEditorActionListener(validator);

		editPhoneNumber = (EditText) findViewById(R.id.editPhone);
		editPhoneNumber.setOnEditorActionListener(validator);
		// The watcher formats the number as the user types; loadNext keeps only its digits before sending.
		editPhoneNumber
				.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}

	/**
	 * Checks both fields and marks each through SetValidation; the non-short-circuit &= means the
	 * phone field is still checked and marked when the email fails, so every error shows at once.
	 */
	protected boolean Validate() {
		boolean isAllValid = true;

		String email = editEmailAddress.getText().toString();
		Pattern emailPattern = Pattern
				.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
		boolean isEmailValid = emailPattern.matcher(email).matches();
		SetValidation(editEmailAddress, isEmailValid,
				getString(R.string.email_address_invalid_error));
		isAllValid &= isEmailValid;

		// Only emptiness is checked here, on the formatted text, not the number of digits.
		boolean isPhoneFilled = !editPhoneNumber.getText().toString()
				.equalsIgnoreCase("");
		SetValidation(editPhoneNumber, isPhoneFilled,
				getString(R.string.empty_field_error));
		isAllValid &= isPhoneFilled;

		return isAllValid;
	}

	public void loadNext() {
		// Fields are copied into the parcel before validation, so it holds what was typed even
		// when Validate fails and nothing is sent. Example: "(555) 123-4567" is stored as
		// "5551234567".
		registrationArg.phoneNumber = editPhoneNumber.getText().toString()
				.replaceAll("[^0-9]", "");
		registrationArg.emailAddress = editEmailAddress.getText().toString();

		// The request is sent only when both checks pass; its JSON reply arrives in onComplete and
		// goes to finalizeRegistration.
		if (Validate()) {
			new RxLocalPostRequest(this, registrationArg
					.getRegistrationPayload().toString(),
					new RxLocalServiceCallback() {

						@Override
						public void onError(JsonValidationResult result) {
						}

						@Override
						public void onComplete(Object json) {
							finalizeRegistration((JSONObject) json);
						}
					}).execute(RxLocalService.REGISTER_ACCOUNT);
		}
	}

	public void finalizeRegistration(JSONObject json) {
		boolean savedData = false;
		// All three keys are read and parsed before the first preference is written, so a
		// JSONException while reading the reply leaves the stored preferences untouched.
		try {
			JSONObject jsonLocation = json.getJSONObject(LOCATION_KEY);
			SecurityToken securityToken = SecurityToken.fromJson(json
					.getJSONObject(SECURITY_TOKEN_KEY).toString());
			String logonName = json.getString(LOGON_NAME_KEY);

			RxLocalLocation location = RxLocalLocation
					.getFromJson(jsonLocation);

			RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
			prefs.setSecurityToken(securityToken);
			prefs.setLocation(location);
			prefs.setLogonName(logonName);
			savedData = true;
		} catch (JSONException e) {
			toastError(R.string.logon_result_save_error);
			e.printStackTrace();
			// something is wrong, send them back to the login screen
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		}

		// savedData turns true only after all three values are stored, so PIN creation opens only
		// after a full save, and the error path opens login alone.
		if (savedData) {
			Intent i = new Intent(this, PinCreateActivity.class);
			startActivity(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item has id 0, which onOptionsItemSelected handles in its default branch.
		MenuItem mi = menu.add(0, 0, 0, R.string.next).setIcon(
				R.drawable.ic_next);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	// home goes back to login, any other item moves on to the next step
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome(HomeType.Login);
			break;
		default:
			loadNext();
			break;
		}
		return true;
	}
}
