/*
 * Passes each tab selection, unselection and reselection first to the base ViewPager listener,
 * which moves the pager to the selected tab's page, and then to the wrapped listener. This lets
 * the TabLayout's single listener slot serve both.
 */
package com.galsalio.sdk.utils;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

public class DualOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {

    private TabLayout.OnTabSelectedListener mListener;

    public DualOnTabSelectedListener(ViewPager viewPager, TabLayout.OnTabSelectedListener listener) {
        super(viewPager);
        mListener = listener;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
        mListener.onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        super.onTabUnselected(tab);
        mListener.onTabUnselected(tab);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        super.onTabReselected(tab);
        mListener.onTabReselected(tab);
    }
}
