/*
 * Sets up a secure paging screen. onCreate inflates activity_view_pager and finds the pager and
 * its title indicator, which subclasses then fill. showEmptyView replaces both with the layout's
 * empty view.
 */
package com.gallara.rxlocal;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gallara.rxlocalmobile.R;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * Base for secure screens that page through fragments under a title indicator. A subclass sets
 * mFragmentPagerAdapter on mViewPager and binds mTitleIndicator to it, or shows the empty view.
 */
public abstract class BaseSecureViewPagerActivity extends BaseSecureFragmentActivity {

    protected ViewPager mViewPager;
    protected FragmentStatePagerAdapter mFragmentPagerAdapter;
    protected TitlePageIndicator mTitleIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs before this screen's layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        // Both lookups depend on setContentView above. Called any earlier, findViewById would
        // return null and the fields would stay null.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTitleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
    }

    /**
     * Needs onCreate to have run first, because it uses both fields. It hides the indicator
     * together with the pager so only the empty view is left showing.
     */
    protected void showEmptyView() {
        mViewPager.setVisibility(View.GONE);
        mTitleIndicator.setVisibility(View.GONE);
        findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
    }
}
