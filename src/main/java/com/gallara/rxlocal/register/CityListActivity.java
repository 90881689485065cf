/*
 * Shows a list of cities passed in as a JSON array string and, when one is tapped, opens the
 * location list with that city's "Locations" array. When the start intent carries the
 * pick-location action, it works in result mode. In that mode it starts the location list for a
 * result, passes the returned intent up to its own caller and then closes. Otherwise it just
 * starts the next screen.
 */
package com.gallara.rxlocal.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.SimpleJSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class CityListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final String TAG = CityListActivity.class.getSimpleName();
    public static final String LOCATIONS_PROPERTY_NAME = "Locations";

    public static final String LOCATION_INTENT_EXTRA = "locationJsonString";

    /**
     * Set only in onCreate from the intent action, and stays false when the action is null. When
     * true, picks are returned to the caller instead of moving on into registration.
     */
    private boolean resultIsRequested;

    private SimpleJSONArrayAdapter<String> adapter;
    private final String CITY_PROPERTY_NAME = "City";
    private ListView listView;

    private JSONArray values;

    /**
     * Uses the same literal as StateListActivity.CITY_INTENT_EXTRA, which writes this extra, so
     * the two must change together.
     */
    private final String CITY_INTENT_EXTRA = "cityJsonString";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate the layout
        setContentView(R.layout.activity_list);
        showHomeAsUp();

        String action = getIntent().getAction();
        if(action != null) {
            resultIsRequested = action.equals(StateListActivity.ACTION_PICK_LOCATION);
        }

        listView = (ListView) findViewById(android.R.id.list);

        listView.setOnItemClickListener(this);

        try {
            // When the extra is not valid JSON, the exception is only printed and values keeps its
            // current value.
            values = new JSONArray(getIntent().getExtras().getString(CITY_INTENT_EXTRA));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new SimpleJSONArrayAdapter<String>(this, R.layout.simple_list_item_1, android.R.id.text1, values, CITY_PROPERTY_NAME);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(data != null) {
            switch(requestCode) {
                // The request code used in onItemClick. The picked location is passed up
                // unchanged, and this screen closes so its caller receives it.
                case StateListActivity.REQUEST_LOCATION:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Handles a click on an item in the list.
     *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        try {
            // Each city object must hold a "Locations" array. A missing key, a value that is not
            // an array or a bad position throws, and the catch below turns the click into a no-op.
            JSONArray locations = values.getJSONObject(position)
                    .getJSONArray(LOCATIONS_PROPERTY_NAME);

            Intent i = new Intent(this, LocationListActivity.class);
            i.putExtra(LOCATION_INTENT_EXTRA, locations.toString());

            // Passing the pick action on keeps the location list in result mode, and its answer
            // comes back to onActivityResult under REQUEST_LOCATION.
            if(resultIsRequested) {
                i.setAction(StateListActivity.ACTION_PICK_LOCATION);
                startActivityForResult(i, StateListActivity.REQUEST_LOCATION);
            }
            else {
                startActivity(i);
            }
        }

        catch (Exception e) {
            // cities without locations are ignored
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, goes back to the login home screen.
        goHome(HomeType.Login);
        return true;
    }
}
