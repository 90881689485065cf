/*
 * Drives the sign-in and account screens through the app's own UI: the login form, PIN creation,
 * the PIN prompt shown when a secure screen returns, the forgot username and password screens,
 * changing the password and PIN, and logging out. Each test reaches its screen with base class
 * helpers such as launch, logIn, type, menu and next. It then checks what is shown and what
 * RxLocalPrefs holds afterwards. Menu items are chosen by index, so reordering an options menu
 * changes which action a test triggers.
 */
package com.gallara.rxlocal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gallara.rxlocal.AppTestBase;
import com.gallara.rxlocal.MainMenuActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.reminder.Reminder;
import com.gallara.rxlocal.reminder.ReminderManager;
import com.gallara.rxlocalmobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * Reads through the shared RxLocalPrefs instance, so assertions see what the screens
     * themselves wrote.
     */
    private RxLocalPrefs prefs(Activity activity) {
        return RxLocalPrefs.getSharedPrefs(activity);
    }

    /**
     * Clicks the positive button of the newest dialog, then runs the main looper so work posted by
     * that click is done before the caller asserts.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logInSavesTheSessionAndTheNewPinOpensTheMainMenu() throws Exception {
        Activity mainMenu = logIn();

        assertTrue(mainMenu instanceof MainMenuActivity);
        RxLocalPrefs prefs = prefs(mainMenu);
        assertTrue(prefs.getIsLoggedIn());
        assertEquals(USERNAME, prefs.getLogonName());
        assertEquals("1001", prefs.getLocation().getNewTechLocationID());
        assertEquals("10001", prefs.getSecurityToken().getPersonId());
        assertTrue(prefs.isPinValid(PIN));

        // still logged in: the launcher goes straight on to the main menu
        Activity login = launch();
        // While a session exists, the login screen hands over by finishing itself and starting the
        // main menu.
        assertTrue(login.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFormChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        Activity login = launch();
        // Submitting the blank form marks both fields with the same empty-field error.
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.empty_field_error), errorOf(login, R.id.editUsername));
        assertEquals(login.getString(R.string.empty_field_error), errorOf(login, R.id.editPassword));

        type(login, R.id.editUsername, USERNAME);
        type(login, R.id.editPassword, "wrong");
        click(login, R.id.btnLogin);
        // The refusal arrives as a toast, no screen is started and the session flag stays off.
        await(() -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs(login).getIsLoggedIn());
    }

    @Test
    public void pinCreationNeedsTheRepeatToMatch() throws Exception {
        Activity login = launch();
        type(login, R.id.editUsername, USERNAME);
        type(login, R.id.editPassword, PASSWORD);
        click(login, R.id.btnLogin);
        // A correct login opens the PIN creation screen before the main menu.
        Activity pinCreate = awaitNext(login);

        // Only the repeat is filled first, so the empty PIN field gets the error. A different PIN
        // then moves the error to the repeat field. Menu item 0 is the submit action in both
        // steps.
        type(pinCreate, R.id.editPinRepeat, PIN);
        menu(pinCreate, 0);
        assertEquals(login.getString(R.string.empty_field_error), errorOf(pinCreate, R.id.editPin));
        type(pinCreate, R.id.editPin, "9999");
        menu(pinCreate, 0);
        assertEquals(login.getString(R.string.pin_match_error), errorOf(pinCreate, R.id.editPinRepeat));
        assertNull(shadowOf(pinCreate).getNextStartedActivity());
        assertFalse(prefs(pinCreate).getIsLoggedIn());
    }

    @Test
    public void aSecureScreenBackAfterFiveSecondsAsksForThePin() throws Exception {
        logIn();
        // A separately built controller gives the test pause and resume control over a main menu
        // of its own.
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity mainMenu = controller.get();

        // change store skips the next PIN prompt; back at once, that skip is spent
        menu(mainMenu, 3);
        // Takes the change-store start off the queue, so the check after resume sees only what
        // resuming started.
        next(mainMenu);
        controller.pause().resume();
        assertNull("back at once: no PIN", shadowOf(mainMenu).getNextStartedActivity());

        // A pause just over five seconds of real time makes the return count as late, so resuming
        // opens the PIN prompt.
        controller.pause();
        Thread.sleep(5100);
        controller.resume();
        Activity pinLogin = next(mainMenu);
        assertTrue(pinLogin instanceof PinLoginActivity);

        // Typing the right PIN is enough: the prompt finishes itself and unlocks without a button
        // press.
        type(pinLogin, R.id.txtMaster, PIN);
        assertTrue(pinLogin.isFinishing());
        assertFalse(prefs(pinLogin).getIsLocked());
    }

    @Test
    public void aSecondWrongPinLogsOut() throws Exception {
        logIn();
        // The prompt is started directly, as if a secure screen had asked for it.
        Activity pinLogin = start(new Intent(RuntimeEnvironment.getApplication(), PinLoginActivity.class));

        // After the first wrong PIN a custom toast shows, the field is cleared for another try,
        // and the session is kept.
        type(pinLogin, R.id.txtMaster, "0000");
        assertTrue(ShadowToast.showedCustomToast(pinLogin.getString(R.string.pin_incorrect_error), R.id.text));
        assertEquals("", ((TextView) pinLogin.findViewById(R.id.txtMaster)).getText().toString());
        assertFalse(pinLogin.isFinishing());
        assertTrue(prefs(pinLogin).getIsLoggedIn());

        // A second wrong PIN ends the session: the logged-in flag goes off, the security token is
        // removed and the login screen is started.
        type(pinLogin, R.id.txtMaster, "0000");
        assertTrue(pinLogin.isFinishing());
        assertFalse(prefs(pinLogin).getIsLoggedIn());
        assertNull(prefs(pinLogin).getSecurityToken());
        assertTrue(next(pinLogin) instanceof LoginActivity);
    }

    @Test
    public void forgotUsernameSendsTheEmailAndReturnsToLogin() throws Exception {
        Activity login = launch();
        // Menu item 2 opens the forgot username screen, titled forgot_my. Item 3, in the next
        // test, opens the password variant with the same text field.
        menu(login, 2);
        Activity forgot = next(login);
        assertEquals(login.getString(R.string.forgot_my), forgot.getTitle().toString());

        menu(forgot, 0);
        assertEquals(login.getString(R.string.empty_field_error), errorOf(forgot, R.id.text));

        type(forgot, R.id.text, "androiduser@example.com");
        menu(forgot, 0);
        // The result of sending is confirmed in a dialog whose positive button leads back to
        // login.
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        clickPositive();
        assertTrue(next(forgot) instanceof LoginActivity);
    }

    @Test
    public void forgotPasswordForAnUnknownUsernameShowsTheRefusal() throws Exception {
        Activity login = launch();
        menu(login, 3);
        Activity forgot = next(login);
        type(forgot, R.id.text, "nobody");
        menu(forgot, 0);
        // An unknown username is answered with a toast and no confirmation dialog.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void changeInfoStoresTheNewTokenAndPin() throws Exception {
        Activity mainMenu = logIn();
        // The encrypted token is kept so the test can show that a successful change replaces it.
        String oldToken = prefs(mainMenu).getSecurityToken().getEncryptedToken();
        menu(mainMenu, 2);
        Activity changeInfo = next(mainMenu);

        type(changeInfo, R.id.editCurrentPassword, PASSWORD);
        type(changeInfo, R.id.editNewPassword, "secret");
        type(changeInfo, R.id.editNewPasswordRepeat, "secret");
        type(changeInfo, R.id.editNewPin, "5678");
        type(changeInfo, R.id.editNewPinRepeat, "5678");
        // Menu item 1 submits, and the screen finishing marks the change as accepted.
        menu(changeInfo, 1);
        await(changeInfo::isFinishing);

        assertNotEquals(oldToken, prefs(changeInfo).getSecurityToken().getEncryptedToken());
        assertTrue(prefs(changeInfo).isPinValid("5678"));
    }

    @Test
    public void changeInfoChecksItsFieldsAndRefusesAWrongPassword() throws Exception {
        Activity mainMenu = logIn();
        String oldToken = prefs(mainMenu).getSecurityToken().getEncryptedToken();
        menu(mainMenu, 2);
        Activity changeInfo = next(mainMenu);

        // The current password and both repeat fields are left empty, so a single submit gives one
        // empty-field error and two match errors.
        type(changeInfo, R.id.editNewPassword, "secret");
        type(changeInfo, R.id.editNewPin, "5678");
        menu(changeInfo, 1);
        assertEquals(changeInfo.getString(R.string.empty_field_error), errorOf(changeInfo, R.id.editCurrentPassword));
        assertEquals(changeInfo.getString(R.string.password_match_error), errorOf(changeInfo, R.id.editNewPasswordRepeat));
        assertEquals(changeInfo.getString(R.string.pin_match_error), errorOf(changeInfo, R.id.editNewPinRepeat));

        type(changeInfo, R.id.editCurrentPassword, "wrong");
        type(changeInfo, R.id.editNewPasswordRepeat, "secret");
        type(changeInfo, R.id.editNewPinRepeat, "5678");
        menu(changeInfo, 1);
        // The first, locally refused submit can leave validation_warning as the latest toast, so
        // the wait holds out for a different toast: the refusal of the wrong password.
        await(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(changeInfo.getString(R.string.validation_warning)));
        assertFalse(changeInfo.isFinishing());
        // A refused change leaves the stored token and the old PIN untouched.
        assertEquals(oldToken, prefs(changeInfo).getSecurityToken().getEncryptedToken());
        assertTrue(prefs(changeInfo).isPinValid(PIN));
    }

    @Test
    public void logOutClearsRemindersAndPreferences() throws Exception {
        Activity mainMenu = logIn();
        ReminderManager reminders = ReminderManager.getInstance(mainMenu.getApplicationContext());
        // Saving one reminder schedules one alarm, which the logout must cancel.
        reminders.Add(new Reminder());
        reminders.saveReminders();
        AlarmManager alarms = (AlarmManager) mainMenu.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Menu item 4 asks for confirmation before logging out.
        menu(mainMenu, 4);
        clickPositive();

        assertTrue(next(mainMenu) instanceof LoginActivity);
        // Logging out empties the reminder list, cancels its alarm, and clears the session and the
        // stored location.
        assertTrue(reminders.getAll().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs(mainMenu).getIsLoggedIn());
        assertNull(prefs(mainMenu).getLocation());
    }
}
