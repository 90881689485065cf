/*
 * Starts location picking. It fetches a state, city and location tree from the location service,
 * then follows the app's registration presentation type. It either shows a state list or skips
 * ahead to the city list, the location list or Step1Activity, taking the first entry at each
 * skipped level. In pick mode (ACTION_PICK_LOCATION) every screen it starts runs for a result
 * under REQUEST_LOCATION. The returned intent is passed to this activity's caller before it
 * finishes. The values field holds the loaded states that onItemClick reads.
 */
package com.gallara.rxlocal.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.service.LocationService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.SimpleJSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final String TAG = StateListActivity.class.getSimpleName();
    /**
     * Marks result mode. CityListActivity and LocationListActivity check for this action and pass
     * it on to the screens they start.
     */
    public static final String ACTION_PICK_LOCATION = "action_pick_location";
    /**
     * Request code for the city and location lists.
     */
    public static final int REQUEST_LOCATION = 1;

    private SimpleJSONArrayAdapter<String> adapter;
    /**
     * Expected tree shape: each state object has a "State" name and a "Cities" array, and each
     * city has "City" and "Locations".
     */
    public final String CITIES_PROPERTY_NAME = "Cities";
    private ListView listView;

    private JSONArray values;

    /**
     * Must match the literal that CityListActivity uses to read its extra.
     */
    public final String CITY_INTENT_EXTRA = "cityJsonString";

    public final String STATE_PROPERTY_NAME = "State";
    private boolean resultIsRequested;
    private RxLocalApp app;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate the layout
        setContentView(R.layout.activity_list);

        // find the list view
        listView = (ListView) findViewById(android.R.id.list);

        // set this as the item click listener
        listView.setOnItemClickListener(this);

        app = (RxLocalApp) getApplication();

        // The title says loading until setValues replaces it with the choose-state title.
        setTitle(R.string.loading);

        String action = getIntent().getAction();
        if (action != null) {
            resultIsRequested = action.equals(ACTION_PICK_LOCATION);
        }

        showHomeAsUp();

        loadStateList();
    }

    private void loadStateList() {
        // processResults gets the result and decides whether to show the list or skip ahead.
        // onError is empty, so a failed request leaves the loading title and an empty list.
        RxLocalServiceCallback callback = new RxLocalServiceCallback() {
            @Override
            public void onComplete(Object json) {
                try {
                    processResults((JSONArray) json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // the state list needs no cities, so it shows whatever came back
                    setValues((JSONArray) json);
                }
            }

            @Override
            public void onError(JsonValidationResult result) {

            }
        };

        // retrieve the locations of the site if one is set,
        // otherwise all locations
        if (app.getSiteID() == null) {
            LocationService.getLocations(this, callback);
        } else {
            LocationService.getLocationsBySiteId(this, app.getSiteID(), callback);
        }
    }

    private void processResults(JSONArray array) throws JSONException {
        // Read before the switch because every skipping type uses only the first state, its first
        // city and, for Step1, its first location. An empty result throws here; the callback
        // catches it and shows the state list instead.
        JSONArray cities = array.getJSONObject(0).getJSONArray(
                CITIES_PROPERTY_NAME);

        // The presentation type decides how many levels to skip automatically.
        switch (app.getRegistrationPresentationType()) {
            case State:
                setValues(array);
                break;

            case City:
                // In normal mode this screen finishes so that Back from the city list does not
                // return to an empty state screen. In pick mode it stays open to pass the result
                // up.
                loadCities(cities, false);

                if(!resultIsRequested) {
                    finish();
                }

                // Removes the closing transition, to match the NO_ANIMATION flag set on the intent
                // just started.
                overridePendingTransition(0, 0);
                break;

            case Location:
                JSONArray locations = cities.getJSONObject(0).getJSONArray(
                        CityListActivity.LOCATIONS_PROPERTY_NAME);
                // Skips two levels by opening the locations of the first city of the first state.
                loadLocations(locations, false);

                if(!resultIsRequested) {
                    finish();
                }

                overridePendingTransition(0, 0);
                break;

            case Step1:
                // In pick mode a single fixed location leaves nothing to choose from. The user
                // sees a toast and the screen closes without setting a result.
                if(resultIsRequested) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_alternate_locations_available), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // For [{"State":..,"Cities":[{"City":..,"Locations":[L0,L1]}]}], L0 goes to
                    // Step1Activity and L1 is never shown.
                    JSONObject location = cities.getJSONObject(0)
                            .getJSONArray(CityListActivity.LOCATIONS_PROPERTY_NAME)
                            .getJSONObject(0);
                    loadStep1(location, false);
                }
                overridePendingTransition(0, 0);
                break;

            default:
                // An unknown presentation type falls back to showing the state list.
                setValues(array);
        }
    }

    private void setValues(JSONArray array) {
        // onItemClick reads values, so this assignment must happen before the user can tap a row.
        values = array;
        setTitle(R.string.choose_your_state);

        // The adapter is built with the array from the first call. Later calls only call
        // notifyDataSetChanged on that adapter.
        if (adapter == null) {
            adapter = new SimpleJSONArrayAdapter<String>(this,
                    R.layout.simple_list_item_1, android.R.id.text1,
                    array, STATE_PROPERTY_NAME);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * animate is true only when the user taps a row, and false when levels are skipped
     * automatically.
     */
    private void loadCities(JSONArray cities, boolean animate) {
        Intent i = new Intent(this, CityListActivity.class);
        i.putExtra(CITY_INTENT_EXTRA, cities.toString());

        // suppress animations on immediate load
        if (!animate) {
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // In pick mode the chosen location comes back to onActivityResult under REQUEST_LOCATION.
        if (resultIsRequested) {
            i.setAction(ACTION_PICK_LOCATION);
            startActivityForResult(i, REQUEST_LOCATION);
        } else {
            startActivity(i);
        }
    }

    private void loadLocations(JSONArray locations, boolean animate) {
        Intent i = new Intent(this, LocationListActivity.class);
        i.putExtra(LocationListActivity.LOCATION_INTENT_EXTRA, locations.toString());

        // suppress animations on immediate load
        if (!animate) {
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (resultIsRequested) {
            i.setAction(ACTION_PICK_LOCATION);
            startActivityForResult(i, REQUEST_LOCATION);
        } else {
            // Unlike loadCities, this finishes the state screen in normal mode as well.
            startActivity(i);
            finish();
        }
    }

    /**
     * Always starts Step1Activity normally, never for a result, and closes this screen.
     * processResults calls it only outside pick mode.
     */
    private void loadStep1(JSONObject location, boolean animate) {
        Intent i = new Intent(this, Step1Activity.class);

        // suppress animations on immediate load
        if (!animate) {
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        i.putExtra(Step1Activity.LOCATION_INTENT_EXTRA, location.toString());
        startActivity(i);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {

        try {
            // Before the load completes values is null. The catch takes any Exception, so that
            // case is ignored too.
            JSONArray cities = values.getJSONObject(position).getJSONArray(
                    CITIES_PROPERTY_NAME);
            loadCities(cities, true);
        } catch (Exception e) {
            // states without cities are ignored
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passes the location chosen further down the chain to this activity's caller unchanged.
        if (data != null) {
            switch (requestCode) {
                case REQUEST_LOCATION:
                    setResult(RESULT_OK, data);
                    break;
            }
        }

        // Runs for every returned result, including a cancel with null data. Coming back from a
        // child without a pick therefore also closes this screen with no result set.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, goes back to the login home screen.
        goHome(HomeType.Login);
        return true;
    }
}
