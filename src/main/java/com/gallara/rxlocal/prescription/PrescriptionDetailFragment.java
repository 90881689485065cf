/*
 * Shows the details of one prescription passed in through the fragment arguments. onCreate reads
 * the Prescription and takes the app's shared ImageLoader. onCreateView inflates the layout, looks
 * up the views and fills the text fields once. onResume then asks the loader for the pill image
 * into imgView, using a URL built from the stored security token and the prescription's NDC. The
 * Fragment lifecycle runs onCreate, then onCreateView, then onResume, which is what lets each step
 * rely on the fields set by the one before.
 */
package com.gallara.rxlocal.prescription;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.security.SecurityToken;
import com.gallara.rxlocal.service.ItemService;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.ImageLoader;

public class PrescriptionDetailFragment extends Fragment {
	/**
	 * Argument key under which the creator must put a Parcelable Prescription; getArguments()
	 * returns null for a fragment created without arguments, so such a fragment cannot be created.
	 */
	public static final String PRESCRIPTION_ARG = "prescription";

	private TextView txtDrugName;
	private TextView txtStatus;
	private TextView txtPatientName;
	private TextView txtLastFilled;
	private TextView txtDaysSupply;
	private TextView txtExpires;
	private TextView txtRefills;
	private TextView txtImprintSideA;
	private TextView txtImprintSideB;
	private TextView txtImprintDescription;
	private ImageView imgView;
	
	/**
	 * The application's shared loader, taken in onCreate and used on each resume to fill imgView.
	 */
	ImageLoader imageLoader;
	
	Prescription currentRx;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentRx = getArguments().getParcelable(PRESCRIPTION_ARG);
		RxLocalApp app = (RxLocalApp)getActivity().getApplication();
		
		imageLoader = app.getImageLoader();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// load the pill image
		SecurityToken token = RxLocalPrefs.getSharedPrefs(getActivity()).getSecurityToken();
		// Rebuilt on every resume, so the URL always uses whatever token is stored at that moment.
		String imageUrl = ItemService.getItemUrl(token, currentRx.getNDC(), getActivity());
		
		this.imageLoader.DisplayImage(imageUrl, this.imgView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.prescription_detail_fragment, container, false);

		findViews(v);
		
		
		// Must follow findViews, because it writes into the TextView fields that findViews
		// assigns.
		loadPrescription();
		
		return v;
	}
	
	private void findViews(View v) {
		this.txtDrugName = (TextView)v.findViewById(R.id.txtDrugName);
		this.txtStatus = (TextView)v.findViewById(R.id.txtStatus);
		this.txtPatientName = (TextView)v.findViewById(R.id.txtPatientName);		
	    this.txtLastFilled = (TextView)v.findViewById(R.id.txtLastFilled);
	    this.txtDaysSupply = (TextView)v.findViewById(R.id.txtDaysSupply);
	    this.txtExpires = (TextView)v.findViewById(R.id.txtExpires);
	    this.txtRefills = (TextView)v.findViewById(R.id.txtRefills);
	    this.txtImprintDescription = (TextView)v.findViewById(R.id.txtImprintDescription);
	    this.txtImprintSideA = (TextView)v.findViewById(R.id.txtImprintSideA);
	    this.txtImprintSideB = (TextView)v.findViewById(R.id.txtImprintSideB);
	    this.imgView = (ImageView)v.findViewById(R.id.imgPillView);
	}
	
	private void loadPrescription() {
		this.txtDrugName.setText(currentRx.getDrugName());
		this.txtStatus.setText(currentRx.getStatusText());
		this.txtPatientName.setText(currentRx.getPatientName());
		this.txtDaysSupply.setText(Integer.toString(currentRx.getDaysSupply()));
		this.txtRefills.setText(Integer.toString(currentRx.getRefillsRemaining()));
		this.txtImprintDescription.setText(currentRx.getItemImprintDescription());
		
		// A non-empty imprint is shown after its localized label, for example imprint "A12"
		// becomes "<side one label>: A12"; a null or empty imprint clears the view instead of
		// showing a bare label.
		if (!TextUtils.isEmpty(currentRx.getItemImprintSide1())) {
			String side1Description = String.format("%s: %s", getString(R.string.side_one), currentRx.getItemImprintSide1());
			this.txtImprintSideA.setText(side1Description);
		} else {
			this.txtImprintSideA.setText(null);
		}
		
		if (!TextUtils.isEmpty(currentRx.getItemImprintSide2())) {
			String side2Description = String.format("%s: %s", getString(R.string.side_two), currentRx.getItemImprintSide2());
			this.txtImprintSideB.setText(side2Description);
		} else {
			this.txtImprintSideB.setText(null);
		}
		
		// Uses the short date format from the device's locale and settings, so the same date reads
		// differently across devices.
		java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(getActivity());

		// A null expiration or last-filled date is shown as "?" rather than left blank.
		if (currentRx.getExpiration() != null)
			this.txtExpires.setText(format.format(currentRx.getExpiration()));
		else 
			this.txtExpires.setText("?");
		if (currentRx.getLastFilled() != null)
			this.txtLastFilled.setText(format.format(currentRx.getLastFilled()));
		else 
			this.txtLastFilled.setText("?");
	}
}
