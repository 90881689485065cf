/*
 * Shows the patients returned by RefillService.getPatientPrescriptions, one row each with the full
 * name and a prescription count, and stores the response's location in shared prefs. patientList
 * holds the patient JSON objects. The adapter, item clicks, the context menu and delete all read
 * it by position. Tapping a row opens PrescriptionListActivity with that patient's JSON, and the
 * add entries start PatientAddActivity for a result, which reloads the list on RESULT_OK. Delete
 * asks PatientService to remove the patient and drops the row only after the call completes.
 */
package com.gallara.rxlocal.patient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.prescription.PrescriptionListActivity;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.PatientService;
import com.gallara.rxlocal.service.RefillService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.RxLocalLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListActivity extends BaseSecureActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request code for PatientAddActivity; onActivityResult does not check it and reloads on any
	 * RESULT_OK.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private PatientListAdapter adapter;
	private ListView listView;
	/**
	 * Replaced wholesale on each load; the adapter reads this field on every call, so it sees the
	 * new list after notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> patientList;
	
	/**
	 * These ids are shared by the options and context menus, so both dispatch add through
	 * getPatientAddDetails.
	 */
	private final int MENU_ITEM_ADD = 0;
	private final int MENU_ITEM_DELETE = 1;
	
	private final String PATIENTS_JSON_KEY = "Patients";
	private final String LOCATION_JSON_KEY = "Location";
	
	private final String PATIENT_INTENT_EXTRA = "patientJson";
	private final String PATIENT_FIRST_NAME_KEY = "FirstName";
	private final String PATIENT_LAST_NAME_KEY = "LastName";
	private final String PATIENT_ID_KEY = "PatientID";
	
	private final String PREVIOUSLY_REQUESTED_PRESCRIPTIONS_KEY = "PreviouslyRequestedPrescriptions";
	private final String AVAILABLE_PRESCRIPTIONS_KEY = "AvailableForRefillPrescriptions";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TAG = "PatientListActivity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		showHomeAsUp();

	    listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		patientList = new ArrayList<JSONObject>();
		// Makes a long press on a row build the menu in onCreateContextMenu.
		registerForContextMenu(listView);
		loadPatientList();		
	}

	private void loadPatientList() {
		SecurityToken securityToken = RxLocalPrefs.getSharedPrefs(this).getSecurityToken();

		// The response must be an object holding a Patients array and a Location object; if either
		// key is missing, getJSON throws, the exception is logged, and the list is left as it was.
		RefillService.getPatientPrescriptions(this, securityToken, new RxLocalServiceCallback() {
			
			@Override
			public void onError(JsonValidationResult result) {
			}
			
			@Override
			public void onComplete(Object json) {
				
				try {
					JSONArray patientArray = ((JSONObject) json).getJSONArray(PATIENTS_JSON_KEY);
					JSONObject location = ((JSONObject) json).getJSONObject(LOCATION_JSON_KEY);
					if (!TextUtils.isEmpty(location.toString())) {
						updateLocation(location);
					}
					
					setPatientList(patientArray);
				} catch (JSONException e) {
					RxLocalLogger.logException(e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Created once, on the first successful load, and bound to the list view.
	 */
	private void loadListAdapter() {
		adapter = new PatientListAdapter();
		listView.setAdapter(adapter);
	}

	private void updateLocation(JSONObject json) {
		RxLocalLocation location = RxLocalLocation.getFromJson(json);
	    RxLocalPrefs.getSharedPrefs(this).setLocation(location);		
	}

	private void setPatientList(JSONArray patients) {	
		// A new list is built on each load; if an element is not an object, the loop stops and
		// keeps the entries read before it.
		patientList = new ArrayList<JSONObject>();
		JSONObject obj;
		try {
			for (int i = 0; i < patients.length(); i++) {
				obj = patients.getJSONObject(i);
				
				patientList.add(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The first load binds a new adapter, and later loads notify the existing one through
		// runOnUiThread so the notify runs on the main thread whichever thread delivered the
		// response.
		if (adapter == null) {
			loadListAdapter();
		} else {
			runOnUiThread(new Runnable() {
	        	public void run() {
	        			adapter.notifyDataSetChanged();
	        		}
	        	});		
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PatientAddActivity returns RESULT_OK only after a successful add, so a cancelled add
		// does not reload.
		if (resultCode == RESULT_OK) {
			loadPatientList();
		}
	}
	
	private void getPatientAddDetails() {
		Intent i = new Intent(this, PatientAddActivity.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}
	
	/**
	 * position is final so the callback removes the same index; id stays null if the patient has
	 * no PatientID.
	 */
	private void deletePatient(final int position) {
		JSONObject json = patientList.get(position);
		
		String id = null;
		try {
			id = json.getString(PATIENT_ID_KEY);
		} catch (JSONException e) {
		}
		PatientService.deletePatient(this, id, new RxLocalServiceCallback() {
			
			@Override
			public void onError(JsonValidationResult result) {
				
			}
			
			@Override
			public void onComplete(Object json) {
				// The local row is dropped only after the service reports completion.
				patientList.remove(position);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the patient list builds this menu; info.position indexes patientList directly.
		if (v.getId() == android.R.id.list) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			JSONObject patient = patientList.get(info.position);
			
			String patientName = null;
			try {
				patientName = patient.getString(PATIENT_FIRST_NAME_KEY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The header is null if the patient has no FirstName.
			menu.setHeaderTitle(patientName);
			menu.add(0, MENU_ITEM_ADD, 0, R.string.add_new);

			// Delete is offered only for positions above 0, so with three patients only rows 1 and
			// 2 show it and the first patient can't be deleted here.
			if (info.position > 0) {
				menu.add(0, MENU_ITEM_DELETE, 0, 
						String.format("%s %s", getString(R.string.delete), 
								patientName));
			}			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case MENU_ITEM_ADD:
			getPatientAddDetails();
			break;
		case MENU_ITEM_DELETE:
			deletePatient(info.position);
		default:
			// Don't need any default
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add item shows in the action bar with its text when there is room.
		MenuItemCompat.setShowAsAction(menu.add(0, MENU_ITEM_ADD, 0, R.string.add_new_patient)
	    		.setIcon(R.drawable.ic_content_new), 
	    		MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    return true;
	  }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		
	    switch (item.getItemId()) {
	    case MENU_ITEM_ADD:
	    	getPatientAddDetails();
	        break;
	    case android.R.id.home:
	    	goHome(BaseActivity.HomeType.MainMenu);
	    	break;
	    }
	    
	    return true;
	}

	public void onAddClick(View v) {
		getPatientAddDetails();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any exception here is ignored; the patient is passed as a JSON string under patientJson.
		try {
			JSONObject patient = patientList.get(position);
			Intent i = new Intent(this, PrescriptionListActivity.class);
			i.putExtra(PATIENT_INTENT_EXTRA, patient.toString());
			startActivity(i);
		} catch (Exception e) {
		}
	}

	private class PatientListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return patientList.size();
		}

		@Override
		public Object getItem(int position) {
			return patientList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	TwoLineListItem row;
	        // Recycled rows are reused; only the first inflation goes through the application
	        // context's inflater.
	        if (convertView == null) {
	            LayoutInflater inflater =
	                    (LayoutInflater) PatientListActivity.this.getApplicationContext().getSystemService(
	                            Context.LAYOUT_INFLATER_SERVICE);
	            row  = (TwoLineListItem) inflater.inflate(R.layout.simple_list_item_2, null);
	        } else {
	        	row = (TwoLineListItem) convertView;
	        }

	        try {
		        JSONObject patient = patientList.get(position);
		        // For example, FirstName "Ana", LastName "Ruiz", two available and one previously
		        // requested prescription give "Ana Ruiz" and "3 " followed by the prescriptions
		        // string.
		        String fullname = String.format("%s %s", patient.getString(PATIENT_FIRST_NAME_KEY), 
		        		patient.getString(PATIENT_LAST_NAME_KEY));
		        row.getText1().setText(fullname);
		        int availableCount = patient.getJSONArray(AVAILABLE_PRESCRIPTIONS_KEY).length();
		        int requestedCount = patient.getJSONArray(PREVIOUSLY_REQUESTED_PRESCRIPTIONS_KEY).length();
		        row.getText2().setText(String.format("%d %s", 
		        		availableCount + requestedCount, getString(R.string.prescriptions)));
	        } catch (JSONException e) {
	        	// If any key is missing, the texts not yet set keep whatever a recycled row last
	        	// showed.
	        	e.printStackTrace();
	        }

	        return row;
	    }
	}
}
