/*
 * Drives account sign-up and store changing through the real screens under Robolectric, checking
 * both what the screens show and what ends up saved. Each path starts from a screen, types into
 * fields, picks entries in the state, city and store lists, and chooses options-menu entries by
 * index. Where a screen waits on a service call, the test polls until the next screen, error or
 * toast appears. Results of screens started for a result are handed back to their parent by hand,
 * innermost list first. One test swaps in an application whose presentation type and site come
 * from static fields set before each screen starts.
 */
package com.gallara.rxlocal.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gallara.rxlocal.AppTestBase;
import com.gallara.rxlocal.MainMenuActivity;
import com.gallara.rxlocal.RegistrationPresentationType;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.login.PinCreateActivity;
import com.gallara.rxlocalmobile.R;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PharmacyServer;

/**
 * Inherits the helpers used below (launch, logIn, start, menu, type, next, awaitNext, errorOf,
 * await, serveData) and the server and PIN values from AppTestBase.
 */
public class RegisterTest extends AppTestBase {

    /** Presentation type and site chosen by the test instead of the resources. */
    public static class TypedApp extends RxLocalApp {
        /**
         * Static because the application instance is created by Robolectric, not by the test, so
         * these fields are the only way to reach it. Their values also carry over to later tests
         * that use this application, so each such test sets both fields first.
         */
        static RegistrationPresentationType type;
        static Integer siteId;

        @Override
        public RegistrationPresentationType getRegistrationPresentationType() {
            return type;
        }

        @Override
        public Integer getSiteID() {
            return siteId;
        }
    }

    @Test
    public void signUpThroughThreeStepsSavesTheAccountAndOpensTheMainMenu() throws Exception {
        // West Side is the store whose location id, 1002, is checked once the account is saved.
        Step1Activity step1 = openStep1("Prairie Pharmacy - West Side");
        type(step1, R.id.editLastName, "Smith");
        type(step1, R.id.editRxNumber, "610001");
        // Months count from 0, so 10 is the eleventh month.
        pickDate(step1, 1962, 10, 23);
        menu(step1, 0);
        // awaitNext is used after steps that call the service, where the next screen appears only
        // when the reply arrives.
        Step2Activity step2 = (Step2Activity) awaitNext(step1);

        type(step2, R.id.editUsername, "marysmith");
        type(step2, R.id.editPassword, "secret");
        type(step2, R.id.editpasswordRepeat, "secret");
        menu(step2, 0);
        Step3Activity step3 = (Step3Activity) awaitNext(step2);

        type(step3, R.id.editEmail, "mary@prairie-mail.example.com");
        type(step3, R.id.editPhone, "5735550166");
        menu(step3, 0);
        PinCreateActivity pin = (PinCreateActivity) awaitNext(step3);
        // the number field formats what is typed; the service gets its digits
        Field accounts = PharmacyServer.class.getDeclaredField("accounts");
        // The accounts list is private to the server class, so reflection is the only way to read
        // what the registration sent.
        accounts.setAccessible(true);
        JsonArray saved = (JsonArray) accounts.get(server);
        // The newest account is the last element of the array, so this checks the one this sign-up
        // added.
        assertEquals("5735550166", saved.get(saved.size() - 1).getAsJsonObject().get("PhoneNumber").getAsString());
        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(pin);
        assertEquals("marysmith", prefs.getLogonName());
        // 1002 is the same id the West Side store carries in the result built for the change-store
        // test.
        assertEquals("1002", prefs.getLocation().getNewTechLocationID());
        // A non-null encrypted token shows that registration logged the new account in, before any
        // PIN exists.
        assertNotNull(prefs.getSecurityToken().getEncryptedToken());

        type(pin, R.id.editPin, PIN);
        type(pin, R.id.editPinRepeat, PIN);
        menu(pin, 0);
        // Plain next suffices here because saving the PIN starts the main menu without waiting on
        // the service.
        assertTrue(next(pin) instanceof MainMenuActivity);
    }

