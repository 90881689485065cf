/*
 * Lists a patient's prescriptions in two expandable groups, active ones and recently submitted
 * ones, parsed from patient JSON that comes from the launching intent or from saved state.
 * Checking a row adds its Prescription to selectedPrescriptions; checks in the second group also
 * move recentlySubmittedPrescriptionsSelected. A non-empty selection starts a contextual action
 * mode whose title counts the selection. Its Details action opens PrescriptionDetailActivity and
 * its Refill action opens PickupOptionsActivity with the selection. Ending the action mode clears
 * the selection and the count, and the options menu opens the pocket profile for the patient's ID.
 */
package com.gallara.rxlocal.prescription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.profile.PocketProfileActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.RxLocalLogger;
import com.gallara.widgets.CheckableTwoLine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionListActivity extends BaseSecureActivity implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Used both as the JSON field read from the patient and as the extra key sent to
     * PocketProfileActivity.
     */
    private final String PATIENT_ID_KEY = "PatientID";
    private final String PREVIOUSLY_REQUESTED_PRESCRIPTIONS_KEY = "PreviouslyRequestedPrescriptions";
    private final String AVAILABLE_PRESCRIPTIONS_KEY = "AvailableForRefillPrescriptions";

    private ExpandableListView listView;
    private PrescriptionListAdapter adapter;

    private JSONObject patient;
    private RxLocalLocation mLocation;

    /**
     * Index 0 holds prescriptions available for refill and index 1 the recently submitted ones;
     * the adapter, click handlers and groupLabels all index it by group position.
     */
    private Prescription[][] list;
    /**
     * Rows checked across both groups; membership uses Prescription's equals and hashCode, and the
     * set is saved and restored with the instance state.
     */
    private HashSet<Prescription> selectedPrescriptions;

    private boolean inActionMode;
    /**
     * The running contextual action mode, or null when none is shown; the checkbox listener starts
     * and finishes it, and onDestroyActionMode nulls it.
     */
    private ActionMode mMode;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.TAG = "PrescriptionListActivity";

        setContentView(R.layout.activity_prescription_list);
        showHomeAsUp();

        this.listView = (ExpandableListView) findViewById(android.R.id.list);
        this.listView.setOnGroupClickListener(this);
        this.listView.setOnChildClickListener(this);
        
        String patientJson;

        // After recreation, the patient JSON, the selection and the recently submitted count come
        // from the bundle; on a fresh start only the patient JSON is read, from the intent extras.
        if (savedInstanceState != null) {
            //Restore the activity's state here
            patientJson = savedInstanceState.getString(PATIENT_INTENT_EXTRA);
            this.selectedPrescriptions = new HashSet<Prescription>();
            Parcelable[] selectedRxArray = savedInstanceState.getParcelableArray("selectedPrescriptions");

            if (selectedRxArray != null) {
                for (int i = 0; i < selectedRxArray.length; i++) {
                    Prescription rx = (Prescription) selectedRxArray[i];
                    this.selectedPrescriptions.add(rx);
                }
            }
            // getInt yields 0 if the key was never saved.
            this.recentlySubmittedPrescriptionsSelected = savedInstanceState.getInt(RECENTLY_SUBMITTED_KEY);
        } else {
            //Restore patient from Intent
            patientJson = this.getIntent().getExtras().getString(PATIENT_INTENT_EXTRA);
            this.selectedPrescriptions = new HashSet<Prescription>();
        }


        // A parse failure is only printed, and patient stays null.
        try {
            this.patient = new JSONObject(patientJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list must be built before loadAdapter, which expands one group per entry of list.
        loadPrescriptions();
        loadAdapter();
    }

    /**
     * Same key for the patient JSON in the intent extras and in the saved instance state.
     */
    final private String PATIENT_INTENT_EXTRA = "patientJson";
    final private String RECENTLY_SUBMITTED_KEY = "recentlySubmittedRxCount";
	
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //Save the activity's state here
        if (this.patient != null) {
            savedInstanceState.putString(PATIENT_INTENT_EXTRA, this.patient.toString());
        }
        // The selection is written as a Prescription[] and only when non-empty; on restore a
        // missing array leaves the new set empty.
        if (this.selectedPrescriptions != null && !this.selectedPrescriptions.isEmpty()) {
            Object[] objArray = this.selectedPrescriptions.toArray();
            ArrayList<Prescription> selectedRxs = new ArrayList<Prescription>();

            for (Object o : objArray) {
                selectedRxs.add((Prescription) o);
            }
            savedInstanceState.putParcelableArray("selectedPrescriptions", selectedRxs.toArray(new Prescription[0]));
        }
        savedInstanceState.putInt(RECENTLY_SUBMITTED_KEY, this.recentlySubmittedPrescriptionsSelected);
    }

    /**
     * Labels indexed by group position, in the same order as list.
     */
    private String[] groupLabels;

    private void loadPrescriptions() {
        groupLabels = new String[]{getString(R.string.active), getString(R.string.recently_submitted)};

        // The empty defaults stand in for missing data; if the first key is absent the exception
        // skips the second read, so that group also keeps its empty default.
        JSONArray availableRxs = new JSONArray();
        JSONArray previouslyRequestedRxs = new JSONArray();

        try {
            availableRxs = this.patient.getJSONArray(AVAILABLE_PRESCRIPTIONS_KEY);
            previouslyRequestedRxs = this.patient.getJSONArray(PREVIOUSLY_REQUESTED_PRESCRIPTIONS_KEY);
        } catch (JSONException e) {
            RxLocalLogger.logException(e);
        }

        this.list = new Prescription[2][];

        this.list[0] = Prescription.getListFromJsonArray(availableRxs);
        this.list[1] = Prescription.getListFromJsonArray(previouslyRequestedRxs);
    }

    private void loadAdapter() {
        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
        // The location decides whether recently submitted rows may be checked for refill.
        this.mLocation = prefs.getLocation();

        adapter = new PrescriptionListAdapter(this, this.mLocation);
        listView.setAdapter(adapter);

        // Every group is expanded here, and onGroupClick consumes group clicks, so the groups
        // cannot be collapsed.
        for (int i = 0; i < this.list.length; i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Reads list, groupLabels, selectedPrescriptions and the recently submitted count directly
     * from the enclosing activity rather than holding copies.
     */
    private final class PrescriptionListAdapter extends BaseExpandableListAdapter {

        private Context mContext;
        private RxLocalLocation mLocation;

        public PrescriptionListAdapter(Context context, RxLocalLocation location) {
            this.mContext = context;
            this.mLocation = location;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return PrescriptionListActivity.this.list[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are all 0 and hasStableIds returns false, so rows are matched by position.
            return 0;
        }

        /**
         * Load view for contents of checkabletwoline items, reusing convertView when one is given.
         * @param groupPosition the prescription group (active or recently submitted)
         * @param childPosition position of the prescription within the group
         * @return completed view with values of the rx
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            rowView = (convertView == null ? inflater.inflate(R.layout.checkabletwoline, parent, false) : convertView);

            Prescription rx = list[groupPosition][childPosition];

            // The checkabletwoline layout's root must be a CheckableTwoLine for this cast to hold.
            final CheckableTwoLine checkedView = (CheckableTwoLine) rowView;
            CheckBox cb = (CheckBox) checkedView.findViewById(android.support.v7.appcompat.R.id.checkbox);

            // The listener is attached before setChecked below, so when a recycled row is rebound
            // the check change it causes reaches the listener for the new positions; since the
            // checked state then equals the set membership, the selection does not change.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    Prescription rx = list[groupPosition][childPosition];

                    // Removing only when present, and adding only when absent, keeps the
                    // recently-submitted count right when a recycled row is bound again.
                    if (!isChecked && selectedPrescriptions.contains(rx)) {
                        PrescriptionListActivity.this.selectedPrescriptions.remove(rx);

                        // Only group 1 rows are counted; for example checking one active and two
                        // recently submitted rows gives a set size of 3 and a count of 2.
                        if (groupPosition > 0) {
                            recentlySubmittedPrescriptionsSelected--;
                        }
                    } else if (isChecked && !selectedPrescriptions.contains(rx)) {
                        PrescriptionListActivity.this.selectedPrescriptions.add(rx);

                        if (groupPosition > 0) {
                            recentlySubmittedPrescriptionsSelected++;
                        }

                    }

                    PrescriptionListActivity.this.inActionMode = (PrescriptionListActivity.this.selectedPrescriptions.size() != 0);
                    
                    // The mode is finished when the selection becomes empty and started when the
                    // first row is checked; a null mMode keeps it from being started twice.
                    if (!PrescriptionListActivity.this.inActionMode 
                    		&& PrescriptionListActivity.this.mMode != null) {
                    	mMode.finish();
                    	mMode = null;                    	
                    }
                    else if (mMode == null && PrescriptionListActivity.this.inActionMode) {
                    	mMode = startSupportActionMode(new PrescriptionListActionMode());
                    }

                    // Picks singular or plural by size, for example 1 gives "1 <refill>" and 3
                    // gives "3 <refills>"; a size of 0 never reaches the title because mMode is
                    // null by then.
                    String s = (PrescriptionListActivity.this.selectedPrescriptions.size() > 1 ? String.format("%d %s", PrescriptionListActivity.this.selectedPrescriptions.size(), getString(R.string.refills)) :
                            String.format("%d %s", PrescriptionListActivity.this.selectedPrescriptions.size(), getString(R.string.refill)));
                    
                    if (PrescriptionListActivity.this.mMode != null)
                    	PrescriptionListActivity.this.mMode.setTitle(s);
                }
            });

            boolean isSelected = PrescriptionListActivity.this.selectedPrescriptions.contains(rx);
            cb.setChecked(isSelected);

            TextView lblRxNumber = (TextView) rowView.findViewById(R.id.title);
            TextView lblDrugName = (TextView) rowView.findViewById(R.id.subtitle);

            lblDrugName.setText(rx.getDrugName());
            lblRxNumber.setText(rx.getRxNumber());

            // Applies the same condition as onChildClick, so a row with no checkbox opens its
            // details when clicked instead of toggling.
            if (groupPosition > 0 && !this.mLocation.getRxLocalRefillsAllowRecentlyFilled()) {
                //the recently submitted rxs do not show a checkbox when location doesn't allow recently submitted refills
                checkedView.hideCheckBox();
            } else {
                checkedView.showCheckBox();
            }

            return rowView;

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return PrescriptionListActivity.this.list[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return PrescriptionListActivity.this.list[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return PrescriptionListActivity.this.list.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            rowView = (convertView == null ? inflater.inflate(R.layout.list_prescription_section_header, parent, false) : convertView);

            TextView label = (TextView) rowView.findViewById(R.id.text1);

            label.setText(PrescriptionListActivity.this.groupLabels[groupPosition]);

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

        /**
         * Clears the selection and the count together, then rebinds the rows so their boxes show
         * unchecked; the listener sees those rows already absent and changes neither again.
         */
        public void uncheckAll() {
            PrescriptionListActivity.this.selectedPrescriptions.clear();
            PrescriptionListActivity.this.recentlySubmittedPrescriptionsSelected = 0;

            notifyDataSetChanged();
        }
    }

    private final class PrescriptionListActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // MENU_INFO and MENU_REFILL, 0 and 1, are the ids matched in onActionItemClicked.
            MenuItem mi = menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.details).setIcon(R.drawable.ic_info);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

            mi = menu.add(Menu.NONE, MENU_REFILL, Menu.NONE, R.string.refill);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case MENU_INFO:
                    // The details screen gets every selected prescription, in the HashSet's
                    // iteration order.
                    viewPrescriptionDetails(new ArrayList<Prescription>(PrescriptionListActivity.this.selectedPrescriptions));
                    break;
                case MENU_REFILL:
                    Prescription[] prescriptions;

                    // With an empty selection a toast is shown instead of opening pickup options.
                    if (PrescriptionListActivity.this.selectedPrescriptions.size() > 0) {
                        prescriptions = new Prescription[PrescriptionListActivity.this.selectedPrescriptions.size()];
                        PrescriptionListActivity.this.selectedPrescriptions.toArray(prescriptions);

                        RxLocalLogger.log(String.format(Locale.US, "%d refills selected", prescriptions.length));

                        loadPickupOptions(prescriptions);
                    } else {
                        Toast.makeText(PrescriptionListActivity.this, PrescriptionListActivity.this.getString(R.string.no_prescriptions_selected), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
            // Returns true for every item, including ids this switch does not match.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // mMode is cleared before uncheckAll so that, once rows are rebound, the listener
            // finds no mode to finish and starts a new one only when a row is checked again.
            PrescriptionListActivity.this.mMode = null;
            PrescriptionListActivity.this.adapter.uncheckAll();
        }

    }

    private void viewPrescriptionDetails(ArrayList<Prescription> prescriptions) {
        Intent i = new Intent(this, PrescriptionDetailActivity.class);

        i.putExtra(PrescriptionDetailActivity.PRESCRIPTIONS_INTENT_EXTRA_KEY, prescriptions);

        startActivity(i);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true; //true is returned so that the group doesn't toggle on click.
    }

    /**
     * Recently submitted prescriptions cannot be checked when the location
     * doesn't allow refilling them, so clicking one goes to the
     * prescription details screen for it. Any other row toggles its checkbox.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Recently submitted rows whose location forbids refilling have no checkbox, so a click
        // opens a details screen for that one prescription.
        if (groupPosition > 0 && !this.mLocation.getRxLocalRefillsAllowRecentlyFilled()) {
            ArrayList<Prescription> rxs = new ArrayList<Prescription>();

            rxs.add(this.list[groupPosition][childPosition]);
            viewPrescriptionDetails(rxs);
        } else {
            CheckBox cb = (CheckBox) v.findViewById(android.support.v7.appcompat.R.id.checkbox);

            // Toggling runs the row's checkbox listener, which updates the selection and the
            // action mode.
            cb.toggle();
        }

        return true;
    }

    private void loadPickupOptions(Prescription[] prescriptions) {
        Intent i = new Intent(this, PickupOptionsActivity.class);

        // The prescriptions go as a Prescription[]. The recently-submitted count goes alongside
        // them.
        i.putExtra(PickupOptionsActivity.PRESCRIPTION_INTENT_EXTRA_KEY, prescriptions);
        // Sent next to the prescriptions so the next screen knows how many of them came from the
        // recently submitted group.
        i.putExtra(PickupOptionsActivity.RECENTLY_SUBMITTED_COUNT_KEY, this.recentlySubmittedPrescriptionsSelected);

        startActivity(i);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Its id equals MENU_INFO, but the two belong to separate menus and are never compared
        // against each other.
        int POCKET_PROFILE = 0;

        MenuItem mi = menu.add(Menu.NONE, POCKET_PROFILE, Menu.NONE, R.string.pocket_profile)
                .setIcon(R.drawable.ic_profile_person);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Kept in step with selectedPrescriptions by the checkbox listener, reset by uncheckAll, saved
     * with the instance state and sent to PickupOptionsActivity.
     */
    private int recentlySubmittedPrescriptionsSelected = 0;
    private final int MENU_INFO = 0;
    private final int MENU_REFILL = 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.goHome(BaseActivity.HomeType.MainMenu);
                break;
            // Every item other than Up is treated as the pocket profile item, the only one this
            // menu adds.
            default:
                //No specific menu item was selected, so we load the pocket profile
                try {
                    RxLocalLogger.log("Loading pocket profile");
                    Intent i = new Intent(getApplicationContext(), PocketProfileActivity.class);

                    // A patient without this field throws JSONException, which is logged, and
                    // nothing is opened.
                    i.putExtra(PATIENT_ID_KEY, this.patient.getString(PATIENT_ID_KEY));
                    startActivity(i);
                } catch (JSONException e) {
                    RxLocalLogger.logException(e);
                }
                break;
        }

        return true;
    }
}
