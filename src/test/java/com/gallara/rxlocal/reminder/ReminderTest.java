/*
 * Exercises medication reminders end to end under Robolectric: the list and edit screens, alarm
 * scheduling, notifications and rescheduling after a boot. Reminders are stored as a JSON array of
 * reminder strings under the "reminders" key of the default shared preferences, written by save
 * and read back by savedJson and savedReminder. Scheduled alarms are read from the alarm manager's
 * shadow, fired there, and compared to the minute against expected times. Sub-screens opened from
 * the edit screen are started by hand from the intent it requested and returned with Back, and
 * their result is then delivered to the editor.
 */
package com.gallara.rxlocal.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.rxlocal.AppTestBase;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocalmobile.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds on AppTestBase for logIn, start, next, menu and await.
 */
public class ReminderTest extends AppTestBase {
    /**
     * Left unclosed so each test can end the array with "]" or append another patient first.
     */
    private static final String JOHN = "[{'PatientName':'John Doe','Medications':[{'DrugName':'Lisinopril',"
            + "'Directions':'Take 1 daily.','RxID':'1','NDC':'1'}]}";
    private final RxLocalApp app = (RxLocalApp) RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application the reminders use, so its shadow sees every alarm they set
     * or cancel.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void reminderListShowsSavedRemindersOpensAndDeletesThem() throws Exception {
        // A daily reminder at 8:00 with one patient and one medication, saved and scheduled before
        // the list opens.
        Reminder saved = reminder(RepeatType.DAILY, JOHN + "]", 8, 0);
        save(saved);
        saved.start(app);
        ReminderListActivity list = openList();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(1, rows.getCount());
        assertEquals("John: Lisinopril", text(row, R.id.txtName));
        assertEquals("Daily", text(row, R.id.txtDays));

        // An existing reminder has no Save: Back saves it, with its alarms set anew.
        tapRow(rows, 0);
        ReminderEditActivity edit = (ReminderEditActivity) next(list);
        // No options menu items, unlike a new reminder, which has one.
        assertEquals(0, menuSize(edit));
        // a rotation closes the picker, whose time would go to the screen that is gone
        tapRow((ListView) edit.findViewById(android.R.id.list), 2);
        // Peeked, not taken, so the request stays queued for returnTo to answer later.
        Intent timesIntent = shadowOf(edit).peekNextStartedActivityForResult().intent;
        // A separate copy of the time list is built through its controller so it can be recreated
        // the way a rotation would.
        ActivityController<TimeListActivity> rotated = Robolectric.buildActivity(TimeListActivity.class, timesIntent).setup();
        tapRow((ListView) rotated.get().findViewById(android.R.id.list), 0);
        idle();
        rotated.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The real edit happens on a fresh copy of the time list, since the rotated one is not the
        // screen the editor is waiting on.
        TimeListActivity times = (TimeListActivity) start(timesIntent);
        tapRow((ListView) times.findViewById(android.R.id.list), 0);
        pickTime(17, 5);
        returnTo(edit, times);
        back(edit);
        // The saved reminder holds the new 17:05 time, and the single alarm was rescheduled to
        // that hour too.
        assertEquals(17, savedReminder().getTimes().get(0).getHours());
        assertEquals(17, new Date(onlyAlarm().triggerAtTime).getHours());

        menu(list, 1);
        // Menu entry 1 of the list starts the editor with the add action.
        assertEquals(ReminderEditActivity.ACTION_ADD, shadowOf(list).getNextStartedActivity().getAction());

        // Context item 2 on row 0 deletes the reminder: its alarm is cancelled, the saved array is
        // emptied, and the empty view shows.
        list.onContextItemSelected(contextItem(2, row));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("[]", savedJson());
        assertEquals(View.VISIBLE, rows.getEmptyView().getVisibility());
    }