    @Test
    public void changeStoreToPeoriaSavesTheNewTokenAndStore() throws Exception {
        Activity mainMenu = logIn();
        // Kept so the end of the test can prove that changing store stored a new token, not the
        // old one.
        String oldToken = RxLocalPrefs.getSharedPrefs(mainMenu).getSecurityToken().getEncryptedToken();
        // Menu entry 3 of the main menu opens the change-store screen, entry 1 there opens the
        // state list, and entry 2 submits.
        menu(mainMenu, 3);
        ChangeStoreActivity change = (ChangeStoreActivity) next(mainMenu);

        menu(change, 1);
        Activity states = next(change);
        tap(states, "Illinois");
        Activity cities = next(states);
        tap(cities, "Peoria");
        Activity stores = next(cities);
        tap(stores, "Prairie Pharmacy - Peoria");
        // Results go back innermost first: the store list answers the city list, which answers the
        // state list, which answers the change-store screen, whose subtitle then shows the pick.
        handBack(cities, stores);
        handBack(states, cities);
        handBack(change, states);
        assertEquals("Prairie Pharmacy - Peoria", change.getSupportActionBar().getSubtitle());

        type(change, R.id.editLastName, "Doe");
        type(change, R.id.editRxNumber, "700301");
        pickDate(change, 1975, 2, 14);
        menu(change, 2);
        assertTrue(awaitNext(change) instanceof MainMenuActivity);
        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(change);
        assertEquals("1003", prefs.getLocation().getNewTechLocationID());
        // The store change must issue a new token, so an unchanged one fails here.
        assertNotEquals(oldToken, prefs.getSecurityToken().getEncryptedToken());
    }

    @Test
    @Config(application = TypedApp.class)
    public void presentationTypeSkipsListsAndSiteNarrowsThem() throws Exception {
        // Reset because a site id left by an earlier test would narrow the lists below.
        TypedApp.siteId = null;
        TypedApp.type = RegistrationPresentationType.City;
        // With type City and no pick action, the state list goes straight to the cities and
        // finishes itself, so the user never sees it.
        Activity states = picker(false);
        assertEquals(Arrays.asList("Peoria", "Springfield"), rows(awaitNext(states)));
        assertTrue(states.isFinishing());
        // In pick mode the state list stays open and passes the pick action on, so the eventual
        // result can travel back through it.
        Activity picking = picker(true);
        assertEquals(StateListActivity.ACTION_PICK_LOCATION, awaitNext(picking).getIntent().getAction());
        assertFalse(picking.isFinishing());

        TypedApp.type = RegistrationPresentationType.Location;
        assertEquals(Arrays.asList("Prairie Pharmacy - Peoria"), rows(awaitNext(picker(false))));

        TypedApp.type = RegistrationPresentationType.Step1;
        // With type Step1 the lists are skipped entirely and step 1 opens with location 1003
        // already chosen.
        assertEquals("1003", ((Step1Activity) awaitNext(picker(false))).registrationArg.locationId);
        // In pick mode with type Step1 there is no other store to offer, so the list shows a
        // toast, finishes, and starts nothing.
        Activity noOther = picker(true);
        assertEquals(noOther.getString(R.string.no_alternate_locations_available), toast(1));
        assertTrue(noOther.isFinishing());
        assertNull(shadowOf(noOther).getNextStartedActivity());

        TypedApp.type = RegistrationPresentationType.Default;
        // Site 2 narrows the states from two to just one.
        TypedApp.siteId = 2;
        assertEquals(Arrays.asList("Missouri"), rows(picker(false)));
    }

