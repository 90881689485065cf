/*
 * Collects a patient's last name, Rx number and birth date, checks them, and sends them to
 * PatientService.addPatient. The birth date is chosen only through a date picker, which opens when
 * the date field is touched. The picker's listener stores the chosen date in selectedBirthDate and
 * in year/month/day, and those three fields seed the picker when it is created. Submitting from
 * the options menu runs validate and then the service call. A completed call finishes with
 * RESULT_OK, while back finishes with RESULT_CANCELED.
 */
package com.gallara.rxlocal.patient;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.service.PatientService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PatientAddActivity extends BaseSecureActivity implements
		View.OnTouchListener {

	public static final String LAST_NAME_KEY = "LastName";
	public static final String RX_NUMBER_KEY = "RxNumber";
	public static final String DATE_OF_BIRTH_KEY = "DateOfBirth";
	/**
	 * validate only checks that the field text parses with this pattern; the value sent to the
	 * service is selectedBirthDate, not the parsed text.
	 */
	private static final String DATE_FORMAT_PATTERN = "MM-dd-yyyy";

	/**
	 * Passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	private static final int DATE_DIALOG_ID = 99;

	EditText editLastName;
	EditText editRxNumber;
	EditText editDateOfBirth;
	Date selectedBirthDate;


	/**
	 * Start at today's date and then follow the last picked date; month is zero-based, as in
	 * Calendar.MONTH.
	 */
	int year;
	int month;
	int day;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_add);

		editLastName = (EditText) findViewById(R.id.editLastName);
		editRxNumber = (EditText) findViewById(R.id.editRxNumber);
		editDateOfBirth = (EditText) findViewById(R.id.editDateOfBirth);
		// Touching the field opens the picker instead of letting the user type a date.
		editDateOfBirth.setOnTouchListener(this);

		// get the current date
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Does nothing when any field fails validation; otherwise sends selectedBirthDate, which only
	 * the picker listener sets.
	 */
	public void addPatient() {
		boolean valid = validate();
		if (valid) {

			String lastName = editLastName.getText().toString();
			String rxNumber = editRxNumber.getText().toString();

			PatientService.addPatient(this, lastName, rxNumber,
					selectedBirthDate, new RxLocalServiceCallback() {

						@Override
						public void onComplete(Object json) {
							// RESULT_OK tells PatientListActivity.onActivityResult to reload its
							// list.
							dismissAlert();
						}

						@Override
						public void onError(final JsonValidationResult result) {
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_CANCELED keeps the calling list from reloading.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void dismissAlert() {
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Apply validation to all form fields.
	 * 
	 * @return True if all fields have passed validation.
	 */
	protected boolean validate() {
		// Each field is checked even after an earlier one fails, so each gets its own validation
		// state; isAllValid keeps the combined result through &=.
		boolean isAllValid = true;
		boolean isValid = true;
		String validationError = getString(R.string.empty_field_error);

		// Validate last name
		isValid = !editLastName.getText().toString().equalsIgnoreCase("") ? true
				: false;
		SetValidation(editLastName, isValid, validationError);
		isAllValid &= isValid;

		// Validate Rx number
		isValid = !editRxNumber.getText().toString().equalsIgnoreCase("") ? true
				: false;
		SetValidation(editRxNumber, isValid, validationError);
		isAllValid &= isValid;

		isValid = !editDateOfBirth.getText().toString().equalsIgnoreCase("") ? true
				: false;
		// From here the date field uses the date error message, whether its text is empty or fails
		// to parse.
		validationError = getString(R.string.date_field_error);
		if (isValid) {
			try {
				// The parsed value is discarded; only whether parse throws matters.
				SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN);
				format.parse(editDateOfBirth.getText().toString());
			} catch (ParseException e) {
				isValid = false;
			}
		}
		isAllValid &= isValid;

		SetValidation(editDateOfBirth, isValid, validationError);
		
		return isAllValid;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event calls showDialog, and returning true consumes the event so the
		// EditText does not handle it.
		showDialog(DATE_DIALOG_ID);

		return true;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear,
				int monthOfYear, int dayOfMonth) {
			year = selectedYear;
			month = monthOfYear;
			day = dayOfMonth;
			
			Calendar c = Calendar.getInstance();
			// set(year, month, day) leaves the hour, minute and second fields at the current time.
			c.set(selectedYear, monthOfYear, dayOfMonth);
			selectedBirthDate = c.getTime();
			
			// month + 1 turns the zero-based month into a calendar month, so picking 7 March 1980
			// (monthOfYear 2) writes "3-7-1980 " with a trailing space.
			editDateOfBirth.setText(new StringBuilder().append(month + 1)
					.append("-").append(day).append("-").append(year)
					.append(" "));
			// Clears an error left on the field by an earlier failed validate.
			editDateOfBirth.setError(null);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id, so the picker's starting date comes from
		// year/month/day when it is first shown.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, datePickerListener, year, month,
					day);
		}
		return null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The item gets id 0; onOptionsItemSelected treats any id other than home as a submit.
	    MenuItem mi = menu.add(0, 0, 0, R.string.sign_up)
	    		.setIcon(R.drawable.ic_check);
	    MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    return true;
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			goHome(BaseActivity.HomeType.MainMenu);
			break;
		default:
			addPatient();
			break;
			
		}
		
		return true;
	}
}
