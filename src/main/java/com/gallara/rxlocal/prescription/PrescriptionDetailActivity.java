/*
 * Shows each prescription passed in the intent as its own page in a swipeable pager titled by Rx
 * number, and offers one menu action. That action opens the reminder editor with a new reminder
 * for all of the prescriptions. The list goes from the intent extras to the pager adapter, and
 * from there one item per page into each fragment's arguments. With no prescriptions the adapter
 * has zero pages and an empty view is shown.
 */
package com.gallara.rxlocal.prescription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.gallara.rxlocal.BaseSecureViewPagerActivity;
import com.gallara.rxlocal.reminder.Reminder;
import com.gallara.rxlocal.reminder.ReminderEditActivity;
import com.gallara.rxlocal.reminder.ReminderMedicationCollection;
import com.gallara.rxlocalmobile.R;

import java.util.ArrayList;

public class PrescriptionDetailActivity extends BaseSecureViewPagerActivity  {

	public static final String PRESCRIPTIONS_INTENT_EXTRA_KEY = "prescriptions";
	private ArrayList<Prescription> prescriptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once from the intent; an absent key leaves the list null, which the adapter counts
		// as zero pages.
		prescriptions = getIntent().getExtras().getParcelableArrayList(PRESCRIPTIONS_INTENT_EXTRA_KEY);
		loadPrescriptions();
		if((prescriptions == null || prescriptions.size() == 0))
			showEmptyView();
	}

	protected void loadPrescriptions() {
		// The title indicator is bound after the adapter is set, and it takes its titles from
		// getPageTitle.
		mFragmentPagerAdapter = new PrescriptionFragmentPagerAdapter(this, getSupportFragmentManager(), prescriptions);
		mViewPager.setAdapter(mFragmentPagerAdapter);
		mTitleIndicator.setViewPager(mViewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Item ID 0; onOptionsItemSelected sends every ID other than home to the reminder flow.
		MenuItem item = menu.add(0, 0, 0, R.string.add_new_reminder);
		item.setIcon(R.drawable.ic_add_alarm);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up does nothing in this method.
			break;
		default:
			Reminder newReminder = new Reminder();
	    	ArrayList<ReminderMedicationCollection> medications = new ArrayList<ReminderMedicationCollection>();
	    	// All prescriptions on screen go into a single medication collection, not one per
	    	// page.
	    	medications.add(new ReminderMedicationCollection(prescriptions));
			newReminder.setMedications(medications);
			Intent i = new Intent(PrescriptionDetailActivity.this, ReminderEditActivity.class);
			// The reminder travels as a JSON string, with ACTION_ADD telling the editor to
			// create one.
			i.putExtra(ReminderEditActivity.REMINDER_EXTRA_KEY, newReminder.toJsonString());
			i.setAction(ReminderEditActivity.ACTION_ADD);
			startActivity(i);
		}
		return true;
	}

	// Makes no version-specific changes.
	private void toggleForPharmacySoftwareVersion() {
	}

	/**
	 * Static, so it holds no reference to the activity beyond the context it is given;
	 * FragmentStatePagerAdapter keeps only nearby page fragments alive and saves the state of the
	 * rest.
	 */
	static private class PrescriptionFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Prescription> mPrescriptions;
		private Context mContext;

		public PrescriptionFragmentPagerAdapter(Context context, FragmentManager fm, ArrayList<Prescription> prescriptions) {
			super(fm);
			mPrescriptions = prescriptions;
			mContext = context;
		}


		@Override
		public String getPageTitle(int position) {
			// Titles come straight from the Rx number, so a null number gives a null title.
			return mPrescriptions.get(position).getRxNumber();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a fresh fragment for the position; the prescription travels as a Parcelable
			// argument, so it survives fragment recreation.
			PrescriptionDetailFragment page = new PrescriptionDetailFragment();
			Prescription rx = mPrescriptions.get(position);
			Bundle bundle = new Bundle();
			// Each page reads its prescription from this argument.
			bundle.putParcelable(PrescriptionDetailFragment.PRESCRIPTION_ARG, rx);
			page.setArguments(bundle);
			return page;
		}

		@Override
		public int getCount() {
			return mPrescriptions == null ? 0 : mPrescriptions.size();
		}
	}
}
