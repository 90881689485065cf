package com.gallara.rxlocal.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton class that maintains the list of reminders.
 */
public class ReminderManager {

    // An ArrayList object to hold the reminder data
    ArrayList<Reminder> reminders;

    // Reference to application context for readability
    Context context;

    // Preferences object to read/write reminders to SharedPreferences
    SharedPreferences prefs;

    // Key for the reminder data field in SharedPrefs
    private static String REMINDER_PREF_KEY = "reminders";

    // Static instance of the singleton object
    private static ReminderManager instance;

    /**
     * Private constructor
     */
    private ReminderManager(Context context) {
        // Only the first caller's context is kept. Every later getInstance call returns this
        // instance and its context.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadReminders();
    }

    /**
     * Get the singleton object instance
     */
    public static ReminderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReminderManager(context);
        }
        return instance;
    }

    /**
     * Clears all reminders
     */
    public void clearAll() {
        // Their alarms go too, or they would fire for reminders that no longer exist.
        for (Reminder r : reminders) {
            r.cancel(context);
        }
        // Replaces the list object, so lists obtained earlier from getAll() keep the old entries.
        reminders = new ArrayList<Reminder>();
        saveReminders();
    }

    /**
     * Load the reminders from shared preferences.
     */
    private void loadReminders() {

        // The default "" is not a valid JSON array and throws, which yields an empty list. A bad
        // entry anywhere in the array also discards every entry loaded before it.
        reminders = new ArrayList<Reminder>();

        // Load the reminder list from Shared Prefs
        String remindersJson = prefs.getString(REMINDER_PREF_KEY, "");

        try {
            // A JSONArray containing JSON-serialized reminder strings
            JSONArray reminderJsonArray = new JSONArray(remindersJson);

            for (int i = 0; i < reminderJsonArray.length(); i++) {

                // Each array item is a string representation of a reminder
                String reminderJson = reminderJsonArray.getString(i);

                // Deserialize the reminder and add it to the reminders list
                Reminder reminder = Reminder.fromJsonString(reminderJson);
                reminders.add(reminder);
            }
        }
        catch (JSONException e) {
            reminders = new ArrayList<Reminder>();
        }
    }

    /**
     * Save the reminders list to shared preferences.
     */
    public void saveReminders() {

        // toJson will render the JSON string with a JSON field of data which
        // holds an array of reminder strings. So we render each reminder into
        // a string, and add to the JSONArray
        JSONArray array = new JSONArray();
        // Each reminder is stored as a JSON string inside the array, matching getString in
        // loadReminders.
        for (Reminder r : reminders) {
            array.put(r.toJsonString());
        }

        // Write to our shared prefs
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REMINDER_PREF_KEY, array.toString());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Add a reminder and set the alarm.
     * 
     * @param reminder
     */
    public void Add(Reminder reminder) {

        // Set the actual alarm
        reminder.start(context);

        // Add to the list
        reminders.add(reminder);
    }

    /**
     * Delete a reminder and unset the alarm.
     * 
     * @param reminder
     */
    public void Delete(Reminder reminder) {

        // Cancel the reminder alarm
        reminder.cancel(context);

        // Remove the reminder from the list
        reminders.remove(reminder);

    }

    /**
     * Update a reminder, unset the alarm and reset it with the updated data.
     * 
     * @param reminder
     */public void Update(Reminder reminder) {

        // Matching uses Reminder.equals. If no entry matches, nothing is cancelled, started or
        // replaced.
        int position = reminders.indexOf(reminder);

        // If the reminder already exists in the list
        if (position >= 0) {

            // Retrieve the old version of the reminder
            Reminder oldReminder = reminders.get(position);

            // Cancel the old reminder alarm
            oldReminder.cancel(context);

            // Start the new reminder alarm
            reminder.start(context);

            // Replace the old item in the list with the new one
            reminders.set(position, reminder);

        }
    }

    /**
     * Returns the list of reminders.
     * 
     * @return ArrayList<Reminder>
     */
    public ArrayList<Reminder> getAll() {
        return reminders;
    }

    /**
     * When a reminder is raised within the next month's range, we reschedule it
     * so it repeats
     * 
     * @param context
     * @param reminder
     */
    public void scheduleNextMonth(Context context, Reminder reminder) {

        // Get the index of the reminder
        int i;
        int position = -1;
        for (i = 0; i < reminders.size(); i++) {
            if (reminders.get(i).equals(reminder)) {
                position = i;
            }
        }
        // A reminder no longer in the list has nothing to move
        if (position < 0) {
            return;
        }
        Reminder r = reminders.get(position);

        // Cancel it
        r.cancel(context);

        // Move each of the times one month forward
        Calendar c = Calendar.getInstance();
        // Calendar clamps to the month's length. For example, Jan 31 plus one month becomes Feb
        // 28, or Feb 29 in a leap year. Times are changed in place and not persisted here.
        for (i = 0; i < r.getTimes().size(); i++) {
            c.setTime(r.getTimes().get(i));
            c.add(Calendar.MONTH, 1);
            r.getTimes().set(i, c.getTime());
        }

        // Reschedule the alarm
        r.start(context);
    }

    /**
     * Reset the reminders on a reboot
     * 
     * @param context
     */
    public void rescheduleAllReminders(Context context) {

        // Reset each reminder listed in the data
        for (Reminder r : reminders) {
            // Cancelling before starting keeps each reminder to a single alarm.
            r.cancel(context);
            r.start(context);
        }
    }

    /**
     * 	Get reminder by ID
     * @param reminderId
     * @return
     */
    public Reminder getById(String reminderId) {
    	
    	// UUID.fromString throws IllegalArgumentException for a malformed id.
    	UUID id = UUID.fromString(reminderId);
    	
    	return getById(id);
    }

    /**
     * 	Get reminder by ID
     * @param id
     * @return
     */
    public Reminder getById(UUID id) {
    	
    	for(Reminder reminder : reminders) {
    		if(id.equals(reminder.getId())) {
    			return reminder;
    		}
    	}
    	
    	// Returns null when no reminder has this id.
    	return null;
    }
    
}
