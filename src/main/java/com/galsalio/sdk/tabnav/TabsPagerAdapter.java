/*
 * Serves tab fragments and icons to the ViewPager from a TabsController.TabInfo list, indexed by
 * page position.
 */
package com.galsalio.sdk.tabnav;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;

    /**
     * Starts empty, so getCount returns 0 until setTabsData supplies a list.
     */
    private List<TabsController.TabInfo> mFragments = new ArrayList<>();

    public TabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int pos) {
        return mFragments.get(pos).fragment;
    }

    public Drawable getDrawableId(int pos) {
        return mFragments.get(pos).drawable;
    }

    /**
     * Stores the caller's list reference and notifies the pager to re-read the count.
     */
    public void setTabsData(List<TabsController.TabInfo> tabsData) {
        mFragments = tabsData;
        notifyDataSetChanged();
    }
}
