/*
 * Shows the medications attached to one reminder as swipeable pages, one page per medication
 * collection. The reminder is found through the application's ReminderManager by the id in the
 * reminderId extra. Each page is a ReminderMedicationDetailFragment built from its collection
 * serialized to JSON, and the title indicator shows each collection's first name in upper case.
 * When the reminder holds no medications at all, the empty view is filled with a warning. Its menu
 * item, or any other item, closes the screen.
 */
package com.gallara.rxlocal.reminder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.gallara.rxlocal.BaseSecureViewPagerActivity;
import com.gallara.rxlocal.RxLocalApp;
import com.gallara.rxlocalmobile.R;

import java.util.ArrayList;

public class IncomingReminderActivity extends BaseSecureViewPagerActivity {
    public static final String REMINDER_ID_EXTRA = "reminderId";
    Reminder reminder;
    TextView txtDirections;
    ReminderManager rm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reminderId = getIntent().getStringExtra(REMINDER_ID_EXTRA);
        RxLocalApp app = (RxLocalApp) getApplication();
        rm = app.getReminderManager();
        // If no reminder matches the id, nothing below runs: no pager lookup and no adapter.
        reminder = rm.getById(reminderId);

        if (reminder != null) {
            // The count sums medications over all collections; the adapter is still loaded
            // afterwards.
            if (reminder.getTotalMedicationCount() == 0) {
                showEmptyView();
                ((TextView) findViewById(R.id.emptyTitle)).setText(R.string.no_medications_specified);
                ((TextView) findViewById(R.id.emptySubTitle)).setText(R.string.no_reminder_meds_warning);
            }

            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            loadAdapter();
        }
    }

    private void loadAdapter() {
        mFragmentPagerAdapter = new ReminderMedicationFragmentAdapter(getSupportFragmentManager(), reminder.getMedications());
        mViewPager.setAdapter(mFragmentPagerAdapter);
        // The title indicator is linked only after the adapter is set, so it reads this adapter's
        // page titles.
        mTitleIndicator.setViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(0, 0, 0, R.string.ok).setIcon(R.drawable.ic_check);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including home, just closes the activity.
        finish();
        return true;
    }

    private static class ReminderMedicationFragmentAdapter extends
            FragmentStatePagerAdapter {

        private ArrayList<ReminderMedicationCollection> mReminderMedCollections;

        public ReminderMedicationFragmentAdapter(FragmentManager fm, ArrayList<ReminderMedicationCollection> reminderMedCollections) {
            super(fm);
            mReminderMedCollections = reminderMedCollections;
        }

        @Override
        public String getPageTitle(int index) {
            // Example: a collection whose first name is "ann" gets the tab title "ANN".
            return mReminderMedCollections.get(index).getFirstName().toUpperCase();
        }

        @Override
        public Fragment getItem(int index) {
            ReminderMedicationDetailFragment page = new ReminderMedicationDetailFragment();
            ReminderMedicationCollection medCollection = mReminderMedCollections.get(index);
            Bundle bundle = new Bundle();
            // The collection travels as JSON in the fragment arguments, which the framework keeps
            // when this state adapter destroys and recreates a page.
            bundle.putString(ReminderMedicationDetailFragment.COLLECTION_KEY, medCollection.toJson());
            page.setArguments(bundle);
            return page;
        }

        @Override
        public int getCount() {
            return mReminderMedCollections.size();
        }
    }
}
