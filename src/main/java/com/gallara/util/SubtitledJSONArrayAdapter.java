package com.gallara.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.rxlocalmobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a subtitle from a second property. The row layout must hold both R.id.text1 for the title
 * and android.R.id.text2 for the subtitle.
 */
public class SubtitledJSONArrayAdapter<T,S> extends SimpleJSONArrayAdapter<T> {
	private static final String TAG = "SubtitledJSONArrayAdapter";
	private String subtitleJsonPropertyName;

	public SubtitledJSONArrayAdapter(Context context, JSONArray array, String jsonObjectPropertyName, String subtitleJsonPropertyName) {
		super(context, R.layout.simple_list_item_2, R.id.text1, array, jsonObjectPropertyName);
		this.subtitleJsonPropertyName = subtitleJsonPropertyName;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and fills the title first.
		View rowView = super.getView(position, convertView, parent);
		
		
		try {
		      // display the configured subtitle property of the JSON object
		      JSONObject jsonObj = values.getJSONObject(position);
		      S value = (S) jsonObj.get(subtitleJsonPropertyName);
		      // get the control used as subtitle label by default on two lines item layout
		      TextView label = (TextView) rowView.findViewById(android.R.id.text2);
		      label.setText(value.toString());
		    } catch (JSONException e) {
		      // A missing subtitle property is logged and leaves text2 empty, not a recycled row's text.
		      ((TextView) rowView.findViewById(android.R.id.text2)).setText("");
		      e.printStackTrace();
		    }
		
	    return rowView;
	}
}
