/*
 * Lets a patient move to another pharmacy location by re-entering last name, Rx number and date of
 * birth. The store comes from a picker activity that chooseStore starts and that onActivityResult
 * receives. The save menu item runs Validate, which here also requires a chosen store, and then
 * sends a change request. On success, the returned person's security token and location replace
 * the stored ones, and the user goes to the main menu.
 */
package com.gallara.rxlocal.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.security.SecurityPerson;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocal.service.SecurityService;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChangeStoreActivity extends BasePatientInfoActivity {

    private static final int MENU_POS_SAVE = 2;
    private static final int MENU_POS_STORE = 1;
    private TextView lblYourRxInfo;
    protected RxLocalLocation selectedLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // inflateInterface looks up the fields in this layout, so the layout has to be set before
        // it runs.
        setContentView(R.layout.activity_change_store);

        super.onCreate(savedInstanceState);
        inflateInterface();

        isSecure = false;
        skipNextPinPrompt();
        lblYourRxInfo = (TextView) findViewById(R.id.lblHeader);
        // Signals that no store is picked yet; onActivityResult replaces this subtitle with the
        // picked store's name.
        getSupportActionBar().setSubtitle(R.string.no_location_selected);
    }

    public void saveAndExit() {

        if (Validate()) {

            String lastName = editLastName.getText().toString();
            String rxNumber = editRxNumber.getText().toString();

            Date dateOfBirth = null;

            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            try {
                // Validate has already parsed this text, so this should succeed; on an exception
                // dateOfBirth stays null.
                dateOfBirth = formatter.parse(editDateOfBirth.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            SecurityToken token = RxLocalPrefs.getSharedPrefs(this).getSecurityToken();

            // selectedLocation is non-null here, because Validate returns true only when a store
            // is selected.
            SecurityService.ChangeStore(this, token, selectedLocation.getNewTechLocationID(),
                    lastName, dateOfBirth, rxNumber, new RxLocalServiceCallback() {

                        @Override
                        public void onError(JsonValidationResult json) {

                        }

                        @Override
                        public void onComplete(Object json) {
                            onInformationValidated((JSONObject) json);
                        }
                    });
        }
    }

    /**
     * The request code is matched in onActivityResult. The picker returns the location JSON under
     * LOCATION_INTENT_EXTRA.
     */
    protected void chooseStore() {

        Intent pickerIntent = new Intent(this, StateListActivity.class);
        pickerIntent.putExtra(RegistrationParcel.LOCATION_REQUEST, true);
        pickerIntent.setAction(StateListActivity.ACTION_PICK_LOCATION);
        startActivityForResult(pickerIntent, StateListActivity.REQUEST_LOCATION);
    }

    @Override
    protected boolean Validate() {
        boolean isAllValid = super.Validate();

        boolean isStoreSelected = selectedLocation != null;

        SetValidation(lblYourRxInfo, isStoreSelected, R.string.choose_store);

        isAllValid &= isStoreSelected;

        return isAllValid;
    }

    @Override
    protected void onInformationValidated(JSONObject result) {

        // The response is read as a SecurityPerson. Its token and location are stored before
        // leaving, so later screens use the new store.
        SecurityPerson person = SecurityPerson.fromJson(result.toString());

        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
        prefs.setSecurityToken(person.getSecurityToken());
        prefs.setLocation(person.getLocation());

        goHome(BaseActivity.HomeType.MainMenu);
    }

    public void onLocationClick(View v) {
        chooseStore();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a lift of the finger on the date field opens the picker, so one gesture opens it
        // once. Returning true for every event keeps the field's own touch handling from running.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.editDateOfBirth) {
                showDialog(DATE_DIALOG_ID);
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries data is handled; a cancelled picker leaves the
        // previous store and subtitle in place.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case StateListActivity.REQUEST_LOCATION:
                        String locationJson = data.getExtras().getString(LOCATION_INTENT_EXTRA);
                        selectedLocation = RxLocalLocation.getFromJson(locationJson);
                        getSupportActionBar().setSubtitle(selectedLocation.getLocationName());
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item ids MENU_POS_STORE and MENU_POS_SAVE are matched in onOptionsItemSelected. Both
        // items show as action buttons with text when there is room.
        MenuItem mi = menu.add(Menu.NONE, MENU_POS_STORE, Menu.NONE, R.string.choose_store)
                .setIcon(R.drawable.ic_merge);

        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        mi = menu.add(Menu.NONE, MENU_POS_SAVE, Menu.NONE, R.string.save).setIcon(
                R.drawable.ic_check);

        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POS_SAVE:
                saveAndExit();
                break;

            case MENU_POS_STORE:
                chooseStore();
                break;
        }

        // Any other item, including the home arrow, is also reported as handled but does nothing.
        return true;

    }
}
