/*
 * Drives the refill flow through its screens. It covers the patient list with adding and deleting
 * patients, a patient's prescriptions in two expandable groups ticked into an action mode, the
 * details pager, the pickup options screen and its submit, and the pocket profile tabs. The
 * private helpers reach each screen from a fresh login and act on views as a user would: long
 * clicks for context menus, a touch for the date picker, clicks on action mode items. Most helpers
 * end by running the main looper, so posted UI work is done before the next assertion. One test
 * rewrites the served data to switch store settings.
 */
package com.gallara.rxlocal.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;
import android.widget.ViewFlipper;

import com.gallara.rxlocal.AppTestBase;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocal.patient.PatientAddActivity;
import com.gallara.rxlocal.patient.PatientListActivity;
import com.gallara.rxlocal.profile.PocketProfileActivity;
import com.gallara.rxlocal.reminder.Reminder;
import com.gallara.rxlocalmobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** Refills: patients, prescriptions, details, pickup options and submit, pocket profile. */
public class RefillJobsTest extends AppTestBase {

    /**
     * Runs every task queued on the main looper, so list rows, dialogs and action mode changes
     * posted by a click exist before the test looks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PatientListActivity patients() throws Exception {
        Activity mainMenu = logIn();
        click(mainMenu, R.id.btnRefills);
        PatientListActivity list = (PatientListActivity) next(mainMenu);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Waits for the first loaded rows, then idles so the ListView has laid-out child views for
        // getChildAt to return.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        idle();
        return list;
    }

    /** A patient row's two lines, "name / count". */
    private static String row(ListView rows, int position) {
        // Builds a fresh row from the adapter with no recycled view, so the result does not depend
        // on which rows happen to be laid out.
        TwoLineListItem row = (TwoLineListItem) rows.getAdapter().getView(position, null, rows);
        return row.getText1().getText() + " / " + row.getText2().getText();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static ListView contextMenu(ListView rows, int position) {
        // Long clicking a laid-out row opens its context menu as an AlertDialog, whose list view
        // is returned. Position is a child index, which matches the adapter position only while
        // the list sits at its top.
        assertTrue(rows.getChildAt(position).performLongClick());
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private PrescriptionListActivity prescriptions(int patient) throws Exception {
        PatientListActivity list = patients();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The row's position is passed both as the child index and as the adapter position, since
        // the list starts unscrolled.
        rows.performItemClick(rows.getChildAt(patient), patient, 0);
        return (PrescriptionListActivity) next(list);
    }

    /** Taps a row as the list does. */
    private static View tap(PrescriptionListActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        // The row is built from the adapter and onChildClick is called directly, so the group need
        // not be laid out. The built row is returned so a caller can inspect its checkbox.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        activity.onChildClick(list, row, group, child, 0);
        idle();
        return row;
    }

    /** The action mode's title, or null while none shows. */
    private static String modeTitle(Activity activity) {
        // The context bar comes from appcompat; when it is absent or hidden, no mode is active.
        ActionBarContextView bar = (ActionBarContextView) activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        return bar == null || !bar.isShown() ? null : bar.getTitle().toString();
    }

    private static void modeItem(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by text or content description, but only ActionMenuItemView matches are clicked,
        // so a mode title with the same words is passed over.
        activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar).findViewsWithText(found, title,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View item : found) {
            if (item instanceof ActionMenuItemView) {
                assertTrue(item.performClick());
            }
        }
        idle();
    }

    private static List<String> pageTitles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter in page order, whether or not each page has been created.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static void pickDate(PatientAddActivity add, int year, int month, int day) {
        // An ACTION_DOWN touch on this field is what opens the date picker dialog.
        add.findViewById(R.id.editDateOfBirth).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero based in DatePickerDialog, so month 5 is the sixth month and the field
        // shows 6 as its month.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void patientsListAddAndDelete() throws Exception {
        Activity mainMenu = logIn();
        // Storing location ID 0 first shows that loading the patient list stores the account's
        // location again, read back below as 1001.
        RxLocalPrefs.getSharedPrefs(mainMenu).setLocation(RxLocalLocation.getFromJson("{\"NewTechLocationID\":\"0\"}"));
        click(mainMenu, R.id.btnRefills);
        PatientListActivity list = (PatientListActivity) next(mainMenu);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        await(() -> rows.getAdapter() != null);
        assertEquals("John Doe / 3 prescriptions", row(rows, 0));
        assertEquals("Jane Doe / 2 prescriptions", row(rows, 1));
        assertEquals("1001", new RxLocalPrefs(list).getLocation().getNewTechLocationID());

        menu(list, 0);
        // The intent is peeked, not taken, so the same intent can be fed back with RESULT_OK
        // below, as the system would on return.
        Intent addIntent = shadowOf(list).peekNextStartedActivity();
        PatientAddActivity add = (PatientAddActivity) next(list);
        type(add, R.id.editLastName, "Johnson");
        type(add, R.id.editRxNumber, "600330");
        pickDate(add, 1944, 5, 30);
        assertEquals("6-30-1944", text(add.getWindow().getDecorView(), R.id.editDateOfBirth).trim());
        menu(add, 0);
        await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Once the result is delivered, the list grows to three rows with the new patient last.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        await(() -> rows.getAdapter().getCount() == 3);
        assertEquals("Robert Johnson / 1 prescriptions", row(rows, 2));

        // Idles so the reloaded rows are laid out before the long clicks.
        idle();
        // The first patient's context menu has one item and the second's has two. Choosing the
        // second item removes that second patient, so the newly added one moves up from index 2 to
        // 1.
        assertEquals(1, contextMenu(rows, 0).getCount());
        ListView items = contextMenu(rows, 1);
        assertEquals(2, items.getCount());
        items.performItemClick(null, 1, 1);
        await(() -> rows.getAdapter().getCount() == 2);
        assertEquals("Robert Johnson / 1 prescriptions", row(rows, 1));
    }

    @Test
    public void addPatientMarksEmptyFieldsAndStaysOpenWhenRefused() throws Exception {
        PatientListActivity list = patients();
        menu(list, 0);
        PatientAddActivity add = (PatientAddActivity) next(list);
        menu(add, 0);
        // A blank submit marks all three fields and keeps the screen open.
        assertNotNull(errorOf(add, R.id.editLastName));
        assertNotNull(errorOf(add, R.id.editRxNumber));
        assertNotNull(errorOf(add, R.id.editDateOfBirth));
        assertFalse(add.isFinishing());

        type(add, R.id.editLastName, "Doe");
        type(add, R.id.editRxNumber, "600210");
        pickDate(add, 1978, 8, 2);
        menu(add, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A patient already on the account is refused with this toast, and the screen stays open.
        assertEquals("That patient is already on your account.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void prescriptionsInTwoGroupsTickedIntoTheActionMode() throws Exception {
        PrescriptionListActivity rx = prescriptions(0);
        ExpandableListAdapter groups = ((ExpandableListView) rx.findViewById(android.R.id.list)).getExpandableListAdapter();
        // Patient 0 has two prescriptions in group 0 and one in group 1.
        assertEquals("2 1", groups.getChildrenCount(0) + " " + groups.getChildrenCount(1));
        assertNull(modeTitle(rx));
        // Each tap toggles a tick. The mode title counts the ticks, singular for one, and the mode
        // closes when none remain.
        tap(rx, 0, 0);
        assertEquals("1 Refill", modeTitle(rx));
        tap(rx, 0, 1);
        assertEquals("2 Refills", modeTitle(rx));
        tap(rx, 0, 0);
        assertEquals("1 Refill", modeTitle(rx));
        tap(rx, 0, 1);
        assertNull(modeTitle(rx));

        // this store takes no recently submitted refills: no box, a tap opens the details
        View recent = tap(rx, 1, 0);
        // The recent row's checkbox is GONE, so the tap opens details for just that prescription,
        // a single page titled 600124.
        assertEquals(View.GONE, recent.findViewById(R.id.checkbox).getVisibility());
        assertNull(modeTitle(rx));
        PrescriptionDetailActivity detail = (PrescriptionDetailActivity) next(rx);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        assertEquals(Arrays.asList("600124"), pageTitles(pager));
    }

    @Test
    public void detailsWithoutPrescriptionsShowTheEmptyView() throws Exception {
        // An extras bundle holding no prescriptions leaves only the empty view showing.
        Activity detail = start(new Intent(RuntimeEnvironment.getApplication(), PrescriptionDetailActivity.class)
                .putExtras(new Bundle()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsShowEachPrescriptionWithItsPill() throws Exception {
        PrescriptionListActivity rx = prescriptions(0);
        tap(rx, 0, 0);
        tap(rx, 0, 1);
        modeItem(rx, "Details");
        PrescriptionDetailActivity detail = (PrescriptionDetailActivity) next(rx);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        // Compared as sets, so the test does not depend on page order.
        assertEquals(new HashSet<>(Arrays.asList("600123", "600125")), new HashSet<>(pageTitles(pager)));
        View page = pager.getChildAt(0);
        assertEquals("John Doe", text(page, R.id.txtPatientName));
        awaitPills(pager);

        // Menu item 0 starts the reminder screen with action add and the reminder as a JSON extra.
        // It has one medication per selected prescription, two here.
        menu(detail, 0);
        Intent reminder = shadowOf(detail).getNextStartedActivity();
        assertEquals("add", reminder.getAction());
        assertEquals(2, Reminder.fromJsonString(reminder.getStringExtra("reminder")).getTotalMedicationCount());
    }

    @Test
    public void pickupOptionsThenSubmitShowsTheReadyTime() throws Exception {
        PrescriptionListActivity rx = prescriptions(0);
        tap(rx, 0, 0);
        tap(rx, 0, 1);
        modeItem(rx, "Refill");
        PickupOptionsActivity pickup = (PickupOptionsActivity) next(rx);
        View screen = pickup.getWindow().getDecorView();
        // Pickup times fill in after the screen opens; an empty time field means they have not
        // arrived.
        await(() -> text(screen, R.id.txtPickupTime).length() > 0);
        assertEquals("Refills selected: 2", text(screen, R.id.txtPrescriptionCount));
        assertFalse(pickup.findViewById(R.id.txtRecentlySubmittedWarning).isShown());
        assertTrue(pickup.findViewById(R.id.radioDelivery).isShown());
        ViewFlipper flipper = (ViewFlipper) pickup.findViewById(R.id.viewFlipper);
        // The flipper shows child 0 for pickup and child 1, holding the delivery address, for
        // delivery.
        pickup.findViewById(R.id.radioDelivery).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(text(screen, R.id.txtDeliveryAddress).startsWith("742 Evergreen Ave"));
        pickup.findViewById(R.id.radioPickup).performClick();
        assertEquals(0, flipper.getDisplayedChild());

        // Menu item 2 submits, and the confirmation dialog's message ends with the ready time
        // after " at ".
        menu(pickup, 2);
        awaitNext(pickup);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The text after the first " at " is parsed at minute precision. For example, a submit at
        // 10:00:20 with a 60 minute wait parses as 11:00, 20 seconds off now plus an hour and
        // inside the 90 second margin that absorbs truncation and run time.
        long ready = new SimpleDateFormat("MM/dd/yyyy h:mm a").parse(message.substring(message.indexOf(" at ") + 4)).getTime();
        // the longer of the two pickup times, 60 minutes
        assertTrue(Math.abs(new Date().getTime() + 3600_000L - ready) < 90_000L);
    }

    @Test
    public void refusedPickupOptionsOfferRefresh() throws Exception {
        PrescriptionListActivity rx = prescriptions(0);
        tap(rx, 0, 0);
        modeItem(rx, "Refill");
        PickupOptionsActivity first = (PickupOptionsActivity) next(rx);
        await(() -> text(first.getWindow().getDecorView(), R.id.txtPickupTime).length() > 0);
        menu(first, 2);
        awaitNext(first);

        // the list still offers the prescription just sent; this store refuses it again
        modeItem(rx, "Refill");
        PickupOptionsActivity again = (PickupOptionsActivity) next(rx);
        // A refusal hides the pickup choices, shows the load error, and gives the store's reason
        // as a toast.
        await(() -> again.findViewById(R.id.txtLoadError).isShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rx 600123 was already sent for refill."));
        assertFalse(again.findViewById(R.id.radioGroup).isShown());
        // A fresh menu filled by onCreateOptionsMenu shows which actions this refused state
        // offers.
        Menu menu = new RoboMenu(again);
        again.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(2)); // Submit
        assertNotNull(menu.findItem(3)); // Refresh
        // Counting toasts before the refresh keeps an earlier toast from satisfying the wait, so
        // the refresh must show a new one.
        int toasts = ShadowToast.shownToastCount();
        menu(again, 3);
        await(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void storeTakingRecentRefillsWithoutDelivery() throws Exception {
        // Only the first place where the two keys sit next to each other in this order changes, to
        // delivery off and recent refills on. The $1 group keeps the whitespace between them.
        serveData(data -> data.replaceFirst(
                "\"HomeDeliveryAvailable\": true,(\\s*)\"RxLocalRefillsAllowRecentlyFilled\": false",
                "\"HomeDeliveryAvailable\": false,$1\"RxLocalRefillsAllowRecentlyFilled\": true"));

        PrescriptionListActivity rx = prescriptions(0);
        View recent = tap(rx, 1, 0);
        // With recent refills allowed, the checkbox shows and ticking the recent row starts the
        // mode.
        assertEquals(View.VISIBLE, recent.findViewById(R.id.checkbox).getVisibility());
        assertEquals("1 Refill", modeTitle(rx));
        // a recycled row bound to the selected one again, then a rotation: still one recent refill
        ExpandableListView list = (ExpandableListView) rx.findViewById(android.R.id.list);
        list.getExpandableListAdapter().getChildView(1, 0, false, list.getExpandableListAdapter().getChildView(0, 1, false, null, list), list);
        // The saved state rebuilds the list on a new activity with the same intent, as a rotation
        // would, and rx now points to it.
        Bundle state = new Bundle();
        rx.onSaveInstanceState(state);
        rx = Robolectric.buildActivity(PrescriptionListActivity.class, rx.getIntent()).setup(state).get();
        // Ticking one more prescription makes two selected, and the warning counts one of them as
        // recently submitted.
        tap(rx, 0, 0);
        modeItem(rx, "Refill");
        PickupOptionsActivity pickup = (PickupOptionsActivity) next(rx);
        View screen = pickup.getWindow().getDecorView();
        await(() -> text(screen, R.id.txtPickupTime).length() > 0);
        assertEquals("1 of the selected prescriptions were submitted recently.", text(screen, R.id.txtRecentlySubmittedWarning));
        assertTrue(pickup.findViewById(R.id.txtRecentlySubmittedWarning).isShown());
        // This data turns delivery off, so its radio button is GONE.
        assertEquals(View.GONE, pickup.findViewById(R.id.radioDelivery).getVisibility());
    }

    private ActivityController<PocketProfileActivity> profile(int patient) throws Exception {
        PrescriptionListActivity rx = prescriptions(patient);
        menu(rx, 0);
        // Built from the started intent through a controller so the test can recreate it later.
        return loaded(Robolectric.buildActivity(PocketProfileActivity.class, shadowOf(rx).getNextStartedActivity()).setup());
    }

    private static ActivityController<PocketProfileActivity> loaded(ActivityController<PocketProfileActivity> profile) {
        // Waiting on the pager's adapter is how the helper judges the profile to be loaded.
        await(() -> ((ViewPager) profile.get().findViewById(R.id.viewpager)).getAdapter() != null);
        return profile;
    }

    @Test
    public void pocketProfileTabsAndDialer() throws Exception {
        ActivityController<PocketProfileActivity> controller = profile(0);
        ViewPager first = (ViewPager) controller.get().findViewById(R.id.viewpager);
        // Patient 0 has all four sections, with the title strip showing above them.
        assertEquals(Arrays.asList("Prescribers", "Medications", "Allergies", "Insurance"), pageTitles(first));
        assertTrue(controller.get().findViewById(R.id.titles).isShown());
        idle();
        // the prescriber page still dials after a rotation
        PocketProfileActivity profile = loaded(controller.recreate()).get();
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        idle();
        ListView prescribers = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        // Clicking the second prescriber starts the dialer with that prescriber's number as a tel
        // URI.
        prescribers.performItemClick(prescribers.getChildAt(1), 1, 0);
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:3095550144", dial.getDataString());
    }

    @Test
    public void pocketProfileLeavesOutEmptySections() throws Exception {
        ViewPager pager = (ViewPager) profile(1).get().findViewById(R.id.viewpager);
        // Patient 1 has no allergies or insurance, so those tabs are left out rather than shown
        // empty.
        assertEquals(Arrays.asList("Prescribers", "Medications"), pageTitles(pager));
    }
}
