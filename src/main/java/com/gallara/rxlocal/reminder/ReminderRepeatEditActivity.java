/*
 * Edits how a reminder repeats and returns the settings to the caller. The radio buttons set
 * repeatType, and switchLayoutStateTo then shows the weekday buttons for WEEKLY or the date picker
 * for ONCE and MONTHLY. Weekday clicks add or remove entries in selectedDays and recolor the
 * button. Pressing Back runs validate, then sends every extra back, whatever the type.
 */
package com.gallara.rxlocal.reminder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocalmobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderRepeatEditActivity extends BaseSecureActivity {

	public final static String REPEAT_TYPE_EXTRA_KEY = "repeatType";
	public final static String DAYS_EXTRA_KEY = "days";
	public final static String DAY_OF_MONTH_EXTRA_KEY = "dayOfMonth";
	public final static String ONCE_DATE_EXTRA_KEY = "onceDate";

	RadioGroup rdoGroup;
	RadioButton rdoOnce, rdoDaily, rdoWeekly, rdoMonthly;
	Button[] weekdayButtons;
	LinearLayout viewWeekly;
	DatePicker datePicker;

	RepeatType repeatType;

	/**
	 * Day of month read from the picker on save. On load, 0 (the getInt default when the key is
	 * missing) leaves the picker on today.
	 */
	int dayOfMonth;
	/**
	 * Weekday indices 0–6, Sunday first, matching the weekdayButtons slots; kept in click order.
	 */
	ArrayList<Integer> selectedDays;
	int defaultTextColor;
	int currentLayoutState = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_repeat);

		// Must run before the extras are applied, because it finds the picker and buttons and
		// records defaultTextColor, which toggleWeekdayButton restores.
		loadControls();
		showHomeAsUp();

		// DON'T ADD INITIAL DATES
		selectedDays = new ArrayList<Integer>();

		// Load any existing reminder
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Load the current settings
			dayOfMonth = extras.getInt(DAY_OF_MONTH_EXTRA_KEY);
			repeatType = (RepeatType) extras.get(REPEAT_TYPE_EXTRA_KEY);
			ArrayList<Integer> days = extras.getIntegerArrayList(DAYS_EXTRA_KEY);
			Date onceDate = (Date) extras.get(ONCE_DATE_EXTRA_KEY);
			selectedDays = new ArrayList<Integer>(days); // Copy into a new
															// list so it can
															// be modified

			if (repeatType == RepeatType.ONCE) {
				Calendar c = Calendar.getInstance();
				c.setTime(onceDate);
				datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			} else {
				// For non-ONCE types only the day moves, inside the picker's current year and
				// month. Example: dayOfMonth 15 shows the 15th of the month the picker is on.
				if (dayOfMonth > 0) {
					datePicker.updateDate(datePicker.getYear(), datePicker.getMonth(), dayOfMonth);
				}
			}
		}

		// Each stored day is used as an index into weekdayButtons, so values must stay within 0–6.
		for (Integer i : selectedDays) {
			toggleWeekdayButton(weekdayButtons[i], true);
		}

		switch (repeatType) {
		case ONCE:
			rdoOnce.setChecked(true);
			break;
		case DAILY:
			rdoDaily.setChecked(true);
			break;
		case WEEKLY:
			rdoWeekly.setChecked(true);
			break;
		case MONTHLY:
			rdoMonthly.setChecked(true);
			break;
		}

		// Finally set the layout state
		switchLayoutStateTo(repeatType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		goHome(BaseActivity.HomeType.MainMenu);
		return true;
	}

	private void toggleWeekdayButton(Button b, boolean isSelected) {
		// Red marks a selected day; the color captured in loadControls puts the button back to
		// unselected.
		b.setTextColor(isSelected ? Color.RED : defaultTextColor);
	}

	private boolean validate() {
		boolean isAllValid;
		// Since we get a default date and therefore won't have user input
		// We'll be consistent and not validate ANY user input
		// So...
		isAllValid = true;

		// Only WEEKLY can fail: it needs at least one day. The other types always pass because the
		// date picker always holds a date.
		if (repeatType == RepeatType.WEEKLY) {
			isAllValid &= (selectedDays.size() > 0);
			SetValidation(rdoWeekly, isAllValid, R.string.no_days_selected);

			if (!isAllValid)
				toastError(R.string.no_days_selected);

		}
		return isAllValid;
	}

	/**
	 * Unboxes the list to an int[] for the intent extra, keeping click order.
	 */
	private int[] getDaysArray() {
		int[] result = new int[selectedDays.size()];
		for (int i = 0; i < selectedDays.size(); i++) {
			result[i] = selectedDays.get(i);
		}

		return result;
	}

	private void loadControls() {
		rdoGroup = (RadioGroup) findViewById(R.id.radioGroup);
		rdoOnce = (RadioButton) findViewById(R.id.rdoOnce);
		rdoDaily = (RadioButton) findViewById(R.id.rdoDaily);
		rdoWeekly = (RadioButton) findViewById(R.id.rdoWeekly);
		rdoMonthly = (RadioButton) findViewById(R.id.rdoMonthly);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		viewWeekly = (LinearLayout) findViewById(R.id.viewWeekly);

		weekdayButtons = new Button[7];
		// Slot = Calendar day constant minus one. Example: Calendar.SUNDAY is 1, so Sunday goes to
		// slot 0 and Saturday (7) to slot 6.
		weekdayButtons[Calendar.SUNDAY - 1] = (Button) findViewById(R.id.sunday);
		weekdayButtons[Calendar.MONDAY - 1] = (Button) findViewById(R.id.monday);
		weekdayButtons[Calendar.TUESDAY - 1] = (Button) findViewById(R.id.tuesday);
		weekdayButtons[Calendar.WEDNESDAY - 1] = (Button) findViewById(R.id.wednesday);
		weekdayButtons[Calendar.THURSDAY - 1] = (Button) findViewById(R.id.thursday);
		weekdayButtons[Calendar.FRIDAY - 1] = (Button) findViewById(R.id.friday);
		weekdayButtons[Calendar.SATURDAY - 1] = (Button) findViewById(R.id.saturday);

		defaultTextColor = weekdayButtons[0].getTextColors().getDefaultColor();
	}

	public void switchLayoutStateTo(RepeatType repeatType) {

		switch (repeatType) {
		case ONCE:
			viewWeekly.setVisibility(View.GONE);
			datePicker.setVisibility(View.VISIBLE);
			break;
		case DAILY:
			viewWeekly.setVisibility(View.GONE);
			datePicker.setVisibility(View.GONE);
			break;
		case WEEKLY:
			viewWeekly.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.GONE);
			break;
		case MONTHLY:
			viewWeekly.setVisibility(View.GONE);
			datePicker.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void saveAndExit() {
		if (validate()) {
			// The picker's day, year and month are read whatever the type, so the caller receives
			// all four extras and chooses by repeatType.
			dayOfMonth = datePicker.getDayOfMonth();
			Intent i = new Intent(this, ReminderEditActivity.class);
			i.putExtra(REPEAT_TYPE_EXTRA_KEY, repeatType);
			i.putExtra(DAY_OF_MONTH_EXTRA_KEY, dayOfMonth);
			Calendar cal = Calendar.getInstance();
			// The ONCE date is set to midnight of the picked day.
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
			i.putExtra(ReminderRepeatEditActivity.ONCE_DATE_EXTRA_KEY, cal.getTime());
			i.putExtra(ReminderRepeatEditActivity.DAYS_EXTRA_KEY, getDaysArray());
			setResult(RESULT_OK, i);
			finish();

		}
	}

	// //// BUTTON HANDLERS

	public void onRadioButtonClick(View v) {
		// A view with any other id leaves repeatType as it was, but the layout is still refreshed.
		if (v.getId() == R.id.rdoOnce) {
			repeatType = RepeatType.ONCE;
		} else if (v.getId() == R.id.rdoDaily) {
			repeatType = RepeatType.DAILY;
		} else if (v.getId() == R.id.rdoWeekly) {
			repeatType = RepeatType.WEEKLY;
		} else if (v.getId() == R.id.rdoMonthly) {
			repeatType = RepeatType.MONTHLY;
		}

		switchLayoutStateTo(repeatType);
	}

	// Performed when sunday through saturday is clicked
	public void onWeekdayClick(View v) {
		int dayTag = Integer.parseInt(v.getTag().toString());
		boolean isSelected;
		if (selectedDays.contains(dayTag)) {
			isSelected = false;
			// Boxing the value makes remove() match the element, not a position. remove(int) would
			// treat dayTag as an index, so removing day 3 would delete whatever sits fourth in the
			// list.
			selectedDays.remove(new Integer(dayTag));
		} else {
			isSelected = true;
			selectedDays.add(dayTag);
		}

		Button button = (Button) v;
		toggleWeekdayButton(button, isSelected);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The first Back press tries to save. If validation fails the key is still consumed, so
		// the screen stays open with the error shown.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			saveAndExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
