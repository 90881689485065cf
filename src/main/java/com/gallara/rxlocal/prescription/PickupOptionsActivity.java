/*
 * Lets the user choose store pickup or delivery for a set of selected prescriptions and then
 * submit the refill. The prescriptions and a recently-submitted count arrive as intent extras. The
 * activity posts the prescriptions with the security token to the pickup-options service, and the
 * parsed result fills in the pickup time, delivery address and phone, and decides which menu
 * action appears. The radio group drives a two-child ViewFlipper, and Submit sends a refill
 * request and opens the main menu with the outcome. Across recreation the result and prescriptions
 * are kept in the saved state, so the service is not called again.
 */
package com.gallara.rxlocal.prescription;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureActivity;
import com.gallara.rxlocal.MainMenuActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.service.RefillService;
import com.gallara.rxlocal.service.RxLocalPostRequest;
import com.gallara.rxlocal.service.RxLocalService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocal.service.contract.PickupOptionsResult;
import com.gallara.rxlocal.service.contract.RefillRequest;
import com.gallara.rxlocal.service.contract.RefillResponse;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.RxLocalLogger;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupOptionsActivity extends BaseSecureActivity implements RadioGroup.OnCheckedChangeListener {

	public static final String PRESCRIPTION_INTENT_EXTRA_KEY = "prescription";
	/**
	 * Key for both the intent extra and the saved state; a count above zero shows a warning.
	 */
	public static final String RECENTLY_SUBMITTED_COUNT_KEY = "recentlySubmittedRxCount";

	private RadioButton rdoDelivery;
	private RadioButton rdoPickup;
	private TextView txtDeliveryDisclaimer;
	private TextView txtDeliveryAddress;
	private TextView txtPickupTime;
	private TextView txtRecentlySubmittedWarning;
	private TextView txtComments;
	private RadioGroup radioGroup;
	private TextView txtEarliest;
	private TextView txtPhoneNumber;
	private TextView txtLoadError;
	private TextView txtPrescriptionCount;
	
	/**
	 * Null until pickup options load; while it is null the menu offers Refresh instead of Submit
	 * and the controls stay hidden.
	 */
	private PickupOptionsResult result;
	private Prescription[] prescriptions;
	private ViewFlipper viewFlipper;
	/**
	 * Index of the ViewFlipper child on screen: 0 for pickup details, 1 for delivery details.
	 */
	private int currentLayoutState;
	ImageView imgRefreshCueArrow;
	private int recentlySubmittedRxCount;
	
	/**
	 * Used as menu item IDs, not positions; onOptionsItemSelected switches on them.
	 */
	private final int MENU_POS_REFILL = 2;
	private final int MENU_POS_REFRESH = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "PickupOptionsActivity";
		setContentView(R.layout.activity_pickup_options);
		showHomeAsUp();

		if (savedInstanceState != null) {
			//activity is being reloaded after an orientation change.
			//reload the results and the prescription objects.
			String pickupOptionsJson = savedInstanceState.getString("PickupOptionsJson");
			// The keys read here match those written in onSaveInstanceState; each Parcelable is
			// cast to Prescription into a new array.
			Parcelable[] prescriptionArray = savedInstanceState.getParcelableArray("prescriptions");
			recentlySubmittedRxCount = savedInstanceState.getInt(RECENTLY_SUBMITTED_COUNT_KEY);
			if (pickupOptionsJson != null)
				result = PickupOptionsResult.getFromJson(pickupOptionsJson);
			if (prescriptionArray != null){
				prescriptions = new Prescription[prescriptionArray.length];
				for (int i = 0; i < prescriptionArray.length; i++)
					prescriptions[i] = (Prescription)prescriptionArray[i];
			}
		}
		
		// A new flipper starts on its first child, pickup, so the tracked index starts at 0 to
		// match.
		currentLayoutState = 0;
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		txtDeliveryAddress = (TextView) findViewById(R.id.txtDeliveryAddress);
		txtEarliest = (TextView) findViewById(R.id.txtEarliest);
		txtPickupTime = (TextView) findViewById(R.id.txtPickupTime);
		txtComments = (TextView) findViewById(R.id.comments);
		txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);
		txtRecentlySubmittedWarning = (TextView)findViewById(R.id.txtRecentlySubmittedWarning);
		rdoDelivery = (RadioButton) findViewById(R.id.radioDelivery);
		rdoPickup = (RadioButton) findViewById(R.id.radioPickup);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		txtLoadError = (TextView) findViewById(R.id.txtLoadError);
		imgRefreshCueArrow = (ImageView) findViewById(R.id.imgArrowCue);
		txtPrescriptionCount = (TextView) findViewById(R.id.txtPrescriptionCount);
		txtDeliveryDisclaimer = (TextView) findViewById(R.id.txtInaccuracyWarning);
		txtDeliveryDisclaimer.setMovementMethod(new ScrollingMovementMethod());

		radioGroup.setOnCheckedChangeListener(this);
		
		// Only a fresh start reads the intent; after recreation the saved array is used instead.
		if (prescriptions == null) 
			loadIntentExtras();

		txtPrescriptionCount.setText(String.format(getString(R.string.n_refills_selected), prescriptions.length));
		
		// Without a saved result the controls stay hidden while the service is called; with one,
		// the screen is filled from it with no network round trip.
		if (result == null){
			ToggleControls(false);
			fetchPickupOptions();
		}else{
			ToggleControls(true);
			loadResult();
			loadRecentlySubmittedRxCount();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// The count is always saved, but result and prescriptions only when present, so onCreate
		// treats a missing key as not yet loaded.
		savedInstanceState.putInt(RECENTLY_SUBMITTED_COUNT_KEY, recentlySubmittedRxCount);
		if (result != null)
			savedInstanceState.putString("PickupOptionsJson", result.toJsonString());
		if (prescriptions != null)
			savedInstanceState.putParcelableArray("prescriptions", prescriptions);
	}
	
	@SuppressLint("NewApi")
	private void ToggleControls(boolean enabled){
		radioGroup.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		txtEarliest.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		txtPrescriptionCount.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		imgRefreshCueArrow.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		txtLoadError.setVisibility(!enabled ? View.VISIBLE : View.INVISIBLE);
		txtComments.setEnabled(enabled);
	}
	

	private void fetchPickupOptions(){
		
		// The cue and the error stay hidden during the request and come back only through
		// ToggleControls(false) in onError.
		imgRefreshCueArrow.setVisibility(View.INVISIBLE);
		txtLoadError.setVisibility(View.INVISIBLE);
		JSONObject payload = new JSONObject();
		try {
			JSONArray requestedRefills = new JSONArray();
			for (Prescription p : prescriptions){
				requestedRefills.put(p.toJSONObject());
			}
			// The payload carries the session token and one JSON object per prescription, each
			// built through Gson by Prescription.toJSONObject.
			payload.put("SecurityToken", RxLocalPrefs.getSharedPrefs(this).getSecurityToken().toJsonObject());
			payload.put("RequestedRefills", requestedRefills);
		} catch (JSONException e) {
			// A JSON failure is only logged; the request still goes out with whatever fields were
			// added before it.
			RxLocalLogger.logException(e);
		}

		RxLocalPostRequest task = new RxLocalPostRequest(this, payload.toString(), new RxLocalServiceCallback() {
			@Override
			public void onComplete(Object json) {
				// The result is set before loadResult runs, because loadResult and the menu
				// rebuild it triggers both read this field.
				result = PickupOptionsResult.getFromJson(json.toString());
				loadResult();
				ToggleControls(true);
			}

			@Override
			public void onError(JsonValidationResult result) {
				ToggleControls(false);
			}
		});
		task.execute(RxLocalService.PICKUP_OPTIONS);
	}

	protected void loadResult() {
		// GONE rather than INVISIBLE, so when delivery is unavailable the Delivery button takes no
		// space.
		rdoDelivery.setVisibility(result.isDeliveryAvailable() ? View.VISIBLE : View.GONE);
		@SuppressLint("SimpleDateFormat")
		String pickupTime = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(result.getPickupTime());
		txtPickupTime.setText(pickupTime);
		txtPhoneNumber.setText(result.getDeliveryPhoneNumber());
		// Two lines: the street address, then the city, a comma, the state code, two spaces and
		// the zip.
		String addressBlock = String.format("%s \n %s, %s  %s", result.getDeliveryAddress(), result.getDeliveryCity(), result.getDeliveryStateCode(), result.getDeliveryZipCode());
		txtDeliveryAddress.setText(addressBlock);
		// A null or empty disclaimer leaves the text the view already has.
		if (result.getDeliveryDisclaimer() != null && result.getDeliveryDisclaimer().length() > 0)
			txtDeliveryDisclaimer.setText(result.getDeliveryDisclaimer());
		// Rebuilds the menu so that onCreateOptionsMenu swaps Refresh for Submit now that result
		// is set.
		supportInvalidateOptionsMenu();
	}

	protected void loadIntentExtras() {
		// The count defaults to 0 when the caller leaves it out, which hides the warning.
		Parcelable[] parcels = getIntent().getParcelableArrayExtra(PRESCRIPTION_INTENT_EXTRA_KEY);
		prescriptions = new Prescription[parcels.length];
		for (int i = 0; i < parcels.length; i++){
			prescriptions[i] = (Prescription)parcels[i];
		}
		recentlySubmittedRxCount = getIntent().getIntExtra(RECENTLY_SUBMITTED_COUNT_KEY, 0);
		loadRecentlySubmittedRxCount();
	}
	
	private void loadRecentlySubmittedRxCount(){
		// For example, a count of 2 is filled into the warning string and shown; zero or less
		// hides the view.
		if (recentlySubmittedRxCount > 0){
			txtRecentlySubmittedWarning.setText(String.format(getString(R.string.recently_filled_warning), recentlySubmittedRxCount));
			txtRecentlySubmittedWarning.setVisibility(View.VISIBLE);
		}else{
			txtRecentlySubmittedWarning.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Pickup maps to flipper child 0 and Delivery to child 1, matching currentLayoutState.
		if (checkedId == R.id.radioPickup){
			switchLayoutStateTo(0);
		}else if (checkedId == R.id.radioDelivery){
			switchLayoutStateTo(1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Exactly one action is added: Refresh while no options are loaded, Submit once they are.
		if (result == null){
			MenuItem mi = menu.add(0, MENU_POS_REFRESH, 0, R.string.refresh);
			MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}else{
			MenuItem mi = menu.add(0, MENU_POS_REFILL, 0, R.string.submit_refill);
			MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.findItem(MENU_POS_REFILL).setEnabled((result) != null);
		}
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case MENU_POS_REFILL:
			submitRefills();
			break;
		case MENU_POS_REFRESH:
			fetchPickupOptions();
			break;
		case android.R.id.home:
        	// Up navigation opens the main menu rather than the previous screen.
        	goHome(BaseActivity.HomeType.MainMenu);
		}
		return true;
	}


	/**
	 * Triggers fx for switching between Pickup details and Delivery details.  Use viewFlipper to change to displayed subview.
	 */
	public void switchLayoutStateTo(int switchTo) {

		// Steps one child at a time until the index matches. Going from 0 to 1 runs one showNext
		// with the in-from-right and out-to-left animations; going from 1 to 0 runs one
		// showPrevious with their mirrors.
		while (currentLayoutState != switchTo) {
			if(currentLayoutState > switchTo) {
				currentLayoutState--;
				viewFlipper.setInAnimation(inFromLeftAnimation());
				viewFlipper.setOutAnimation(outToRightAnimation());
				viewFlipper.showPrevious();
			}
			else {
				currentLayoutState++;
				viewFlipper.setInAnimation(inFromRightAnimation());
				viewFlipper.setOutAnimation(outToLeftAnimation());
				viewFlipper.showNext();
			}
		}
	}

	/**
	 * Handles the refill response and returns to the main menu.
	 */
	private void loadRefillResponse(JSONObject json){
		// Stays null when parsing fails; the main menu still opens, but without the pickup time
		// and mode extras.
		RefillResponse response = null;
		try{
			response = new RefillResponse(json);
		}catch(JSONException e){
			Toast.makeText(PickupOptionsActivity.this, "Unable to process refill response.", Toast.LENGTH_LONG).show();
			RxLocalLogger.logException(e);
		}
		Intent i = new Intent(this, MainMenuActivity.class);
		if (response != null){
			// The pickup time goes as epoch milliseconds, and the mode is read from the Pickup
			// radio at the moment the response arrives.
			i.putExtra(MainMenuActivity.INTENT_EXTRA_PICKUP_TIME, response.getPickupTime().getTime());
			i.putExtra(MainMenuActivity.INTENT_EXTRA_IS_PICKUP, rdoPickup.isChecked());
		}
		startActivity(i);	
	}

	/**
	 * Makes async request to submit refills to the service.
	 */
	private void submitRefills(){
		RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
		RefillRequest request = new RefillRequest(PickupOptionsActivity.this, prefs.getSecurityToken());
		request.setComments(txtComments.getText().toString());
		// result is non-null here, because the Submit item exists only once it is set.
		request.setPickupTimeGiven(result.getPickupTime());
		request.setIsPickup(rdoPickup.isChecked());
		request.setPhoneNumber(result.getDeliveryPhoneNumber());
		request.setPrescriptions(prescriptions);
		RefillService.submitRefillRequest(PickupOptionsActivity.this, request, new RxLocalServiceCallback(){
			@Override
			public void onComplete(Object json) {
				loadRefillResponse((JSONObject)json);
			}

			@Override
			public void onError(JsonValidationResult result) {
				// Shows the service's error text when one is given; a null validation result shows
				// nothing.
				if (result != null)
					Toast.makeText(PickupOptionsActivity.this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
			
		});
	}
	
	/**
	 * Animations for moving views in and out.
	 */	
	protected Animation inFromRightAnimation() {

		// Offsets are fractions of the parent's width: x runs from 1.0 (one full width to the
		// right) to 0, and y stays fixed.
		Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromRight.setDuration(300);
	    // All four animations last 300 ms and speed up as they go.
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	    }


	/**
	 * Pairs with inFromRight for a forward flip: the old view moves from 0 to one width left.
	 */
	protected Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
		outToLeft.setDuration(300);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}

	protected Animation inFromLeftAnimation() {

		// Mirror of inFromRight for a backward flip: the new view enters from one width left.
		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromLeft.setDuration(300);
	    inFromLeft.setInterpolator(new AccelerateInterpolator());
	    return inFromLeft;
	}


	protected Animation outToRightAnimation() {
		// Pairs with inFromLeft: the old view exits one width to the right.
		Animation outToRight = new TranslateAnimation(
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f

	    );
		outToRight.setDuration(300);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}
}
