/*
 * Lists the medications of one reminder's medication collection, one row per medication with drug
 * name, directions and a pill image. The collection arrives as JSON in the fragment arguments
 * under COLLECTION_KEY and is parsed with Gson in onCreate, so the arguments must be set before
 * the fragment is created. Each row's image URL is built from the stored security token and the
 * medication's NDC, then handed to the app's shared ImageLoader.
 */
package com.gallara.rxlocal.reminder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.ItemService;
import com.gallara.rxlocal.service.contract.ReminderMedication;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.ImageLoader;

/**
 * Shows details of the medications in a reminder's medication collection.
 */
public class ReminderMedicationDetailFragment extends ListFragment {
    
    /**
     * Argument key whose value must be the JSON of one ReminderMedicationCollection, in the form
     * made by its toJson().
     */
    public static final String COLLECTION_KEY = "medCollection";
    
	ImageLoader imageLoader;
	ReminderMedicationCollection mData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		String collectionJson = getArguments().getString(COLLECTION_KEY);
		// mData keeps the parsed collection; both the adapter and getView read its medication
		// list.
		mData = ReminderMedicationCollection.fromJson(collectionJson);
		
		RxLocalApp app = ((RxLocalApp)getActivity().getApplication());
		imageLoader = app.getImageLoader();
		
        ArrayAdapter<ReminderMedication> adapter = new ArrayAdapter<ReminderMedication>(getActivity(),
                R.layout.list_reminder_medication_detail_row, mData.getMedications()) {
            
        	/**
        	 * Create view instance for each row
        	 */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // create a new view of my layout and inflate it in the row
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View rowView;

                // If we don't have a built view, inflate a new one
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.list_reminder_medication_detail_row, parent, false);
                } else {
                    rowView = convertView;
                }
                
				// Read from mData by position, the same list the adapter was given.
				final ReminderMedication med = mData.getMedications().get(position);
				
				TextView text1 = (TextView)rowView.findViewById(R.id.text1);
				TextView text2 = (TextView)rowView.findViewById(R.id.text2);
				
				text1.setText(med.getDrugName());
				text2.setText(getString(R.string.directions_label) + "\n" + med.getDirections());
				
				ImageView thumbnail = (ImageView)rowView.findViewById(R.id.imgPillView);
				// The token is read from preferences again for every row drawn.
				SecurityToken token = RxLocalPrefs.getSharedPrefs(getActivity()).getSecurityToken();
				// Requests a 75 by 75 image for this NDC, and DisplayImage places it in the row's
				// thumbnail.
				String imageUrl = ItemService.getItemUrl(token, med.getNDC(), getActivity(), 75, 75);
				imageLoader.DisplayImage(imageUrl, thumbnail);
                
                return rowView;
            }
        };

        // Set the list adapter
		setListAdapter(adapter);
	}

}