    @Test
    public void withNoStoresTheStateListStillShows() throws Exception {
        // Renames the first Stores array to Unused and puts an empty Stores array before it, so a
        // reply of "Stores": [a, b] becomes "Stores": [], "Unused": [a, b] and the data holds no
        // stores.
        serveData(data -> data.replaceFirst("\"Stores\": \\[", "\"Stores\": [], \"Unused\": ["));
        Activity states = picker(false);
        // rows() cannot be used because it waits for a non-empty list; the title changing to the
        // state prompt is the sign that the load finished.
        await(() -> states.getString(R.string.choose_your_state).equals(states.getTitle().toString()));
        assertEquals(0, ((ListView) states.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void step1ChecksItsFieldsAndTheServerRefusesAPatientWithAnAccount() throws Exception {
        Step1Activity step1 = openStep1("Prairie Pharmacy - Downtown");
        // 2147483648 is one more than Integer.MAX_VALUE, which the form reports as too long rather
        // than as invalid.
        type(step1, R.id.editRxNumber, "2147483648");
        menu(step1, 0);
        // All three fields are checked on one submit, so each shows its own error at once.
        assertEquals(step1.getString(R.string.empty_field_error), errorOf(step1, R.id.editLastName));
        assertEquals(step1.getString(R.string.rxnumber_too_long), errorOf(step1, R.id.editRxNumber));
        assertEquals(step1.getString(R.string.date_field_error), errorOf(step1, R.id.editDateOfBirth));

        type(step1, R.id.editLastName, "Doe");
        type(step1, R.id.editRxNumber, "600123");
        pickDate(step1, 1975, 2, 14);
        // Choosing a date clears the date error before any submit.
        assertNull(errorOf(step1, R.id.editDateOfBirth));
        menu(step1, 0);
        // The count is 1 because the field errors above use no toast; only the service's refusal
        // does.
        assertEquals("This patient already has an account. Please log in instead.", toast(1));
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void steps2And3CheckTheirFieldsAndShowTheServersRefusals() throws Exception {
        RegistrationParcel parcel = new RegistrationParcel();
        parcel.locationId = "1001";
        parcel.siteId = 1;
        parcel.lastName = "Doe";
        parcel.rxNumber = 600123;
        parcel.dateOfBirth = 163987200000L; // John Doe, 1975-03-14, who has an account already
        // The parcel stands in for what step 1 would pass on, so step 2 can be started directly.
        Activity step2 = start(new Intent(RuntimeEnvironment.getApplication(), Step2Activity.class)
                .putExtra(Step1Activity.REGISTRATION_ARG_KEY, parcel));
        // Spaces only count as empty, the same as a field left blank.
        type(step2, R.id.editPassword, "  ");
        menu(step2, 0);
        assertEquals(step2.getString(R.string.empty_field_error), errorOf(step2, R.id.editUsername));
        assertEquals(step2.getString(R.string.empty_field_error), errorOf(step2, R.id.editPassword));

        type(step2, R.id.editUsername, USERNAME);
        type(step2, R.id.editPassword, "secret");
        // The repeat differs only in case, so the comparison is case-sensitive and both fields are
        // marked.
        type(step2, R.id.editpasswordRepeat, "Secret");
        menu(step2, 0);
        assertEquals(step2.getString(R.string.password_match_error), errorOf(step2, R.id.editPassword));
        assertEquals(step2.getString(R.string.password_match_error), errorOf(step2, R.id.editpasswordRepeat));

        type(step2, R.id.editpasswordRepeat, "secret");
        menu(step2, 0);
        String taken = step2.getString(R.string.username_not_unique_error);
        // The uniqueness check waits on the service, so the error appears later; String.valueOf
        // turns a still-null error into "null" so the poll keeps failing until the error arrives.
        await(() -> taken.equals(String.valueOf(errorOf(step2, R.id.editUsername))));
        assertNull(shadowOf(step2).getNextStartedActivity());

        type(step2, R.id.editUsername, "johndoe");
        menu(step2, 0);
        Activity step3 = awaitNext(step2);
        // An address with no dot after the @ is refused, and the empty phone is flagged in the
        // same pass.
        type(step3, R.id.editEmail, "john@example");
        menu(step3, 0);
        assertEquals(step3.getString(R.string.email_address_invalid_error), errorOf(step3, R.id.editEmail));
        assertEquals(step3.getString(R.string.empty_field_error), errorOf(step3, R.id.editPhone));

        type(step3, R.id.editEmail, "john@example.com");
        type(step3, R.id.editPhone, "2175550187");
        menu(step3, 0);
        assertNull(errorOf(step3, R.id.editEmail));
        // The server refuses here because the parcel describes a patient who already has an
        // account.
        assertEquals("This patient already has an account. Please log in instead.", toast(1));
        assertNull(shadowOf(step3).getNextStartedActivity());
    }

    @Test
    public void changeStoreNeedsAStoreAndShowsTheServersRefusal() throws Exception {
        Activity mainMenu = logIn();
        menu(mainMenu, 3);
        ChangeStoreActivity change = (ChangeStoreActivity) next(mainMenu);
        type(change, R.id.editLastName, "Doe");
        type(change, R.id.editRxNumber, "700301");
        pickDate(change, 1975, 2, 14);
        menu(change, 2);
        // Without a chosen store, the error is set on the header label and no request is sent.
        assertEquals(change.getString(R.string.choose_store), errorOf(change, R.id.lblHeader));
        assertNull(shadowOf(change).getNextStartedActivity());

        menu(change, 1);
        Intent pick = shadowOf(change).getNextStartedActivity();
        // A cancelled pick leaves the subtitle saying that no store is selected.
        shadowOf(change).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(change.getString(R.string.no_location_selected), change.getSupportActionBar().getSubtitle());

        // The result extra carries the store as a JSON object with its id and name, as the
        // location list returns it.
        Intent westSide = new Intent().putExtra(LocationListActivity.LOCATION_INTENT_EXTRA,
                "{\"NewTechLocationID\":\"1002\",\"LocationName\":\"Prairie Pharmacy - West Side\"}");
        shadowOf(change).receiveResult(pick, Activity.RESULT_OK, westSide);
        menu(change, 2);
        assertNull(errorOf(change, R.id.lblHeader));
        assertEquals("No prescription of yours matches that information at that store.", toast(1));
        assertNull(shadowOf(change).getNextStartedActivity());
        // After the refusal the saved store is still 1001, so nothing is written when the change
        // fails.
        assertEquals("1001", RxLocalPrefs.getSharedPrefs(change).getLocation().getNewTechLocationID());
    }

    /** Sign up from the login menu: each list shows what the one before it chose. */
    private Step1Activity openStep1(String store) throws Exception {
        // Menu entry 1 on the login screen starts sign-up at the state list.
        Activity login = launch();
        menu(login, 1);
        Activity states = next(login);
        // Each rows call waits for its list to load, so these checks also show that every list was
        // filled from the choice before it.
        assertEquals(Arrays.asList("Illinois", "Missouri"), rows(states));
        tap(states, "Illinois");
        Activity cities = next(states);
        assertEquals(Arrays.asList("Peoria", "Springfield"), rows(cities));
        tap(cities, "Springfield");
        Activity stores = next(cities);
        assertEquals(Arrays.asList("Prairie Pharmacy - Downtown", "Prairie Pharmacy - West Side"), rows(stores));
        tap(stores, store);
        return (Step1Activity) next(stores);
    }

    private Activity picker(boolean pickMode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StateListActivity.class);
        // setAction returns the intent itself, so both branches start the same state list, with or
        // without the pick action.
        return start(pickMode ? intent.setAction(StateListActivity.ACTION_PICK_LOCATION) : intent);
    }

    /** Waits for the service call to come back with a toast: the latest one. */
    private static String toast(int count) {
        // Waits for an exact count, so a test must pass the total number of toasts shown so far,
        // not just the new ones.
        await(() -> ShadowToast.shownToastCount() == count);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the list to fill; the first line of each row. */
    private static List<String> rows(Activity list) {
        ListView view = list.findViewById(android.R.id.list);
        // Waits until the adapter exists and has rows, since the lists fill only after the service
        // answers.
        await(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A fresh view is inflated per position (no recycled view), and only its text1 line is
            // read.
            TextView text = view.getAdapter().getView(i, null, view).findViewById(android.R.id.text1);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static void tap(Activity list, String text) {
        // indexOf returns -1 when the row is missing, which the assertion turns into a message
        // naming the text.
        int position = rows(list).indexOf(text);
        assertTrue("no row " + text, position >= 0);
        ListView view = list.findViewById(android.R.id.list);
        // A null view is enough because the position is what the screens read.
        view.performItemClick(null, position, 0);
        // Runs the posted work so any activity started by the click is recorded before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the birth date field and sets the picker it opens (month from 0). */
    private static void pickDate(Activity form, int year, int month, int day) {
        // An ACTION_UP touch at (0, 0) is what opens the picker; the field is not clicked.
        form.findViewById(R.id.editDateOfBirth).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the picker just opened, which is why the looper is idled first.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The child has finished with a result: delivers it to the screen that started it. */
    private static void handBack(Activity parent, Activity child) {
        // The child must already have finished, or its result code and intent would not be final.
        assertTrue(child.isFinishing());
        // The child's own start intent serves as the request being answered, matching how the
        // parent started it.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
