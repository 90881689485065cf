/*
 * Lets the user build and edit a list of times of day, shown in the device's time format, and
 * returns the list to the calling screen on Back. The list arrives in the launching intent under
 * TIMES_EXTRA and is held in mTimes, which the adapter displays directly, so every change goes
 * through mTimes followed by notifyDataSetChanged. A tap opens a time picker that replaces the
 * entry, a long press offers deletion, and the add action opens a picker whose result is appended.
 * An empty list opens that picker at once.
 */
package com.gallara.rxlocal.reminder;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureFragmentActivity;
import com.gallara.rxlocalmobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeListActivity extends BaseSecureFragmentActivity implements AdapterView.OnItemClickListener {
	public final static String TIMES_EXTRA = "times";
	
	ArrayList<Date> mTimes;
	DateFormat mFormatter;
	/**
	 * Default picker hour and minute, read once in onCreate, so later add prompts start at the
	 * time the screen opened rather than the current time.
	 */
	int mHour;
	int mMinute;
	
	ListView mListView;
	ArrayAdapter<Date> mAdapter;
	
	private final int MENU_POS_DELETE = 1;

	/**
	 * Set when an add dialog is shown and cleared after its first onTimeSet, so one add dialog
	 * appends at most one time.
	 */
	boolean mAddNextTime = false;

   ActionMode mActionMode;
	
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		showHomeAsUp();

		// get hour and minute to use as defaults
		Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		
		// note that this layout uses android.R.id.list, not R.id.list
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		mFormatter = android.text.format.DateFormat.getTimeFormat(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			mTimes = new ArrayList<Date>();
		} else {
			// The returned list becomes mTimes, so adds, edits and deletes modify it, and it is
			// what Back hands back.
			mTimes = (ArrayList<Date>) extras.get(TIMES_EXTRA);
		}
		
		mAdapter = new ArrayAdapter<Date>(this, R.layout.simple_list_item_1, mTimes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows reuse convertView when offered and are filled from mTimes by position
				// through mFormatter, e.g. 14:05 shows as 2:05 PM under a 12-hour setting.
				TextView rowView = (TextView)convertView;

				if (rowView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = (TextView)inflater.inflate(R.layout.simple_list_item_1, null);
				}

				Date time = mTimes.get(position);
				String formattedTime = mFormatter.format(time);
				rowView.setText(formattedTime);
				
				return rowView;
			}
		};

		mListView.setAdapter(mAdapter);
		
		if (mTimes.size() == 0)
			promptForTime();
	}
	
	private void addTime(int hourOfDay, int minute) {
		// Starts from the current date and time and replaces only hour, minute and second, so
		// picking 8:30 stores that day at 08:30:00.
		Date d = new Date();
		d.setHours(hourOfDay);
		d.setMinutes(minute);
		d.setSeconds(0);

		mTimes.add(d);
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void promptForTime() {
		promptForTime(mHour, mMinute);
	}
	
	private void promptForTime(int hour, int minute) {
		mAddNextTime = true;
		TimeDialogFragment tdf = TimeDialogFragment.newInstance(this, hour, minute);
		tdf.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (mAddNextTime)
					addTime(hourOfDay, minute);

				mAddNextTime = false;
			}
		});
		tdf.show(getSupportFragmentManager(), "time picker dialog fragment");		
	}
	
	/**
	 * Opens the picker at the tapped entry's hour and minute and, on confirm, replaces that entry
	 * with a new Date built as in addTime; position is fixed when the dialog opens.
	 */
	private void updateTime(final int position) {
		
		Date selectedTime = mTimes.get(position);

		TimeDialogFragment tdf = TimeDialogFragment.newInstance(this, selectedTime.getHours(), selectedTime.getMinutes());
		tdf.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Date newDate = new Date();
				newDate.setHours(hourOfDay);
				newDate.setMinutes(minute);
				newDate.setSeconds(0);
				
				mTimes.set(position, newDate);
				mAdapter.notifyDataSetChanged();
			}
		});
		tdf.show(getSupportFragmentManager(), "time picker dialog fragment");		
	}
	
	private void deleteTime(int position) {
		mTimes.remove(position);
		mAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		if (v.getId() == android.R.id.list) { 

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;			
			// The header shows the long-pressed time, and the single Delete item carries
			// MENU_POS_DELETE for onContextItemSelected.
			Date selectedTime = mTimes.get(info.position);
			menu.setHeaderTitle(android.text.format.DateFormat.getTimeFormat(this).format(selectedTime));

			menu.add(Menu.NONE,	MENU_POS_DELETE, Menu.NONE,	R.string.delete); 
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_POS_DELETE:			
			deleteTime(info.position);
			break;
		}
		// Every item id is reported as handled, but only MENU_POS_DELETE acts, deleting by the
		// position recorded for the long press.
		return true;
	}	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    	
		// The only options item, id 0; onOptionsItemSelected treats any id other than home as this
		// add action.
		MenuItem mi = menu.add(0,0,0, R.string.add).setIcon(R.drawable.ic_add_alarm);
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}




	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean handled = false;
		
		// Only the first Back event (repeat count 0) returns the list with RESULT_OK, whether or
		// not it changed; repeats of a held key go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			
			Intent intent = new Intent(this, ReminderEditActivity.class);
			intent.putExtra(TIMES_EXTRA, mTimes);
			setResult(RESULT_OK, intent);
			finish();
			
			handled = true;
	    } else {
	    	handled = super.onKeyDown(keyCode, event);
	    }
	    
	    return handled;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			goHome(BaseActivity.HomeType.MainMenu);
        }
		else { 
			promptForTime();
		}

		return true;
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		updateTime(position);
	}
}
