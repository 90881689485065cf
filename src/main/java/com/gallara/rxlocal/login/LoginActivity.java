/*
 * Handles username and password sign-in and routes to the sign-up and forgot-credential screens.
 * On create, a stored logged-in flag skips the form and sends the user straight to the main menu
 * with a PIN check requested. Otherwise login, reached from the login button handler or the
 * keyboard Go action, validates both fields and posts the credentials plus the app's site ID as
 * JSON. On success processResult stores the security token, logon name and location in shared
 * prefs before opening PinCreateActivity to set a PIN. The options menu launches StateListActivity
 * or ForgotActivity with the matching ForgotType.
 */
package com.gallara.rxlocal.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.MainMenuActivity;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.register.StateListActivity;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.RxLocalPostRequest;
import com.gallara.rxlocal.service.RxLocalService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.RxLocalLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {
	/**
	 * JSON keys used both for the login request payload (Username, Password, SiteID) and for
	 * reading the response (SecurityToken, LogonName, Location).
	 */
	private static final String USERNAME_KEY = "Username";
	private static final String PASSWORD_KEY = "Password";
	private static final String SITE_ID_KEY = "SiteID";
	private static final String SECURITY_TOKEN_KEY = "SecurityToken";
	private static final String LOGON_NAME_KEY = "LogonName";
	private static final String LOCATION_KEY = "Location";
	/**
	 * Intent extra telling MainMenuActivity to require PIN entry; loadMainActivity sets it to
	 * true.
	 */
	private static final String REQUIRE_PIN_AUTH_KEY = "requirePinAuth";

	/**
	 * These are menu item IDs, not positions; onOptionsItemSelected switches on them, so they must
	 * stay distinct.
	 */
	private static final int MENU_POS_REGISTER = 1;
	private static final int MENU_POS_FORGOT_USERNAME = 2;
	private static final int MENU_POS_FORGOT_PASS = 3;
	EditText editUsername;
	EditText editPassword;
	RxLocalApp app;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);

		setContentView(R.layout.activity_login);
		editUsername = (EditText) findViewById(R.id.editUsername);
		editPassword = (EditText) findViewById(R.id.editPassword);

		app = (RxLocalApp) getApplication();
		// Formats the typed username text as a phone number.
		editUsername.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		editPassword.setOnEditorActionListener(this);

		if (Debug.isDebuggerConnected()) {
			editUsername.setText("androiduser");
			editPassword.setText("password");
		}

		// Returning users skip the form; loadMainActivity finishes this activity so it is not left
		// behind the main menu.
		if (prefs.getIsLoggedIn())
			loadMainActivity();
	}

	/**
	 * Back is swallowed, so the back button cannot leave the login screen.
	 */
	@Override public void onBackPressed(){}

	private void loadMainActivity(){
		Intent i = new Intent(this, MainMenuActivity.class);
		i.putExtra(REQUIRE_PIN_AUTH_KEY, true);
		startActivity(i);
		finish();
	}

	protected void processResult(JSONObject json){
		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);

		try {
			// The token object is turned back into a string because SecurityToken.fromJson takes
			// text.
			SecurityToken securityToken = SecurityToken.fromJson(json.getJSONObject(SECURITY_TOKEN_KEY).toString());
			prefs.setSecurityToken(securityToken);
			prefs.setLogonName(json.getString(LOGON_NAME_KEY));
			RxLocalLocation location = RxLocalLocation.getFromJson(json.getJSONObject(LOCATION_KEY));
			prefs.setLocation(location);
			RxLocalLogger.log("Logged in");
		} catch (JSONException e){
			Toast.makeText(this, "TOLOCALIZE: Unable to determine location.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		Intent i = new Intent(this, PinCreateActivity.class);
		startActivity(i);

		// Clears both fields so the entered credentials are gone if the user comes back to this
		// screen.
		editPassword.setText(null);
		editUsername.setText(null);
	}
	public void login(){
		if (validateForm()){
			JSONObject payload = new JSONObject();
			try {
				payload.put(USERNAME_KEY, editUsername.getText().toString());
				payload.put(PASSWORD_KEY, editPassword.getText().toString());
				// SiteID comes from the RxLocalApp application object.
				payload.put(SITE_ID_KEY, app.getSiteID());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The response arrives in onComplete and is cast to JSONObject; onError only logs,
			// leaving the form as entered.
			RxLocalPostRequest task = new RxLocalPostRequest(this, payload.toString(), new RxLocalServiceCallback() {
				@Override public void onComplete(Object json){
					processResult((JSONObject) json);
				}
				@Override public void onError(JsonValidationResult result){
					if (result != null)
						RxLocalLogger.log("Failed login attempted: " + result.getErrorMessage());
				}
			});
			// Posts to the VALIDATE_LOGIN_CREDENTIALS endpoint; the callbacks above run when the
			// request finishes.
			task.execute(RxLocalService.VALIDATE_LOGIN_CREDENTIALS);
		}
	}
	private void signUp() {
		Intent i = new Intent(this, StateListActivity.class);
		RxLocalLogger.log("Sign Up: Choosing locations");
		startActivity(i);
	}
	private void forgotPassword() {
		Intent i = new Intent(this, ForgotActivity.class);
		i.putExtra(ForgotActivity.FORGOT_TYPE_KEY, ForgotActivity.ForgotType.Password);
		startActivity(i);
	}
	private void forgotUsername() {
		Intent i = new Intent(this, ForgotActivity.class);
		i.putExtra(ForgotActivity.FORGOT_TYPE_KEY, ForgotActivity.ForgotType.Username);
		startActivity(i);
	}

	public boolean validateForm(){
		boolean isAllValid = true;

		// Only emptiness is checked, and whitespace counts as valid; comparing ignoring case
		// against the empty string is the same as an isEmpty test.
		boolean isUsernameValid = !editUsername.getText().toString().equalsIgnoreCase("");
		SetValidation(editUsername, isUsernameValid, getString(R.string.empty_field_error));
		// Both fields are checked and marked even when the first fails, so the user sees every
		// error at once.
		isAllValid &= isUsernameValid;

		boolean isPasswordValid = !editPassword.getText().toString().equalsIgnoreCase("");
		SetValidation(editPassword, isPasswordValid, getString(R.string.empty_field_error));
		isAllValid &= isPasswordValid;

		return isAllValid;
	}

	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		if (actionId == EditorInfo.IME_ACTION_GO) {
			login();
		}
		// Returning false lets the editor's default handling of the action continue after login
		// starts.
		return false;
	}
	public void onLoginClick(View view){
		login();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only sign-up asks for an action-bar slot; the forgot items use WITH_TEXT without
		// IF_ROOM, so they stay in the overflow menu.
		MenuItem mi = menu.add(0, MENU_POS_REGISTER, 0, R.string.sign_up);
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.add(0,MENU_POS_FORGOT_USERNAME, 0, R.string.forgot_username), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0,MENU_POS_FORGOT_PASS, 0, R.string.forgot_password), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_POS_REGISTER: signUp(); break;
		case MENU_POS_FORGOT_USERNAME: forgotUsername(); break;
		case MENU_POS_FORGOT_PASS: forgotPassword(); break;
		}
		// Returns true for every item, including IDs not in the switch.
		return true;
	}
}
