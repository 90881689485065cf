/*
 * Lets the user build or change one reminder through a three-row list of medications, repeat
 * schedule and times. Each row opens its own editor screen. The reminder arrives as JSON in the
 * intent extras, or is created empty, and the intent action decides both whether a Save menu item
 * appears and how saveAndExit stores it. Each editor is started for a result, and onActivityResult
 * copies the returned values into the reminder and redraws the rows, whose text is read from the
 * reminder on every draw. Existing reminders are saved when Back is pressed, and new ones only
 * through Save.
 */
package com.gallara.rxlocal.reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocalmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ReminderEditActivity extends BaseSecureActivity implements AdapterView.OnItemClickListener {

    public final static String REQUEST_KEY = "requestCode";
    // Intent Actions
    public final static String ACTION_ADD = "add";
    public final static String ACTION_EDIT = "edit";

    // Intent Extras
    public final static String REMINDER_EXTRA_KEY = "reminder";

    // Request Codes
    static final int MEDICATION_REQUEST = 0;
    static final int REPEAT_REQUEST = 1;
    static final int TIME_REQUEST = 3;

    // Menu IDs
    static final int MENU_POS_SAVE = 11;

    // List
    ListView mListView;

    // Lists
    HashMap<String, String> medicationList;
    boolean[] mMedicationSelections;

    int mHour;
    int mMinute;

    // The current selected reminder
    Reminder reminder;

    // Reminder list adapter
    ReminderAdapter mAdapter;

    /**
     * True when the reminder is to be added rather than edited. loadReminder sets it, and it both
     * shows the Save item and stops Back from saving.
     */
    boolean isNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        mListView = (ListView) findViewById(android.R.id.list);
        showHomeAsUp();

        Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // The adapter is attached before loadReminder fills reminder. Its getView reads reminder
        // for each row, and loadReminder's notifyDataSetChanged redraws the rows once the reminder
        // is set.
        mAdapter = new ReminderAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        loadReminder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If it's a new reminder, add the "Save" button
        if (isNew) {
            // Existing reminders get no Save item because onKeyDown saves them on Back instead.
            MenuItem mi = menu.add(Menu.NONE,
                    MENU_POS_SAVE,
                    Menu.NONE,
                    R.string.save)
                    .setIcon(R.drawable.ic_check);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POS_SAVE:
                // saveAndExit finishes the activity only if validation passes; otherwise the
                // screen stays open with an error toast.
                saveAndExit();
                break;

            case android.R.id.home:
                // Leaves without saving, for new and existing reminders alike.
                goHome(BaseActivity.HomeType.MainMenu);
                break;
        }
        return true;
    }

    /**
     * Load the existing reminder from the intent extras
     */
    private void loadReminder() {

        // Get the reminder data from the intent extras
        Bundle extras = getIntent().getExtras();
        // Stays null when there are no extras or no reminder key, which leads to a fresh empty
        // reminder below.
        String reminderJson = null;
        if (extras != null) {
            reminderJson = extras.getString(REMINDER_EXTRA_KEY);
    }

        // Load the reminder member with the object from the data
        if (reminderJson == null) {
            // With no reminder passed in, the reminder is new whatever the action is.
            isNew = true;
            reminder = new Reminder();
        } else {
            String action = getIntent().getAction();
            // A passed-in reminder counts as new only for ACTION_ADD.
            isNew = action.equals(ACTION_ADD);
            // The reminder is rebuilt from JSON, so edits here change only this copy until
            // saveAndExit hands it on.
            reminder = Reminder.fromJsonString(reminderJson);
        }

        mAdapter.notifyDataSetChanged();
    }

    // //////////
    //    Start activities for data entry from reminder data entry screens
    // //////////

    private void changeRepeat() {

        // The four repeat fields go out under ReminderRepeatEditActivity's keys and come back
        // under the same keys in the REPEAT_REQUEST branch of onActivityResult. There the repeat
        // type and once date are read with Bundle.get and cast, so the editor must return those
        // types.
        Intent i = new Intent(ReminderEditActivity.this, ReminderRepeatEditActivity.class);
        i.putExtra(ReminderRepeatEditActivity.DAY_OF_MONTH_EXTRA_KEY, reminder.getDayOfMonth());
        i.putExtra(ReminderRepeatEditActivity.REPEAT_TYPE_EXTRA_KEY, reminder.getRepeatType());
        i.putExtra(ReminderRepeatEditActivity.DAYS_EXTRA_KEY, reminder.getDays());
        i.putExtra(ReminderRepeatEditActivity.ONCE_DATE_EXTRA_KEY, reminder.getOnceDate());
        startActivityForResult(i, REPEAT_REQUEST);
    }

    private void changeMedications() {

        Intent i = new Intent(ReminderEditActivity.this, ReminderMedicationListActivity.class);
        // The medication list is copied into an array and serialized with Gson as a JSON array.
        // The edited list comes back as a JSON string under the same key and is parsed by
        // arrayFromJson.
        i.putExtra(
                ReminderMedicationListActivity.MEDICATIONS_EXTRA_KEY,
                ReminderMedicationCollection.toJson(reminder.getMedications().toArray(
                        new ReminderMedicationCollection[reminder.getMedications().size()])));
        startActivityForResult(i, MEDICATION_REQUEST);
    }

    private void changeTimes() {
        Intent i = new Intent(ReminderEditActivity.this, TimeListActivity.class);
        // The edited list comes back under TIMES_EXTRA and replaces the reminder's times in
        // onActivityResult.
        i.putExtra(TimeListActivity.TIMES_EXTRA, reminder.getTimes());
        startActivityForResult(i, TIME_REQUEST);

    }

    // //////////////////////////////////////////////////////
    //       Data validation and saving 
    // //////////////////////////////////////////////////////

    private void saveAndExit() {

        if (validate()) {

            RxLocalApp app = (RxLocalApp) getApplication();
            ReminderManager rm = app.getReminderManager();

            String action = getIntent().getAction();
            // ACTION_ADD starts the alarm through ReminderManager.Add. ACTION_EDIT goes to Update,
            // which finds the stored reminder with indexOf, restarts its alarm and replaces it,
            // and changes nothing if none matches. Both paths then write the whole list to
            // preferences.
            if (action.equals(ACTION_ADD)) {
                rm.Add(reminder);
                rm.saveReminders();
            }
            else if (action.equals(ACTION_EDIT)) {
                rm.Update(reminder);
                rm.saveReminders();
            }
            else {
                // For any other action nothing is stored here; the reminder goes back to the
                // caller as JSON under REMINDER_EXTRA_KEY with RESULT_OK.
                Intent i = new Intent(this, ReminderListActivity.class);
                i.putExtra(REMINDER_EXTRA_KEY, reminder.toJsonString());
                setResult(RESULT_OK, i);
            }
            // Reached only after validation passes, so a failed save keeps the user on this screen
            // even when it was triggered by Back.
            finish();
        }

    }

    private boolean validate() {

        boolean isDataValid = true;

        // If reminder.validate() passes, the data counts as valid. If it fails, only the times are
        // checked: an empty mTimes shows the error and gives false, while one or more times still
        // gives true.
        if (!reminder.validate()) {

            boolean hasTimes;
            hasTimes = (reminder.mTimes.size() > 0);
            isDataValid &= hasTimes;
            if (!hasTimes) {
                toastError(R.string.no_times_specified, Toast.LENGTH_LONG, Gravity.BOTTOM);
            }
        }

        return isDataValid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with no data, no extras, or a code other than RESULT_OK leave the reminder
        // unchanged and the rows as they were.
        if (data != null) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                if (resultCode == RESULT_OK) {
                    // Request codes 0, 1 and 3 tell which editor answered, so each must stay
                    // distinct from the others.
                    switch (requestCode) {
                        case MEDICATION_REQUEST:
                            String medsJson = extras.getString(ReminderMedicationListActivity.MEDICATIONS_EXTRA_KEY);
                            ReminderMedicationCollection[] meds = ReminderMedicationCollection.arrayFromJson(medsJson);
                            // The fixed-size list from Arrays.asList is copied into a new
                            // ArrayList, so the reminder gets a resizable list.
                            reminder.setMedications(new ArrayList<ReminderMedicationCollection>(Arrays.asList(meds)));
                            break;

                        case REPEAT_REQUEST:
                            int[] days = extras.getIntArray(ReminderRepeatEditActivity.DAYS_EXTRA_KEY);
                            reminder.setDays(days);

                            // getInt gives 0 if the editor did not return this key.
                            int dayOfMonth = extras.getInt(ReminderRepeatEditActivity.DAY_OF_MONTH_EXTRA_KEY);
                            reminder.setDayOfMonth(dayOfMonth);

                            RepeatType repeatType = (RepeatType) extras.get(ReminderRepeatEditActivity.REPEAT_TYPE_EXTRA_KEY);
                            reminder.setRepeatType(repeatType);

                            Date onceDate = (Date) extras.get(ReminderRepeatEditActivity.ONCE_DATE_EXTRA_KEY);
                            reminder.setOnceDate(onceDate);
                            break;

                        case TIME_REQUEST:
                            // The cast is unchecked. TimeListActivity must return an ArrayList of
                            // Date under TIMES_EXTRA.
                            ArrayList<Date> times = (ArrayList<Date>) extras.get(TimeListActivity.TIMES_EXTRA);
                            reminder.setTimes(times);
                            break;
                    }
                    // Rows read the reminder when drawn, so this redraw shows the new values.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Positions match the adapter's fixed rows: 0 medications, 1 repeat, 2 times.
        switch (position) {
            case 0:
                changeMedications();
                break;

            case 1:
                changeRepeat();
                break;

            case 2:
                changeTimes();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        
        // Only the first event of a held Back key is handled, so one press saves once. New
        // reminders fall through to the default handling, which closes the screen without saving.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && !isNew) {

            // Called when the user presses the back button.
            // If the activity was called for editing an existing reminder,
            // we convert the back button into a SAVE
            // Otherwise, you lose your data
            saveAndExit();

            res = true;

        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    /**
     * A fixed three-row adapter with no backing items. getItem and getItemId return placeholders,
     * and getView builds each row's text from the current reminder.
     */
    private class ReminderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {

            TwoLineListItem rowView;

            // If we don't have a built view, inflate a new one
            if (convertView == null) {

                // create a new view of my layout and inflate it in the row
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Recycled rows are cast back to TwoLineListItem, so this layout's root must be
                // one.
                rowView = (TwoLineListItem) inflater.inflate(R.layout.simple_list_item_2, null);
            }
            else {
                rowView = (TwoLineListItem) convertView;
            }

            switch (position) {

                case 0:
                    rowView.getText1().setText(R.string.medications);
                    rowView.getText2().setText(reminder.getMedicationsDescription(ReminderEditActivity.this));
                    break;

                case 1:
                    rowView.getText1().setText(R.string.repeat);
                    rowView.getText2().setText(reminder.getRepeatDescription(ReminderEditActivity.this));
                    break;

                case 2:
                    rowView.getText1().setText(R.string.times);
                    // Times are joined with "; " here, while the reminder list screen uses ", ".
                    rowView.getText2().setText(reminder.getTimesDescription(ReminderEditActivity.this, "; "));
                    break;
            }

            return rowView;
        }
    }

}
