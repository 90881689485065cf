/*
 * Shows the reminders held by the app's ReminderManager and opens ReminderEditActivity to add or
 * edit them. The adapter is built over the manager's list, and getView reads each row from
 * reminderManager.getAll() by position. The shown order and the positions used by clicks and the
 * context menu therefore all index that same list. The edit screen stores additions and edits
 * itself, so on return this screen only redraws. Deletion happens here and is saved at once.
 */
package com.gallara.rxlocal.reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocalmobile.R;

/**
 * 
 * Provides a list of reminders. 
 * May display an empty list if not reminders are available,
 * with a menu item option to add a new one.
 * Selecting a row will edit reminder parameters like drug and schedule.
 *
 */
public class ReminderListActivity extends BaseSecureActivity implements AdapterView.OnItemClickListener {

    /**
     * Request codes for the edit screen; onActivityResult does not look at them and redraws for
     * either.
     */
    private final static int REQUEST_ADD = 1;
    private final static int REQUEST_EDIT = 2;

    // Context-menu item IDs
    private final int MENU_ITEM_ADD = Menu.FIRST;
    /**
     * With Menu.FIRST at 1, the add, delete and edit context items are 1, 2 and 3.
     * onContextItemSelected treats any item other than delete and edit as add.
     */
    private final int MENU_ITEM_DELETE = Menu.FIRST + 1;
    private final int MENU_ITEM_EDIT = Menu.FIRST + 2;

    // Menu button IDs
    private static final int MENU_POS_ADD = 1;

    // The list adapter
    ArrayAdapter<Reminder> adapter;

    // The list view instance
    ListView listView;

    /**
     * The application's shared manager. Its list is the adapter's data and the target of every
     * position lookup.
     */
    ReminderManager reminderManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_list);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(android.R.id.empty));

        // Set up a simple context menu
        registerForContextMenu(listView);

        showHomeAsUp();

        RxLocalApp app = (RxLocalApp) getApplication();
        // Must be fetched before loadListAdapter, which builds the adapter over this manager's
        // list.
        reminderManager = app.getReminderManager();

        loadListAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(Menu.NONE,
                MENU_POS_ADD,
                Menu.NONE,
                R.string.add)
                .setIcon(R.drawable.ic_content_new);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POS_ADD:
                addAlarm();
                break;

            case android.R.id.home:
                goHome(BaseActivity.HomeType.MainMenu);
                break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu info's position indexes the manager's list, and the header shows that
            // reminder's medications.
            Reminder reminder = reminderManager.getAll().get(info.position);
            menu.setHeaderTitle(reminder.getMedicationsDescription(getApplicationContext()));

            // The order values 0, 1 and 2 list add, delete and edit in that order.
            menu.add(Menu.NONE, MENU_ITEM_ADD, Menu.NONE, R.string.add);
            menu.add(Menu.NONE, MENU_ITEM_DELETE, 1, R.string.delete);
            menu.add(Menu.NONE, MENU_ITEM_EDIT, 2, R.string.edit);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Same row position as in onCreateContextMenu, used to find the reminder to delete or
        // edit.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
               deleteReminder(info.position);
               break;

            case MENU_ITEM_EDIT:
                editReminder(info.position);
                break;

            default:
                addAlarm();
                break;
        }

        return true;
    }

    /**
     * Edit the reminder that was selected
     * 
     * @param itemPos
     */
    private void editReminder(int itemPos) {
        Reminder selectedReminder = reminderManager.getAll().get(itemPos);
        Intent i = new Intent(this, ReminderEditActivity.class);
        // Passed as JSON with ACTION_EDIT, so the edit screen saves through
        // ReminderManager.Update, which matches the copy against the list with indexOf.
        i.putExtra(ReminderEditActivity.REMINDER_EXTRA_KEY, selectedReminder.toJsonString());
        i.setAction(ReminderEditActivity.ACTION_EDIT);
        startActivityForResult(i, REQUEST_EDIT);
    }

    /**
     * Delete the reminder that was selected
     * 
     * @param itemPos
     */
    private void deleteReminder(int itemPos) {
        // Delete cancels the alarm and removes the reminder. The list is then written to
        // preferences and the rows redrawn.
        reminderManager.Delete(reminderManager.getAll().get(itemPos));
        reminderManager.saveReminders();
        adapter.notifyDataSetChanged();
    }

    /**
     * Start activity to create a new reminder
     */
    public void addAlarm() {
        Intent i = new Intent(this, ReminderEditActivity.class);
        // ACTION_ADD with no reminder extra makes the edit screen start from an empty reminder and
        // store it through ReminderManager.Add.
        i.setAction(ReminderEditActivity.ACTION_ADD);
        startActivityForResult(i, REQUEST_ADD);
    }

    /**********************************************************
     * Initialize the list adapter to show items for the list
     **********************************************************/
    private void loadListAdapter() {

        int layout = R.layout.list_reminder_row;
        // The adapter wraps the manager's list, so its count follows that list when
        // notifyDataSetChanged runs.
        adapter = new ArrayAdapter<Reminder>(this, layout, reminderManager
                .getAll()) {

            /**
             * Create view instance for each row
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // create a new view of my layout and inflate it in the row
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView;

                // If we don't have a built view, inflate a new one
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.list_reminder_row, parent, false);
                }
                else {
                    rowView = convertView;
                }

                // Taken from the manager by position rather than through getItem.
                final Reminder reminder = reminderManager.getAll().get(position);

                // Set text1
                TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
                TextView txtDays = (TextView) rowView.findViewById(R.id.txtDays);
                TextView txtTimes = (TextView) rowView.findViewById(R.id.txtTimes);

                txtName.setText(reminder.getMedicationsDescription(getApplicationContext()));
                txtDays.setText(reminder.getRepeatDescription(getApplicationContext()));
                // Times are joined with ", " to fit the row.
                txtTimes.setText(reminder.getTimesDescription(getApplicationContext(), ", "));

                return rowView;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, including a cancelled one. The edit screen has already saved any
        // change, so only a redraw is needed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked row's view id is compared with MENU_ITEM_ADD (1). Any other id opens the
        // reminder at that position for editing.
        switch (view.getId()) {
            case MENU_ITEM_ADD:
                addAlarm();
                break;

            default:
                editReminder(position);
                break;
        }
    }
}
