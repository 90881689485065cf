/*
 * Backs a list view with a JSONArray of objects, showing one configured property of each object as
 * the text of a row layout. getView reuses a recycled row or inflates rowViewResource, then writes
 * into the TextView found by textViewResourceId. getCount and getItem read the same array.
 */
package com.gallara.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJSONArrayAdapter<PropertyType> extends BaseAdapter {
  protected final Context    context;
  protected final JSONArray  values;
  protected int    textViewResourceId;
  protected int    rowViewResource;
  protected String jsonObjectPropertyName;

  public SimpleJSONArrayAdapter(Context context, int rowResource, int textViewResourceId, JSONArray array, String jsonObjectPropertyName) {
    this.context = context;
    this.values = array;
    this.rowViewResource = rowResource;
    this.textViewResourceId = textViewResourceId;
    this.jsonObjectPropertyName = jsonObjectPropertyName;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    View rowView = convertView;
    if (rowView == null) {
      // custom layout for the row view
      rowView = inflater.inflate(rowViewResource, parent, false);
    }
    // get the control used as row label
    TextView label = (TextView) rowView.findViewById(textViewResourceId);
    try {
      // display the configured property of the JSON object as label text
      JSONObject jsonObj = values.getJSONObject(position);
      // The cast to PropertyType is unchecked and erased, so only toString is used. A missing
      // property or a non-object element throws JSONException, and the row then shows the
      // exception message instead.
      PropertyType value = (PropertyType) jsonObj.get(jsonObjectPropertyName);
      label.setText(value.toString());
    } catch (JSONException e) {
      label.setText(e.getMessage());
      e.printStackTrace();
    }
    return rowView;
  }
  
  

  @Override
	public int getCount() {
		// A null array gives an empty list.
		return values != null 
				? values.length()
				: 0;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public JSONObject getItem(int position) {
			JSONObject jsonObject = null;
			try {
				// An out-of-range or non-object entry gives null instead of throwing.
				jsonObject = values.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonObject;
	}
}