    @Test
    public void aNewReminderEditedThroughItsThreeRowsIsSavedAndScheduled() throws Exception {
        ReminderListActivity list = openList();
        menu(list, 1);
        ReminderEditActivity dropped = (ReminderEditActivity) next(list);
        back(dropped);
        assertTrue(dropped.isFinishing());
        // Nothing was ever saved in this test, so a null preference proves Back dropped the new
        // reminder.
        assertNull("Back drops a new reminder", savedJson());
        menu(list, 1);
        ReminderEditActivity edit = (ReminderEditActivity) next(list);
        // A new reminder's editor has one menu item, the Save reached through MENU_POS_SAVE.
        assertEquals(1, menuSize(edit));

        ReminderMedicationListActivity meds = (ReminderMedicationListActivity) openRow(edit, 0);
        ExpandableListView groups = (ExpandableListView) meds.findViewById(android.R.id.list);
        // Medications load asynchronously, so the test waits until both patients appear as groups.
        await(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 2);
        // The second medication of the first patient and the first of the second, which yields the
        // two-line description checked after saving.
        tick(groups, 0, 1);
        tick(groups, 1, 0);
        returnTo(edit, meds);

        ReminderRepeatEditActivity repeat = (ReminderRepeatEditActivity) openRow(edit, 1);
        click(repeat, R.id.rdoWeekly);
        back(repeat);
        // Back on weekly with no day ticked keeps the screen open and marks the weekly button.
        assertFalse("weekly without days is refused", repeat.isFinishing());
        assertEquals(app.getString(R.string.no_days_selected), ((TextView) repeat.findViewById(R.id.rdoWeekly)).getError());
        click(repeat, R.id.wednesday);
        returnTo(edit, repeat);

        TimeListActivity times = (TimeListActivity) openRow(edit, 2);
        // Row 0 is changed to 7:15, menu entry 0 adds a second time set to 20:45, and context item
        // 1 on position 0 then removes the first, so only 20:45 remains.
        tapRow((ListView) times.findViewById(android.R.id.list), 0);
        pickTime(7, 15);
        menu(times, 0);
        pickTime(20, 45);
        // A null row works because only the position 0 in the menu info is used.
        times.onContextItemSelected(contextItem(1, null));
        returnTo(edit, times);

        menu(edit, ReminderEditActivity.MENU_POS_SAVE);
        assertTrue(edit.isFinishing());
        assertEquals("John: Atorvastatin 20 mg tablet\nJane: Levothyroxine 50 mcg tablet",
                savedReminder().getMedicationsDescription(app));
        ScheduledAlarm alarm = onlyAlarm();
        // One weekday and one time give exactly one alarm, on the next Wednesday at 20:45,
        // repeating every seven days.
        assertEquals("Wed 20:45", new SimpleDateFormat("EEE HH:mm", Locale.US).format(new Date(alarm.triggerAtTime)));
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAlarmPostsANotificationThatOpensEachPatientsMedications() throws Exception {
        Reminder reminder = reminder(RepeatType.DAILY, JOHN + ",{'PatientName':'Jane Doe','Medications':[]}]", 8, 0);
        save(reminder);
        reminder.start(app);
        logIn();
        // Fires the alarm the reminder set, which should post one notification.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        idle();

        IncomingReminderActivity incoming = (IncomingReminderActivity) openNotification();
        ViewPager pager = (ViewPager) incoming.findViewById(R.id.viewpager);
        // One page per patient, including the patient with no medications.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("JANE", pager.getAdapter().getPageTitle(1));
        ListFragment page = (ListFragment) incoming.getSupportFragmentManager().getFragments().get(0);
        // Row 0 of the first page shows the drug name and the directions prefixed by a heading
        // line.
        View row = page.getListAdapter().getView(0, null, page.getListView());
        assertEquals("Lisinopril", text(row, R.id.text1));
        assertEquals("Directions:\nTake 1 daily.", text(row, R.id.text2));
        awaitPills(row, page.getListView());

        Reminder empty = reminder(RepeatType.DAILY, "[]", 9, 0);
        app.getReminderManager().Add(empty);
        // Calls the receiver directly with the new reminder's id, without an alarm; it was added
        // through the manager so the receiver can find it.
        new ReminderReceiver().onReceive(app, new Intent().putExtra(Reminder.REMINDER_ID_INTENT_EXTRA, empty.getId().toString()));
        // Still exactly one notification is posted, and opening it shows the empty view for a
        // reminder with no medications.
        View none = openNotification().findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(app.getString(R.string.no_medications_specified), text(none, R.id.emptyTitle));
    }

    @Test
    public void afterARebootTheSavedRemindersAreScheduledAgain() {
        Reminder weekly = reminder(RepeatType.WEEKLY, "[]", 8, 0);
        weekly.setDays(new int[] {1, 5});
        // Two reminders are saved: a daily one and a weekly one on two days.
        save(reminder(RepeatType.DAILY, "[]", 9, 0), weekly);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The daily reminder needs one alarm and the weekly one needs one per day, so 1 + 2 = 3
        // alarms.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void eachRepeatTypeSchedulesItsNextTimes() {
        // Ten days ahead, so the one-time date is surely in the future; interval 0 means the alarm
        // does not repeat.
        Calendar day = midnight(10);
        Reminder once = reminder(RepeatType.ONCE, "[]", 8, 30);
        once.setOnceDate(day.getTime());
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 30);
        assertAlarms(once, 0, day);

        // A time of day already past, today or days ago, comes tomorrow; so does each weekday's, 1 to 7 days ahead.
        assertAlarms(reminder(RepeatType.DAILY, "[]", 0, 0), AlarmManager.INTERVAL_DAY, midnight(1));
        Reminder daysOld = reminder(RepeatType.DAILY, "[]", 0, 0);
        // The stored time is moved three days back, and the next alarm is still tomorrow at
        // midnight, not in the past.
        daysOld.mTimes.get(0).setDate(daysOld.mTimes.get(0).getDate() - 3);
        assertAlarms(daysOld, AlarmManager.INTERVAL_DAY, midnight(1));
        Reminder weekly = reminder(RepeatType.WEEKLY, "[]", 0, 0);
        // Calendar numbers weekdays 1 to 7 starting with Sunday.
        int today = midnight(0).get(Calendar.DAY_OF_WEEK);
        // For DAY_OF_WEEK 4 this gives days {3, 4}; today % 7 turns 7 into 0. The expected alarms,
        // today's weekday a week ahead and tomorrow's in one day, show the first day is today
        // under the reminder's numbering.
        weekly.setDays(new int[] {today - 1, today % 7});
        assertAlarms(weekly, AlarmManager.INTERVAL_DAY * 7, midnight(1), midnight(7));

        // On its own day a monthly reminder is set for next month; when it fires it is set again.
        Reminder monthly = reminder(RepeatType.MONTHLY, "[]", 0, 0);
        Calendar month = midnight(0);
        // Today's day of the month has already started, so the expected alarm is the same day next
        // month.
        monthly.setDayOfMonth(month.get(Calendar.DATE));
        month.add(Calendar.MONTH, 1);
        // Added to the manager's list so that firing the alarm finds the reminder and schedules it
        // again.
        app.getReminderManager().getAll().add(monthly);
        assertAlarms(monthly, 0, month);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        // A null reminder skips restarting, so this checks the alarm set by the firing itself:
        // still one, for next month.
        assertAlarms(null, 0, month);
        // the alarm of a reminder since dropped from the list shows nothing
        app.getReminderManager().getAll().clear();
        // With the list cleared, this firing must not post anything new.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        idle();
        // The one notification is the one from the monthly reminder's firing above.
        assertEquals(1, notifications().size());
    }

