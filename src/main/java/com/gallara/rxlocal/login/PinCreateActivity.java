/*
 * Lets a newly signed-in user choose a PIN, entered twice. The Next menu action checks that the
 * first field is non-empty and that the second matches it. It then saves the PIN and the logged-in
 * flag to shared prefs and opens the main menu on a cleared task. isSecure, inherited from
 * BaseSecureActivity, is turned off before super.onCreate and back on just before finishing.
 */
package com.gallara.rxlocal.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.MainMenuActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocalmobile.R;

public class PinCreateActivity extends BaseSecureActivity {
	protected EditText editPinRepeat;
	protected EditText editPin;

	@Override public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class's onCreate already sees it as false.
		isSecure = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_create);

    	editPin = (EditText) findViewById(R.id.editPin);
		editPinRepeat = (EditText) findViewById(R.id.editPinRepeat);

		editPin.requestFocus();
	}

	private boolean validateForm(){
		boolean isAllValid = true;

    	boolean isPinValid = !editPin.getText().toString().equalsIgnoreCase("");
		SetValidation(editPin, isPinValid, getString(R.string.empty_field_error));
		isAllValid &= isPinValid;

    	// Matching uses exact equals; two empty fields would pass here, but the first check
    	// already fails in that case.
    	boolean isRepeatValid = editPinRepeat.getText().toString().equals(editPin.getText().toString());
		SetValidation(editPinRepeat, isRepeatValid, getString(R.string.pin_match_error));
		isAllValid &= isRepeatValid;

		return isAllValid;
	}
	private void savePinAndLogin(){
    	if (validateForm()){
    		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
    		prefs.setPinNumber(editPin.getText().toString());
    		// With this flag set, LoginActivity.onCreate skips its form and opens the main menu
    		// with a PIN check.
    		prefs.setIsLoggedIn(true);
    		Intent i = new Intent(this, MainMenuActivity.class);
    		// CLEAR_TOP drops any activities above an existing MainMenuActivity in the task, such
    		// as the login screens.
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(i);
        	isSecure = true;
    		finish();
    	}
    }

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi = menu.add(0, 0, 0, R.string.next).setIcon(R.drawable.ic_next);
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item saves, since only Next is added.
		savePinAndLogin();
		return true;
	}
}
