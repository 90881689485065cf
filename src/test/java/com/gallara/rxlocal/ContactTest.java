/*
 * End-to-end tests of the store contact screen. The first walks from login through the main menu.
 * It checks the address text, the map marker placed from the geocoder result, and the call, email,
 * website and hours actions. The others put a hand-built store into the shared prefs and start the
 * screen directly, to check which menu items appear and how the hours are grouped.
 */
package com.gallara.rxlocal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.Menu;
import android.widget.TextView;

import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocalmobile.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Installs the geocoder shadow below for every test in this class.
 */
@Config(shadows = ContactTest.SpringfieldGeocoder.class)
public class ContactTest extends AppTestBase {

    /**
     * The host's geocoder, knowing store 1001's full address only. Robolectric's own lets this
     * lookup time out after about 15 s, holding up the service calls queued behind the screen's task.
     */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Matches the string exactly, including the double space before the zip code. Any
            // other query returns no address.
            if (!name.equals("215 S 5th St Springfield, IL  62701")) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "215 S 5th St");
            address.setLatitude(39.799);
            address.setLongitude(-89.644);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void contactShowsTheStoreOnTheMapAndOffersCallEmailWebAndHours() throws Exception {
        Activity mainMenu = logIn();
        click(mainMenu, R.id.btnContact);
        // No await here, because the click starts the contact screen synchronously.
        Activity contact = next(mainMenu);
        assertEquals("215 S 5th St \nSpringfield, IL",
                ((TextView) contact.findViewById(R.id.lblAddress)).getText().toString());
        MapView map = contact.findViewById(R.id.mapView);
        // The marker appears only after the geocoder lookup has finished in the background.
        await(() -> !map.getOverlays().isEmpty());
        OverlayItem marker = ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0);
        assertEquals("215 S 5th St", marker.getTitle());
        // Map points are in microdegrees: 39.799 times 1,000,000 is 39799000, and -89.644 gives
        // -89644000.
        assertEquals(39799000, marker.getPoint().getLatitudeE6());
        assertEquals(-89644000, marker.getPoint().getLongitudeE6());
        // assertSame checks that the map is centred on the marker's own point object, not just an
        // equal one.
        assertSame(marker.getPoint(), map.getMapCenter());

        // Menu item ids 1 to 4 are call, email, website and hours, in that order.
        menu(contact, 1);
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:2175550142", call.getDataString());

        menu(contact, 2);
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent is wrapped in a chooser, so the assertions read it from EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"downtown@prairiepharmacy.example.com"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question for the pharmacy", email.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(contact, 3);
        Intent web = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.prairiepharmacy.example.com/downtown", web.getDataString());

        menu(contact, 4);
        AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hours.isShowing());
        // Open entries (type 1) come first, each as LocationHours.toString on its own line. A
        // blank line and the closed entries (type 2) follow.
        assertEquals("Open:\nMonday - Friday: 8:00 AM - 9:00 PM\nSaturday: 9:00 AM - 6:00 PM\n"
                + "Sunday: 10:00 AM - 4:00 PM\n\nClosed:\nThanksgiving Day\nChristmas Day\n",
                shadowOf(hours).getMessage().toString());
    }

    @Test
    public void menuOffersOnlyWhatTheStoreHasData() throws Exception {
        // Empty strings and missing values hide their item; an empty hours list still shows Hours.
        assertEquals(Arrays.asList("Email", "Hours"), menuTitles(
                "{'PhoneNumber': '', 'EmailAddress': 'west@example.com', 'LocationHours': []}"));
        assertEquals(Arrays.asList("Call"), menuTitles(
                "{'PhoneNumber': '2175550178', 'EmailAddress': '', 'WebsiteAddress': ''}"));
    }

    @Test
    public void hoursDialogGroupsOpenAndClosedEntriesAndDropsOthers() throws Exception {
        // The type 3 entry is neither open nor closed and must not appear. A closed entry that has
        // hours keeps them, giving 'Easter: noon - 5', because toString formats both groups.
        Activity contact = contactFor("{'LocationHours': ["
                + "{'Type': 2, 'Days': 'New Year', 'Hours': ''},"
                + "{'Type': 1, 'Days': 'Daily', 'Hours': '9 - 5'},"
                + "{'Type': 3, 'Days': 'Pharmacist on call', 'Hours': '24 hours'},"
                + "{'Type': 2, 'Days': 'Easter', 'Hours': 'noon - 5'}]}");
        menu(contact, 4);
        // Source order is kept within each group, so New Year comes before Easter.
        assertEquals("Open:\nDaily: 9 - 5\n\nClosed:\nNew Year\nEaster: noon - 5\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Activity contactFor(String storeJson) throws Exception {
        // Puts the store into the shared prefs singleton, which AppTestBase resets before each
        // test.
        RxLocalPrefs.getSharedPrefs(RuntimeEnvironment.getApplication())
                .setLocation(RxLocalLocation.getFromJson(storeJson));
        // Starts the screen directly, without going through login.
        return start(new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class));
    }

    private List<String> menuTitles(String storeJson) throws Exception {
        Activity contact = contactFor(storeJson);
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly, so it holds exactly
        // the items the screen adds.
        Menu menu = new RoboMenu(contact);
        contact.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
