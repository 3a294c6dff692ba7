/*
 * Supplies one ShopListFragment page per category to a ViewPager, titled with the category name.
 * All fragments are created up front in the constructor, indexed by category position, and kept in
 * a list. Bundle removal, selection and age changes are then forwarded to every page, not only the
 * visible one.
 */
package com.galsalio.sdk.ui.shop.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharCategory;
import com.galsalio.sdk.ui.shop.ShopListFragment;

import java.util.ArrayList;
import java.util.List;

public class ShopPageAdapter extends FragmentPagerAdapter {

    private List<CharCategory> categories;

    private List<ShopListFragment> fragments;

    public ShopPageAdapter(FragmentManager fm, List<CharCategory> cats) {
        super(fm);
        categories = cats;
        fragments = new ArrayList<ShopListFragment>();
        for (int pos = 0; pos < categories.size(); pos++) {
            // Each fragment is given only its position, which matches the index of its category in
            // the list.
            ShopListFragment fragment = ShopListFragment.newFragment(pos);
            fragments.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // Counts come from categories, while pages come from fragments built from that same size
        // at construction.
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).name;
    }

    public ShopListFragment getFragment(int position) {
        return fragments.get(position);
    }

    public void removeBundle(CharBundle bundle)
    {
        for (ShopListFragment fragment : fragments)
        {
            fragment.removeBundle(bundle);
        }
    }
    public void setSelectedBundle(int bundleId)
    {
        for (ShopListFragment fragment : fragments)
        {
            fragment.setSelectedBundle(bundleId);
        }
    }

    public void onAgeUpdated() {
        for (ShopListFragment fragment : fragments)
        {
            fragment.onAgeUpdated();
        }
    }

    public CharBundle selectFirstBundle() {
        // Gives null when there are no pages or the first page shows no bundles; otherwise the
        // first bundle of the first page.
        if(fragments.size() == 0) return null;

        List<CharBundle> bundles = fragments.get(0).getBundlesToShow();
        return bundles.size() == 0 ? null : bundles.get(0);
    }
}
