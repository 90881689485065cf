/*
 * Collects either an email address or a username, depending on the ForgotType passed in the
 * launching intent, and submits it to the matching SecurityService call when the single menu
 * action is tapped. onCreate reads the type once into selectedForgotType, and the label, hint,
 * title, request and confirmation text all branch on that field. A successful request shows a
 * success dialog that cannot be cancelled, and its OK button returns to the login home screen.
 */
package com.gallara.rxlocal.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocal.service.SecurityService;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

public class ForgotActivity extends BaseActivity {
	public enum ForgotType {Username, Password}
	public static final String FORGOT_TYPE_KEY = "forgotType";
	private EditText text;
	private TextView label;
	private ForgotType selectedForgotType;
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);

		text = (EditText) findViewById(R.id.text);
		label = (TextView) findViewById(R.id.label);
		// Reads the type as a Serializable extra; LoginActivity puts a ForgotType enum here, and
		// any value other than Username falls into the password branch below.
		selectedForgotType = (ForgotType) getIntent().getExtras().getSerializable(FORGOT_TYPE_KEY);

		if (selectedForgotType == ForgotType.Username){
			label.setText(R.string.enter_email);
			setTitle(R.string.forgot_username);
			// Only the username case switches the keyboard to an email layout; the password case
			// keeps the layout's default input type.
			text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			text.setHint(R.string.email);
			setTitle(R.string.forgot_my);
		}
		else {
			label.setText(R.string.enter_username);
			setTitle(R.string.forgot_password);
			text.setHint(R.string.username);
		}
	}
	private void completeAndFinish(){
		String message;
		if (selectedForgotType == ForgotType.Username)
			message = getString(R.string.forgot_username_confirmation);
		else
			message = getString(R.string.forgot_password_confirmation);
		
		// setCancelable(false) blocks dismissal by back or an outside tap, so OK is the only way
		// out, and it calls goHome with HomeType.Login.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.success).setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				goHome(HomeType.Login);
			}
		}).create();
		dialog.show();
	}
	private boolean validate(){
		// TextUtils.isEmpty treats both null and zero-length text as empty; whitespace-only input
		// still passes.
		boolean isValid = !TextUtils.isEmpty(text.getText());
		SetValidation(text, isValid, R.string.empty_field_error);
		return isValid;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi = menu.add(0, 0, 0, R.string.next).setIcon(R.drawable.ic_next);
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item triggers submission, since only one item is added; nothing is sent while
		// the field is empty.
		if (validate()){
			RxLocalServiceCallback callback = new RxLocalServiceCallback() {
				// The confirmation dialog is shown only from this callback, so it appears after
				// the service reports completion.
				@Override public void onComplete(Object json){
					completeAndFinish();
				}
				@Override public void onError(JsonValidationResult json){}
			};

			if (selectedForgotType == ForgotType.Username)
				SecurityService.ForgotUsername(this, text.getText().toString(), callback);
			else
				SecurityService.ForgotPassword(this, text.getText().toString(), callback);
		}
		return true;
	}
}
