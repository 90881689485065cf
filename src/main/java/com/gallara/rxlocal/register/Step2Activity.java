/*
 * Second registration form, for a username and a password entered twice. After the local checks
 * pass, it posts the username to ask the server whether it is unique. If it is, it starts
 * Step3Activity with the registration parcel, which now holds the username and password. Otherwise
 * it marks the username field with an error. The parcel arrives from Step1Activity in the intent
 * extras.
 */
package com.gallara.rxlocal.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.EmptyTextValidator;
import com.gallara.rxlocal.service.RxLocalPostRequest;
import com.gallara.rxlocal.service.RxLocalService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Step2Activity extends BaseActivity {

    private static final String TAG = Step2Activity.class.getSimpleName();
    /**
     * Must equal Step1Activity.REGISTRATION_ARG_KEY, which writes the extra. Step3Activity
     * receives the parcel under the same literal.
     */
    private static final String REGISTRATION_ARG_KEY = "registrationArg";
    /**
     * Boolean field read from the step-two response.
     */
    private static final String IS_USERNAME_UNIQUE_KEY = "IsUsernameUnique";

    EditText editUsername;
    EditText editPassword;
    EditText editPasswordRepeat;

    private RegistrationParcel registrationArg;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2);


        showHomeAsUp();
        getSupportActionBar().setSubtitle(R.string.create_your_account);
        // Requires the activity to be started with extras that hold the parcel. getExtras()
        // returns null when no extras were given.
        registrationArg = getIntent().getExtras().getParcelable(REGISTRATION_ARG_KEY);

        EmptyTextValidator validator = new EmptyTextValidator(getResources()
                .getString(R.string.empty_field_error));

        editUsername = (EditText) findViewById(R.id.editUsername);
        editUsername.setOnEditorActionListener(validator);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setOnEditorActionListener(validator);
        editPasswordRepeat = (EditText) findViewById(R.id.editpasswordRepeat);
        editPasswordRepeat.setOnEditorActionListener(validator);

        // Fills in sample values only while a debugger is attached, so normal runs start with
        // empty fields.
        if(Debug.isDebuggerConnected()) {
            editUsername.setText("androiduser");
            editPassword.setText("password");
            editPasswordRepeat.setText("password");
        }
    }

    /**
     * Validates the username and password fields.
     *
     * @return true is the interface is complete and valid
     */
    protected boolean Validate() {
        // Runs every check instead of stopping at the first failure, so every field shows its
        // error at once.
        boolean isAllValid = true;

        // The username must not be empty. It is not trimmed, so a name made only of spaces passes,
        // while a blank password does not.
        boolean isUsernameValid = !editUsername.getText().toString()
                .equalsIgnoreCase("");
        SetValidation(editUsername, isUsernameValid,
                getString(R.string.empty_field_error));

        isAllValid &= isUsernameValid;

        boolean isPasswordValid = false;
        String password = editPassword.getText().toString();

        // A blank password such as "   " gets the empty-field error and leaves isPasswordValid
        // false. The repeat field is not marked in this case.
        if (password == null || password.trim().equalsIgnoreCase("")) {
            SetValidation(editPassword, isPasswordValid,
                    getString(R.string.empty_field_error));
        } else {
            // An exact, case-sensitive match of the untrimmed text. Both fields are marked with
            // the same outcome, for example "Pass" against "pass" marks both as mismatched.
            isPasswordValid = password.equals(editPasswordRepeat.getText().toString());
            SetValidation(editPassword, isPasswordValid,
                    getString(R.string.password_match_error));
            SetValidation(editPasswordRepeat, isPasswordValid,
                    getString(R.string.password_match_error));
        }

        // AND the last boolean for the password
        isAllValid &= isPasswordValid;
        return isAllValid;
    }

    public void loadNext() {
        boolean canContinue = Validate();

        if (canContinue) {
            // Written into the parcel before the uniqueness check, so a taken name stays stored
            // until the next attempt overwrites it.
            registrationArg.username = editUsername.getText()
                    .toString();
            registrationArg.password = editPassword.getText()
                    .toString();

            // The body is only the quoted username from getStep2Payload.
            RxLocalPostRequest task = new RxLocalPostRequest(this,
                    registrationArg.getStep2Payload(), new RxLocalServiceCallback() {
                        @Override
                        public void onComplete(Object json) {
                            // Starts as false, so a reply without the key, or with a value that is
                            // not a boolean, counts as a taken name.
                            boolean isUnique = false;

                            try {
                                isUnique = ((JSONObject) json).getBoolean(IS_USERNAME_UNIQUE_KEY);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (isUnique) {
                                loadStep3();
                            } else {
                                String error = getString(R.string.username_not_unique_error);
                                // The user has to change the name and press Next again, which runs
                                // validation and the request again.
                                SetValidation(editUsername, false, error);
                            }
                        }

                        @Override
                        public void onError(JsonValidationResult result) {

                        }
                    });

            task.execute(RxLocalService.REGISTER_STEP2);
        }
    }

    public void loadStep3() {
        // Step3Activity receives the parcel under the shared registrationArg key.
        Intent i = new Intent(this, Step3Activity.class);
        i.putExtra(REGISTRATION_ARG_KEY, registrationArg);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Next button
        MenuItem mi = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.next).setIcon(R.drawable.ic_next);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item other than the up arrow is the Next item added in onCreateOptionsMenu, so the
        // default branch runs loadNext.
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
