/*
 * Settings screen where the user changes their password, PIN and email. The action-bar save item
 * calls saveAndExit, which checks the form with validateFields. If the form passes, it sends the
 * stored security token, the current password and any new password and email to
 * SecurityService.ChangeInformation. The reply comes back through the callbacks field, and
 * onComplete hands its JSON to processResult, which stores the returned token, keeps any new PIN
 * locally and closes the screen. The PIN is never part of the service request; it only goes into
 * preferences.
 */
package com.gallara.rxlocal.settings;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;

import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocal.service.SecurityService;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import org.json.JSONObject;

public class ChangeInfoActivity extends BaseSecureActivity {
	/**
	 * Item id given to the save action in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_POS_SAVE = 1;
	
	private EditText editCurrentPassword;
	private EditText editNewPassword;
	private EditText editNewPasswordRepeat;
	private EditText editNewPin;
	private EditText editNewPinRepeat;
	private EditText editEmail;
	ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_information);
		
		// Must run after setContentView, because findViewById searches the layout that call
		// inflates.
		initializeControls();
	}

	private void initializeControls() {
		editCurrentPassword = (EditText) findViewById(R.id.editCurrentPassword);
		
		editNewPassword = (EditText) findViewById(R.id.editNewPassword);
		editNewPasswordRepeat = (EditText) findViewById(R.id.editNewPasswordRepeat);
		
		editNewPin = (EditText) findViewById(R.id.editNewPin);
		editNewPinRepeat = (EditText) findViewById(R.id.editNewPinRepeat);
		
		editEmail = (EditText) findViewById(R.id.editEmail);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
	}

	private boolean validateFields()
	{
		// Each check is folded in with &= instead of returning early, so every check runs and
		// passes its own result to SetValidation even after an earlier one has failed.
		boolean isAllValid = true;
		// validate current password field
		boolean isCurrentPasswordSet = !editCurrentPassword.getText().toString().equalsIgnoreCase("");
		SetValidation(editCurrentPassword, isCurrentPasswordSet, R.string.empty_field_error);
		isAllValid &= isCurrentPasswordSet;

		// validate password fields
		if (!editNewPassword.getText().toString().equalsIgnoreCase("")) 
		{
			// The repeat field is compared only when a new password was typed. For example, new
			// "abc" with repeat "abd" fails, while an empty new password passes whatever the
			// repeat holds.
			boolean doPasswordsMatch = editNewPassword.getText().toString().equals(editNewPasswordRepeat.getText().toString());
			SetValidation(editNewPasswordRepeat, doPasswordsMatch, R.string.password_match_error);
			isAllValid &= doPasswordsMatch;
		}
		
		// validate PIN fields
		if (!editNewPin.getText().toString().equalsIgnoreCase("")) 
		{
			// Same rule as the passwords: with an empty new PIN the repeat field is not checked at
			// all.
			boolean doPinsMatch = editNewPin.getText().toString().equals(editNewPinRepeat.getText().toString());
			SetValidation(editNewPinRepeat, doPinsMatch, R.string.pin_match_error);
			isAllValid &= doPinsMatch;
		}
		return isAllValid;
	}

	private void processResult(JSONObject json)
	{
		// A null token from the reply shows the error toast and leaves the screen open, with no
		// token or PIN stored.
		SecurityToken newToken = SecurityToken.fromJson(json.toString());
		if (newToken != null)
		{
			// store the new Security Token in app preferences
			RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
			prefs.setSecurityToken(newToken);
			// the new PIN is kept only once the service has taken the current password
			saveNewPin();
			
			// close the activity
			finish();
		}
		else
		{
			toastError(R.string.unexpected_error);
		}
	}
	
	private void saveNewPin() {
		String newPin = editNewPin.getText().toString();
		// An empty PIN field means no PIN change, so the PIN already in preferences is left as it
		// is.
		boolean isNewPinValid = newPin != null && !newPin.equalsIgnoreCase("");
		// store the new PIN in app preferences
		if (isNewPinValid)
		{
			RxLocalPrefs.getSharedPrefs(this).setPinNumber(newPin);
		}
	}
	
	// security service callbacks interface
	private RxLocalServiceCallback callbacks = new RxLocalServiceCallback() {
		@Override
		public void onComplete(Object jsonObject) {
			processResult((JSONObject)jsonObject);
		}

		@Override
		public void onError(JsonValidationResult validationResult) {
		}
	};
	
	public void saveAndExit() {
		// validate input
		if (validateFields())
		{
			// get old security token from the prefs
			SecurityToken securityToken = RxLocalPrefs.getSharedPrefs(this).getSecurityToken();
			
			// submit security service request
			String currentPassword = editCurrentPassword.getText().toString();
			// Empty new-password and email fields are sent as null. The outcome arrives through
			// callbacks, not as a return value here.
			SecurityService.ChangeInformation(
					ChangeInfoActivity.this, 
					securityToken,
					currentPassword,
					TextUtils.isEmpty(editNewPassword.getText())
						? null
						: editNewPassword.getText().toString()
					,TextUtils.isEmpty(editEmail.getText()) 
						? null
						: editEmail.getText().toString()
					, callbacks);
		}
		else
		{
			// exit here in an error state
			// scroll to top of scrollable view
			scrollView.scrollTo(0, 0);
			toastError(R.string.validation_warning);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add save button to the action bar
		MenuItemCompat.setShowAsAction(
				menu.add(0, MENU_POS_SAVE, 0, R.string.save)
                .setIcon(R.drawable.ic_check), 
					MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case MENU_POS_SAVE:
			saveAndExit();
			break;
		}
		// Returns true for every item, including ids other than the save action.
		return true;
	}
	
}
