/*
 * Main menu screen. It shows a refill pickup alert when launched with pickup extras and opens the
 * contact, refill and reminder screens from button callbacks. The options menu offers change info,
 * change store and logout. Logout asks for confirmation, then clears reminders, the image cache
 * and stored preferences before opening LoginActivity.
 */
package com.gallara.rxlocal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.gallara.rxlocal.login.LoginActivity;
import com.gallara.rxlocal.patient.PatientListActivity;
import com.gallara.rxlocal.register.ChangeStoreActivity;
import com.gallara.rxlocal.reminder.ReminderListActivity;
import com.gallara.rxlocal.reminder.ReminderManager;
import com.gallara.rxlocal.settings.ChangeInfoActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.RxLocalLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainMenuActivity extends BaseSecureActivity {

    /**
     * Extra keys read in onCreate: a pickup time in epoch milliseconds, and whether the order is a
     * pickup.
     */
    public static final String INTENT_EXTRA_PICKUP_TIME = "PickupTime";
    public static final String INTENT_EXTRA_IS_PICKUP = "IsPickup";

    /**
     * Item ids used both when building the menu and as switch case labels.
     */
    private final int MENU_POS_LOGOUT=4;
    private final int MENU_POS_CHANGE_INFO=2;
    private final int MENU_POS_CHANGE_STORE=3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_menu);
        setTitle(R.string.template_app_name);


        // Missing extras give a time of 0 and isPickup true, so the alert needs an explicit
        // positive time. A sender that sets isPickup to false suppresses the alert even when a
        // time is given.
        long pickupTimeMillis = getIntent().getLongExtra(INTENT_EXTRA_PICKUP_TIME, 0);
        boolean isPickup = getIntent().getBooleanExtra(INTENT_EXTRA_IS_PICKUP, true);

        if (isPickup && pickupTimeMillis > 0) {
            Date pickupTime = new Date(pickupTimeMillis);
            showPickupTimeAlert(pickupTime);
        }
    }


    private void logout() {

        // The app and its ReminderManager are fetched before the dialog is built so that the Yes
        // handler can use them as final captures.
        final RxLocalApp app = (RxLocalApp) getApplication();
        final ReminderManager rm = app.getReminderManager();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.logout_question_title)
                .setMessage(R.string.logout_question_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reminders, cached images and shared prefs are all cleared before
                        // LoginActivity is started.
                        rm.clearAll();
                        app.getImageLoader().clearCache();
                        RxLocalPrefs.getSharedPrefs(getApplicationContext()).clear();
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    private void showPickupTimeAlert(Date pickup) {
        // Date and time are formatted separately with the default locale and time zone; "h:mm a"
        // gives, for example, "9:05 AM". The two parts are joined with a space to fill the single
        // %s in refill_ready_at.
        String pickupDate = new SimpleDateFormat("MM/dd/yyyy").format(pickup);
        String pickupTime = new SimpleDateFormat("h:mm a").format(pickup);
        String message = String.format(getString(R.string.refill_ready_at), String.format("%s %s", pickupDate,pickupTime));

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.refill_was_submitted))
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //nothing
                    }
                });
        alert.show();
    }

    private void changeInfo() {
        Intent intent = new Intent(this, ChangeInfoActivity.class);
        startActivity(intent);
    }

    private void changeStore() {
        Intent intent = new Intent(this, ChangeStoreActivity.class);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        //do nothing but don't call super. we don't want to GO BACK!
    }


    /**
     * These handlers take a View, which is the signature a layout's android:onClick attribute
     * needs. Each one logs the choice and then starts its screen.
     */
    public void onContactClick(View v) {
        Intent i = new Intent(this, ContactActivity.class);
        RxLocalLogger.log("Contact Us selected on main menu.");
        startActivity(i);
    }

    public void onRefillClick(View v) {
        Intent i = new Intent(this, PatientListActivity.class);
        RxLocalLogger.log("Refills selected on main menu.");
        startActivity(i);
    }

    public void onRemindersClick(View v) {
        RxLocalLogger.log("Reminders selected on main menu.");

        Intent i = new Intent(this, ReminderListActivity.class);
        startActivity(i);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi;
        // Change info is always present. SHOW_AS_ACTION_WITH_TEXT without ALWAYS or IF_ROOM keeps
        // these items in the overflow menu.
        mi = menu.add(Menu.NONE, MENU_POS_CHANGE_INFO, 0, R.string.change_info).setIcon(R.drawable.ic_info);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        RxLocalApp app = (RxLocalApp)getApplication();
        // Change store is hidden only for the Step1 presentation type; a resource value that names
        // no constant makes this lookup throw.
        if (app.getRegistrationPresentationType() != RegistrationPresentationType.Step1) {
            mi = menu.add(Menu.NONE, MENU_POS_CHANGE_STORE, 0, R.string.change_store).setIcon(R.drawable.ic_forward);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        mi = menu.add(Menu.NONE, MENU_POS_LOGOUT, 0, R.string.logout).setIcon(R.drawable.ic_key);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POS_LOGOUT:
                logout();
                break;

            case MENU_POS_CHANGE_INFO:
                changeInfo();
                break;


            case MENU_POS_CHANGE_STORE:
                changeStore();
                break;

        }
        // All selections are reported as handled, including unknown ids.
        return true;
    }

}