    /** Starts the reminder, if given, alone; then checks the alarms, sorted by time, to the minute. */
    private void assertAlarms(Reminder reminder, long interval, Calendar... expected) {
        idle();
        if (reminder != null) {
            // Cancels every alarm first so the reminder's own alarms are the only ones left.
            shadowOf(alarms).getScheduledAlarms().forEach(a -> alarms.cancel(a.operation));
            reminder.start(app);
        }
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(expected.length, set.size());
        for (int i = 0; i < expected.length; i++) {
            // Dividing by 60000 compares whole minutes, since the expected calendars keep the
            // current milliseconds.
            assertEquals(expected[i].getTimeInMillis() / 60000, set.get(i).triggerAtTime / 60000);
            // Interval 0 stands for a one-time alarm; repeating ones carry their period.
            assertEquals(interval, set.get(i).interval);
        }
    }

    private ScheduledAlarm onlyAlarm() {
        // Fails unless exactly one alarm is set, so stray alarms are caught too.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        return shadowOf(alarms).getScheduledAlarms().get(0);
    }

    private static Calendar midnight(int daysAhead) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so a day number past the month's end rolls into the next
        // month; milliseconds are left as they were.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + daysAhead, 0, 0, 0);
        return c;
    }

    private int menuSize(Activity activity) {
        RoboMenu menu = new RoboMenu(app);
        // The menu is filled through the activity's own callback, so its size reflects what the
        // screen would show.
        activity.onCreateOptionsMenu(menu);
        return menu.size();
    }

    private static Reminder reminder(RepeatType type, String medsJson, int hour, int minute) {
        Reminder r = new Reminder();
        // Fields are set directly, and the first preset time is changed rather than a new one
        // added.
        r.mRepeatType = type;
        r.mPatientMedications.addAll(Arrays.asList(ReminderMedicationCollection.arrayFromJson(medsJson)));
        // Assumes a new reminder starts with exactly one time, which the tests read as get(0).
        r.mTimes.get(0).setHours(hour);
        r.mTimes.get(0).setMinutes(minute);
        return r;
    }

    private void save(Reminder... reminders) {
        JSONArray array = new JSONArray();
        for (Reminder r : reminders) {
            array.put(r.toJsonString());
        }
        // Each element is a reminder's own JSON string, not a nested object; commit writes at
        // once, before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reminders", array.toString()).commit();
    }

    private Reminder savedReminder() throws Exception {
        // Reads the first saved reminder; fails if nothing is saved.
        return Reminder.fromJsonString(new JSONArray(savedJson()).getString(0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String savedJson() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("reminders", null);
    }

    private ReminderListActivity openList() throws Exception {
        Activity mainMenu = logIn();
        // The first child of the content view holds the tiles; tile 1 is the one that opens the
        // reminder list.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) mainMenu.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(tiles.getChildAt(1).performClick());
        return (ReminderListActivity) next(mainMenu);
    }

    private Activity openNotification() throws Exception {
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        // The notification's pending intent is not sent; the intent it wraps is started directly.
        return start(shadowOf(posted.get(0).contentIntent).getSavedIntent());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Activity openRow(ReminderEditActivity edit, int position) throws Exception {
        tapRow((ListView) edit.findViewById(android.R.id.list), position);
        // Peeks the request so returnTo can take it when the child answers.
        return start(shadowOf(edit).peekNextStartedActivityForResult().intent);
    }

    /** Presses Back on a row's screen and hands its result to the editor, as Android would. */
    private static void returnTo(Activity edit, Activity child) {
        back(child);
        assertTrue(child.isFinishing());
        // Taking the request here consumes it, so each open row is answered exactly once.
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void back(Activity activity) {
        // Both the down and up events are sent because Back is handled on the key release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void tapRow(ListView rows, int position) {
        // performItemClick returns true only when a click listener handled the tap, which the
        // assertion requires.
        assertTrue(rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0));
    }

    private static void tick(ExpandableListView groups, int group, int child) {
        // Converts the group and child into the flat list position that performItemClick expects.
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        assertTrue(groups.performItemClick(groups.getExpandableListAdapter().getChildView(group, child, false, null, groups), flat, 0));
    }

    private static void pickTime(int hour, int minute) {
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Idled first so the dialog opened by the last tap is the latest one.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RoboMenuItem contextItem(int id, View row) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 0 and id 0 always, so the item acts on the first row.
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
