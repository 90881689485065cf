/*
 * Shows a patient's profile as swipeable pages, one per non-empty section. onCreate reads the
 * patient id from the launching intent and posts a profile request with the stored security token.
 * When the response completes, it is parsed into a PocketProfile and the pager adapter is
 * installed; until then the pager has no adapter. The inner adapter fixes its page list when it is
 * built and fills each page with a ProfileListFragment whose rows come from the profile.
 * Prescriber rows open the phone dialer.
 */
package com.gallara.rxlocal.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.BaseSecureViewPagerActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocal.service.RxLocalPostRequest;
import com.gallara.rxlocal.service.RxLocalService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;
import com.gallara.util.ListProperty;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PocketProfileActivity extends BaseSecureViewPagerActivity {
    public static final String PATIENT_ID_EXTRA_KEY = "PatientID";
    private AdapterView.OnItemClickListener mCallOnSelectedListener;
    private String patientId;
    private PocketProfile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent is expected to carry PATIENT_ID_EXTRA_KEY in its extras.
        patientId = getIntent().getExtras().getString(PATIENT_ID_EXTRA_KEY);

        showHomeAsUp();

        RxLocalPrefs prefs = RxLocalPrefs.getSharedPrefs(this);
        JSONObject payload = PocketProfile.getRequestPayload(prefs.getSecurityToken(), patientId);

        // Kept in a field so the pager adapter can attach it to the prescriber tab.
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call,
        // so no call permission is needed.
        mCallOnSelectedListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows in the prescriber list carry the phone number as their value; for example,
                // the value 5551234 becomes the URI tel:5551234.
                ListProperty property = (ListProperty) parent.getItemAtPosition(position);
                String uri = String.format("tel:%s", property.getValue().toString());

                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(uri));
                startActivity(callIntent);
            }

        };

        RxLocalPostRequest task = new RxLocalPostRequest(this, payload.toString(),
                new RxLocalServiceCallback() {

                    @Override
                    public void onError(JsonValidationResult result) {

                    }

                    @Override
                    public void onComplete(Object json) {
                        // The response is treated as a JSON object, so a result of any other type
                        // fails this cast.
                        processProfileResponse((JSONObject) json);
                    }
                });

        task.execute(RxLocalService.PATIENT_PROFILE);
    }

    private void processProfileResponse(JSONObject json) {
        try {
            // A missing Profile object, or a missing section inside it, throws JSONException and
            // ends in the error dialog; the pager then stays without an adapter.
            JSONObject profileJson = json.getJSONObject(PocketProfile.PROFILE_JSON_KEY);
            profile = new PocketProfile(profileJson);

            loadProfile();
        } catch (JSONException e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.unexpected_error));

            alert.show();

            e.printStackTrace();
        }
    }

    private void loadProfile() {
        // mFragmentPagerAdapter, mViewPager and mTitleIndicator come from the base class. The
        // indicator is bound after setAdapter so that it sees the new adapter's pages and titles.
        mFragmentPagerAdapter = new ProfileFragmentPagerAdapter(this,
                getSupportFragmentManager(), profile);

        mViewPager.setAdapter(mFragmentPagerAdapter);
        mTitleIndicator.setViewPager(mViewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow turned on in onCreate, leads back to the
        // main menu and is reported as handled.
        goHome(BaseActivity.HomeType.MainMenu);
        return true;
    }

    private class ProfileFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private PocketProfile mProfile;
        private Context mContext;
        /**
         * Computed once in the constructor. Pager index i maps to entry i here, which keeps
         * getPageTitle, getItem, instantiateItem and getCount consistent. Later changes to the
         * profile do not change the pages.
         */
        private ArrayList<PocketProfile.ProfilePropertyType> mValidPropertyList;

        public ProfileFragmentPagerAdapter(Context context, FragmentManager fm,
                PocketProfile profile) {
            super(fm);

            mProfile = profile;
            mContext = context;
            mValidPropertyList = mProfile.getValidPropertyTypeList();
        }

        @Override
        public String getPageTitle(int index) {
            // For example, with pages [Medications, Allergen], index 1 gives R.string.allergies.
            int resId = mValidPropertyList.get(index).getDescriptionResId();
            return mContext.getString(resId);
        }

        /**
         * Allergens and insurance use the horizontal row layout; medications and prescribers use
         * the vertical one. Only prescriber rows get the dial listener.
         */
        @Override
        public Fragment getItem(int index) {
            ProfileListFragment listFrag = new ProfileListFragment();

            Bundle bundle = new Bundle();
            ArrayList<ListProperty> properties;
            boolean isHorizontal = false;

            switch (mValidPropertyList.get(index)) {
                case Allergen:
                    properties = mProfile.getAllergenPropertyList();
                    isHorizontal = true;
                    break;
                case Insurance:
                    properties = mProfile.getInsurancePropertyList();
                    isHorizontal = true;
                    break;
                case Medications:
                    properties = mProfile.getPrescriptionPropertyList();
                    break;
                case Prescriber:
                    properties = mProfile.getPrescriberPropertyList();
                    listFrag.setOnItemClickListener(mCallOnSelectedListener);
                    break;
                default:
                    properties = new ArrayList<ListProperty>();
                    break;
            }

            // The rows travel as fragment arguments, so they come back when the fragment is
            // recreated; the click listener does not, and instantiateItem sets it again.
            bundle.putParcelableArrayList(ProfileListFragment.DATA_KEY, properties);
            bundle.putBoolean(ProfileListFragment.IS_HORIZONTAL_KEY, isHorizontal);
            listFrag.setArguments(bundle);

            return listFrag;
        }

        /**
         * A page restored after a configuration change comes back without getItem, so the
         * prescriber page gets the dial listener here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            ProfileListFragment listFrag = (ProfileListFragment) super.instantiateItem(container, index);
            if (mValidPropertyList.get(index) == PocketProfile.ProfilePropertyType.Prescriber) {
                listFrag.setOnItemClickListener(mCallOnSelectedListener);
            }
            return listFrag;
        }

        @Override
        public int getCount() {
            // Zero when every section is empty, which leaves the pager blank.
            return mValidPropertyList.size();
        }

    }

}
