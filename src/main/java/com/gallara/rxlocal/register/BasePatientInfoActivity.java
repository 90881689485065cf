/*
 * Shared base for screens where a patient enters a last name, an Rx number and a date of birth.
 * onCreate creates the RegistrationParcel and fills its location fields from a location JSON,
 * either passed in or taken from the intent extra. Subclasses set their layout, call
 * inflateInterface to bind the three fields and seed the date picker with today, and call Validate
 * before sending anything. Touching the date field opens a date picker, and the chosen date is
 * written back into the field in month-day-year form.
 */
package com.gallara.rxlocal.register;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Debug;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocalmobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePatientInfoActivity extends BaseSecureActivity implements View.OnTouchListener {

    protected static final int DATE_DIALOG_ID = 999;
    protected static final String DATE_FORMAT_PATTERN = "MM-dd-yyyy";
    protected static final String LOCATION_INTENT_EXTRA = "locationJsonString";
    protected static final String NEWTECHLOCATIONID_KEY = "NewTechLocationID";
    protected static final String PHARMACY_SOFTWARE_TYPE = "PharmacySoftwareType";
    protected static final String SITEID_KEY = "SiteID";

    protected static final String TAG = "Step1Activity";
    protected int day;
    protected EditText editDateOfBirth;
    protected EditText editLastName;
    protected EditText editRxNumber;
    protected JSONObject location;
    protected int month;
    protected RegistrationParcel registrationArg;

    protected int year;
    /**
     * Calendar months are zero-based, so month + 1 is written. Picking March 5, 2001 gives
     * monthOfYear 2 and the text "3-5-2001 ". SimpleDateFormat.parse stops after the pattern, so
     * Validate still accepts the trailing space.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                int monthOfYear, int dayOfMonth) {
            year = selectedYear;
            month = monthOfYear;
            day = dayOfMonth;
            editDateOfBirth.setText(new StringBuilder().append(month + 1)
                    .append("-").append(day).append("-").append(year).append(" "));
            editDateOfBirth.setError(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before loadLocation runs, because loadLocation writes into it.
        registrationArg = new RegistrationParcel();

        loadLocation();
    }

    protected void inflateInterface() {
        editDateOfBirth = (EditText) findViewById(R.id.editDateOfBirth);
        editDateOfBirth.setOnTouchListener(this);

        editLastName = (EditText) findViewById(R.id.editLastName);
        editRxNumber = (EditText) findViewById(R.id.editRxNumber);

        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // With a debugger attached, the three fields start with sample values that pass Validate
        // without any typing.
        if (Debug.isDebuggerConnected()) {
            editLastName.setText("doe");
            editRxNumber.setText("11111");
            editDateOfBirth.setText("1-1-2001");
        }
    }

    protected void loadLocation() {
        loadLocation(null);
    }

    protected void loadLocation(JSONObject loc) {
        try {

            Bundle extras = getIntent().getExtras();

            // A passed object takes precedence over the intent extra; with neither, location keeps
            // its previous value.
            if (loc != null) {
                this.location = loc;
            } else if (extras != null) {
                location = new JSONObject(extras.getString(LOCATION_INTENT_EXTRA));
            }

            if (location != null) {
                // All three keys are required. A missing key throws JSONException, which is shown
                // as a toast, and the parcel keeps the fields set before that point.
                registrationArg.locationId = location.getString(NEWTECHLOCATIONID_KEY);
                registrationArg.siteId = location.getInt(SITEID_KEY);
                registrationArg.pharmacySoftwareType = location.getInt(PHARMACY_SOFTWARE_TYPE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected boolean Validate() {
        boolean isNameValid;

        boolean isAllValid = true;

        isNameValid = !editLastName.getText().toString().equalsIgnoreCase("");

        SetValidation(editLastName, isNameValid, getString(R.string.empty_field_error));
        isAllValid &= isNameValid;

        boolean isRxNumberValid = !editRxNumber.getText().toString().equalsIgnoreCase("");
        SetValidation(editRxNumber, isRxNumberValid, getString(R.string.empty_field_error));

        // parseInt fails on non-digits, on values above 2147483647 and on an empty string. An
        // empty Rx number therefore ends up with the rxnumber_too_long text in place of the
        // empty-field text set just above.
        try {
            Integer.parseInt(editRxNumber.getText().toString());
        } catch (NumberFormatException e) {
            isRxNumberValid = false;
            SetValidation(editRxNumber, isRxNumberValid, getString(R.string.rxnumber_too_long));
        }

        isAllValid &= isRxNumberValid;

        boolean isDateValid = !editDateOfBirth.getText().toString()
                .equalsIgnoreCase("");

        if (isDateValid) {
            try {
                // The format is lenient by default, so a value such as 13-40-2001 rolls over into
                // a later date and passes; only text that does not match the pattern fails.
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN);
                format.parse(editDateOfBirth.getText().toString());
            } catch (ParseException e) {
                isDateValid = false;
            }
        }

        isAllValid &= isDateValid;

        SetValidation(editDateOfBirth, isDateValid, getString(R.string.date_field_error));

        return isAllValid;
    }

    public void onNextClick(View v) {

    }

    protected void onInformationValidated(JSONObject result) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // showDialog with a fixed id reuses one managed dialog, so the several events of one touch
        // do not stack dialogs. Returning true consumes the events.
        showDialog(DATE_DIALOG_ID);

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            // The dialog is created once for this id and starts at year, month and day as they are
            // at that moment, which is today after inflateInterface.
            case DATE_DIALOG_ID:
                // set date picker as current date
                d = new DatePickerDialog(this, datePickerListener, year, month,
                        day);
                break;
        }
        return d;
    }

}
