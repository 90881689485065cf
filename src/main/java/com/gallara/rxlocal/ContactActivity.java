/*
 * Shows the stored location's address over a map and offers call, email, website and hours actions
 * from the action bar. onCreate loads the location from RxLocalPrefs, writes the address label and
 * starts LookupAddressTask. That task geocodes the address off the UI thread; back on the UI
 * thread it drops a marker, centres the map and hides the progress spinner. The lifecycle hooks
 * forward to SecureActivityProxy directly, because this class extends MapActivity rather than the
 * secure base classes. Each menu item exists only when its location field has a value, so the
 * selection handler can rely on that value.
 */
package com.gallara.rxlocal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.gallara.rxlocal.location.LocationHours;
import com.gallara.rxlocal.location.RxLocalLocation;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.Lazy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactActivity extends MapActivity {

    final private String TAG = "ContactActivity";

    /**
     * These literals are also the menu item ids; as constant variables they can serve as case
     * labels in onOptionsItemSelected.
     */
    private final int MENU_POS_PHONE = 1;
    private final int MENU_POS_EMAIL = 2;
    private final int MENU_POS_WEB = 3;
    private final int MENU_POS_HOURS = 4;

    private RxLocalLocation location;
    private MapView mapView;
    private TextView lblAddress;
    /**
     * Set when the geocode result arrives; it stays null until then.
     */
    Drawable marker;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // Called right after super.onCreate, before any layout is set.
        SecureActivityProxy.onCreate(this);

        // Window features must be requested before setContentView, which is why this comes before
        // the layout choice; it enables the spinner toggled around the geocode.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Both layouts have to provide mapView and lblAddress, because those views are looked up
        // and used unconditionally below.
        if (Lazy.isDebugBuild(this)) {
            setContentView(R.layout.activity_contact_us_debug);
        }
        else {
            setContentView(R.layout.activity_contact_us_release);
        }

        location = RxLocalPrefs.getSharedPrefs(this).getLocation();

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);

        // Joins street, then city, comma, state, two spaces and zip into one string used as the
        // geocoder query.
        String fullAddress = String.format("%s %s, %s  %s",
                                            location.getAddress(),
                                            location.getCity(),
                                            location.getState(),
                                            location.getZipCode());

        LookupAddressTask task = new LookupAddressTask(this);

        // The spinner is shown before the task starts and hidden in onPostExecute whether or not a
        // match was found.
        setProgressBarIndeterminateVisibility(true);
        task.execute(fullAddress);


        lblAddress = (TextView)findViewById(R.id.lblAddress);
        // Alpha 160 out of 255 makes the label's background partly see-through over the map.
        lblAddress.getBackground().setAlpha(160);
        // The label puts the street on one line and "city, state" on the next; the zip is left out
        // here.
        lblAddress.setText(String.format("%s \n%s, %s",location.getAddress(),location.getCity(),location.getState()));


    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }


    /**
     * Only reached from the hours menu item, which onCreateOptionsMenu adds only when
     * getLocationHours() is non-null, so the loop never gets a null array.
     */
    private void showLocationHours() {
        LocationHours[] hours = location.getLocationHours();
        ArrayList<String> openHours = new ArrayList<String>();
        ArrayList<String> closedHours = new ArrayList<String>();


        // type 1 = open hours, type 2 = closed hours
        for (LocationHours h : hours) {
            // Entries of any other type are dropped. With no entries, the message still shows both
            // headings, "Open:" and "Closed:", with nothing under them.
            switch (h.getType()) {
                case 1:
                    openHours.add(h.toString());
                    break;
                case 2:
                    closedHours.add(h.toString());
                    break;
            }
        }

        //construct text
        StringBuilder sb = new StringBuilder();
        sb.append("Open:\n");
        for (String s : openHours) {
            sb.append(s).append("\n");
        }
        sb.append("\nClosed:\n");
        for (String s : closedHours) {
            sb.append(s).append("\n");
        }

        // The OK listener is empty because the dialog dismisses itself when the button is pressed.
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.hours))
                        .setMessage(sb.toString())
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //dialog closes
                            }
                        }).create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi;
        // TextUtils.isEmpty treats null and "" alike, so a missing field simply leaves its item
        // out.
        if (!TextUtils.isEmpty(location.getPhoneNumber())) {
            // Every item is added with order 0, so the items keep the order in which they are
            // added.
            mi = menu.add(Menu.NONE, MENU_POS_PHONE, 0, R.string.call).setIcon(R.drawable.ic_phone);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (!TextUtils.isEmpty(location.getEmailAddress())) {
            mi = menu.add(1, MENU_POS_EMAIL, 0, R.string.email).setIcon(R.drawable.ic_email);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (!TextUtils.isEmpty(location.getWebsiteAddress())) {
            mi = menu.add(2, MENU_POS_WEB, 0, R.string.web).setIcon(R.drawable.ic_website);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Null hours hide the item, but an empty array still shows it.
        if (location.getLocationHours() != null) {
            mi = menu.add(3, MENU_POS_HOURS, 0, R.string.hours).setIcon(R.drawable.ic_clock);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_POS_PHONE:
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                String uri = String.format("tel:%s", location.getPhoneNumber()) ;
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(uri));
                startActivity(callIntent);
                break;

            case MENU_POS_EMAIL:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes a String array, hence the one-element wrapper.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{location.getEmailAddress()});
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                break;

            case MENU_POS_WEB:
                // The stored website string is parsed as is, with no scheme added.
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(location.getWebsiteAddress()));
                startActivity(browserIntent);
                break;
            case MENU_POS_HOURS:
                showLocationHours();
                break;

            // The up arrow returns to MainMenuActivity, clearing activities above it, with the
            // same slide animation as BaseActivity.goHome.
            case android.R.id.home:
                Intent homeIntent = new Intent(this, MainMenuActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;

        }
        // Every selection, matched or not, is reported as handled.
        return true;
    }


    @Override
    protected void onPause() {
        // Here and in onResume the proxy is called before the superclass, matching
        // BaseSecureActivity.
        SecureActivityProxy.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        SecureActivityProxy.onResume(this);
        super.onResume();
    }



    /**
     * Keeps the activity as its context; onPostExecute writes into the enclosing activity's
     * mapView and marker fields.
     */
    private final class LookupAddressTask extends AsyncTask<String, Void, Address> {

        Context mContext;

        public LookupAddressTask(Context context){
            super();
            mContext = context;
        }


        /**
         * Geocodes the given address string and returns the first match, or null
         * if there is none or the lookup fails.
         */
        @Override
        protected Address doInBackground(String... address) {
            // Locale.getDefault() sets the locale the geocoder uses to read the query.
            Geocoder coder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = null;
            Address result = null;
            if (address != null && address.length > 0) {
                try {
                    // Up to five candidates are requested but only the first is used. An
                    // IOException leaves result null, so the map is not moved.
                    addresses = coder.getFromLocationName(address[0], 5);
                    if (addresses != null && addresses.size() > 0) {
                        result = addresses.get(0);
                    }

                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Take the returned Address and put it on the map.
         */
        @Override
        protected void onPostExecute(Address address) {
            if (address != null) {
                List<Overlay> overlays = mapView.getOverlays();
                marker = mContext.getResources().getDrawable(R.drawable.da_marker_red);
                AddressMarker markerOverlay = new AddressMarker(marker);
                // GeoPoint takes integer microdegrees, so degrees are scaled by one million and
                // truncated; a latitude of 40.7128 becomes 40712800.
                GeoPoint p = new GeoPoint((int)(address.getLatitude() * 1000000), (int)(address.getLongitude() * 1000000));
                // The first address line becomes the item's title, and the snippet is null.
                markerOverlay.addOverlay(new OverlayItem(p, address.getAddressLine(0), null));
                overlays.add(markerOverlay);
                mapView.getController().animateTo(p);
                // Zoom level 14 is set right after the animation to the point is started.
                mapView.getController().setZoom(14);
            }
            setProgressBarIndeterminateVisibility(false);
        }
    }


    /**
     * Holds the marker items. populate() must follow each add so that the base overlay rebuilds
     * its items through size() and createItem().
     */
    private final class AddressMarker extends ItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public AddressMarker(Drawable defaultMarker) {
            // boundCenterBottom anchors the drawable's bottom centre on the point, so the pin's
            // tip marks the address.
            super(boundCenterBottom(defaultMarker));
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }
    }
}
