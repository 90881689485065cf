/*
 * Shows a list of locations taken from a JSON array extra, with each row showing a name field and
 * an address field. A tapped location's JSON object is passed on as a string. In pick mode that
 * string goes back as this activity's result and the screen closes. Otherwise it starts
 * Step1Activity with it. The inner adapter reads rows straight from the values array that onCreate
 * fills, so that array must be set before the list asks for rows.
 */
package com.gallara.rxlocal.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocalmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final String TAG = LocationListActivity.class.getSimpleName();

    /**
     * Uses the same literal as the city list's key and Step1Activity.LOCATION_INTENT_EXTRA. That
     * lets one constant read the incoming array and also write the outgoing single location.
     */
    public static final String LOCATION_INTENT_EXTRA = "locationJsonString";

    private static final String LOCATION_PROPERTY_NAME = "LocationName";
    private static final String LOCATION_PROPERTY_ADDRESS = "LocationAddress";
    private JSONArray values;
    private ListView listView;

    /**
     * Set from the intent action in onCreate, and stays false when there is no action.
     */
    private boolean resultIsRequested;


    /**
     * Called when the activity is first created.
     */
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
            values = new JSONArray(getIntent().getExtras().getString(LOCATION_INTENT_EXTRA));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        LocationAdapter adapter = new LocationAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The intent always targets Step1Activity. In pick mode it only serves as the result data
        // that carries the location extra.
        Intent i = new Intent(this, Step1Activity.class);

        try {
            // Stores the whole picked object as text. Tapping position 2, for example, sends the
            // third element with its LocationName and LocationAddress fields.
            i.putExtra(LOCATION_INTENT_EXTRA, values.getJSONObject(position).toString());

            if(resultIsRequested) {
                // After finish the result reaches CityListActivity or StateListActivity, and each
                // of them sets it as its own result.
                setResult(RESULT_OK, i);
                finish();
            }
            else {
                startActivity(i);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a JSONArray into a view instead of
     * the default toString implementation.
     */
    private class LocationAdapter extends BaseAdapter {
        /**
         * The row count follows the live length of values, so the list shows one row per array
         * element.
         */
        @Override
        public int getCount() {
            return values.length();
        }

        @Override
        public Object getItem(int position) {
            Object o = null;

            try {
                // Returns the raw element, or null when get throws for a position outside the
                // array.
                o = values.get(position);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return o;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so onItemClick relies on position and not on id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getApplicationContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TwoLineListItem rowView;

            // Reuses a recycled row when the ListView gives one, and inflates a new two-line row
            // only when convertView is null.
            if(convertView == null) {
                rowView = (TwoLineListItem) inflater.inflate(R.layout.simple_list_item_2, parent, false);
            }
            else {
                rowView = (TwoLineListItem) convertView;
            }

            try {
                // getString throws when a field is missing. Text set before the throw stays, and
                // the row is returned as it stands.
                JSONObject record = values.getJSONObject(position);
                rowView.getText1().setText(record.getString(LOCATION_PROPERTY_NAME));
                rowView.getText2().setText(record.getString(LOCATION_PROPERTY_ADDRESS));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, goes back to the login home screen.
        goHome(HomeType.Login);
        return true;
    }
}
