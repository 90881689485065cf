/*
 * Lets the user tick, per patient, which medications a reminder covers, and returns the choice to
 * the caller when Back is pressed. onCreate rebuilds the selection map from the JSON extra and
 * asks PatientService for every patient's reminder medications; the async callback fills
 * mMedicationList and attaches the adapter. The adapter reads both mMedicationList (the groups and
 * rows) and selectedMeds (the checkbox state), while onChildClick changes only selectedMeds. The
 * same extra key carries the selection in and out, so the JSON returned here can be passed back in
 * on a later visit.
 */
package com.gallara.rxlocal.reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.PatientService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocal.service.contract.ReminderMedication;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderMedicationListActivity extends BaseSecureActivity implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	public final static String MEDICATIONS_EXTRA_KEY = "medications";
	/**
	 * Selected medications keyed by patient name, not by position, so a selection passed in still
	 * matches once the server list arrives in whatever order it comes.
	 */
	private HashMap<String, ArrayList<ReminderMedication>> selectedMeds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_reminder_medications);
		showHomeAsUp();

		selectedMeds = new HashMap<String, ArrayList<ReminderMedication>>();

		// Load any existing medications
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Create the map of what was already chosen
			String medJson = extras.getString(MEDICATIONS_EXTRA_KEY);
			// Each incoming collection becomes one map entry; if two collections share a patient
			// name, the later one replaces the earlier.
			ReminderMedicationCollection[] meds = ReminderMedicationCollection.arrayFromJson(medJson);
			for (ReminderMedicationCollection r : meds) {
				selectedMeds.put(r.getPatientName(), r.getMedications());
			}
		}

		mListView = (ExpandableListView) findViewById(android.R.id.list);
		mListView.setOnGroupClickListener(this);
		mListView.setOnChildClickListener(this);
		loadMedicationList();
	}

	/**
	 * Serializes the selection under MEDICATIONS_EXTRA_KEY, the same key onCreate reads, and sets
	 * it as an OK result before closing.
	 */
	public void saveAndExit() {
		Intent i = new Intent(this, ReminderEditActivity.class);
		i.putExtra(ReminderMedicationListActivity.MEDICATIONS_EXTRA_KEY,
				ReminderMedicationCollection.toJson(getSelectedArray()));
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Builds one collection per patient key, in HashMap iteration order, which has no fixed order.
	 * A patient whose medications were all unchecked still gets an entry, with an empty list.
	 */
	private ReminderMedicationCollection[] getSelectedArray() {
		ReminderMedicationCollection[] medsArray = new ReminderMedicationCollection[selectedMeds.size()];
		int i = 0;
		for (String key : selectedMeds.keySet()) {
			medsArray[i] = new ReminderMedicationCollection(key);
			medsArray[i].setMedications(selectedMeds.get(key));
			i++;
		}

		return medsArray;
	}

	ReminderMedicationCollection[] mMedicationList;

	ReminderMedListAdapter mAdapter;

	private ExpandableListView mListView;

	private void loadMedicationList() {
		// Starts with an empty array so the array has a length before the service replies.
		mMedicationList = new ReminderMedicationCollection[0];
		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
		SecurityToken securityToken = prefs.getSecurityToken();
		PatientService.getReminderMeds(this, securityToken, new RxLocalServiceCallback() {

			@Override
			public void onComplete(Object json) {
				try {
					JSONArray collectionsJson = ((JSONObject) (json)).getJSONArray("ReminderMeds");
					mMedicationList = new ReminderMedicationCollection[collectionsJson.length()];

					for (int i = 0; i < collectionsJson.length(); i++) {
						String colJson = collectionsJson.getString(i);
						mMedicationList[i] = ReminderMedicationCollection.fromJson(colJson);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The adapter is created only here, so when the call fails, onError runs instead
				// and the list stays empty with no adapter attached.
				loadAdapter();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();

			}

			@Override
			public void onError(JsonValidationResult json) {}
		});
	}

	private void loadAdapter() {
		mAdapter = new ReminderMedListAdapter(this);
		mListView.setAdapter(mAdapter);

		// Expands every group so all medications show as soon as they load, without the user
		// opening each patient.
		for (int i = 0; i < mMedicationList.length; i++) {
			mListView.expandGroup(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		goHome(BaseActivity.HomeType.MainMenu);
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		CheckBox chkBox = (CheckBox) v.findViewById(R.id.checkBox);
		// Flips the row's checkbox right away. getChildView sets the box from selectedMeds again
		// whenever the row is redrawn, so the map below has to change in step with it.
		chkBox.toggle();
		ReminderMedication med = mMedicationList[groupPosition].getMedications().get(childPosition);
		// Add the appropriate medications to the map
		String patientName = mMedicationList[groupPosition].getPatientName();
		if (selectedMeds.containsKey(patientName)) {
			// contains and remove go through ReminderMedication.equals. Example: clicking a
			// medication already in patient A's list removes it, and clicking it again adds it
			// back.
			if (selectedMeds.get(patientName).contains(med)) {
				// Exists, uncheck it by removing it
				selectedMeds.get(patientName).remove(med);
			} else {
				// Add it
				selectedMeds.get(patientName).add(med);
			}
		} else {
			// Create it and add it
			ArrayList<ReminderMedication> newList = new ArrayList<ReminderMedication>();
			newList.add(med);
			selectedMeds.put(patientName, newList);
		}
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Let the default expand/collapse handling run
		return false;
	}

	class ReminderMedListAdapter extends BaseExpandableListAdapter {

		private Context mContext;

		public ReminderMedListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mMedicationList[groupPosition].getMed(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;
			// Rows are recycled, so an old row is reused and every field is overwritten below.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.list_reminder_med_row, parent, false);
			} else {
				rowView = convertView;
			}

			ReminderMedication med = mMedicationList[groupPosition].getMed(childPosition);

			TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
			CheckBox box = (CheckBox) rowView.findViewById(R.id.checkBox);

			// Check if the medication is in the patient's currently selected meds list
			String patientName = mMedicationList[groupPosition].getPatientName();
			ArrayList<ReminderMedication> selectedMedsForPatient = selectedMeds.get(patientName);
			// The box is set from selectedMeds on every bind. Otherwise a recycled row would keep
			// the check state of the medication it last showed.
			box.setChecked(selectedMedsForPatient != null && selectedMedsForPatient.contains(med));

			txtName.setText(med.getDrugName());

			return rowView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mMedicationList[groupPosition].getMedications().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mMedicationList[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return mMedicationList.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.list_prescription_section_header, parent, false);
			} else {
				rowView = convertView;
			}

			TextView label = (TextView) rowView.findViewById(R.id.text1);
			// The group header shows the patient name in upper case. This is the same name used as
			// the selectedMeds key.
			label.setText(mMedicationList[groupPosition].getPatientName().toUpperCase());
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first Back press (repeat count 0) returns the selection. Key repeats and other
		// keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			saveAndExit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
