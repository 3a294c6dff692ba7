/*
 * Supplies the category tabs of a ViewPager from a list of category and fragment pairs.
 * setCategories rebuilds that list and keeps an existing fragment for each category that exactly
 * matches an old one. getItemId returns the category's unique id, which FragmentPagerAdapter uses
 * to find a fragment it already holds. getItemPosition tells the pager whether a page moved or
 * must be dropped, and refreshFeedTab uses a one-shot flag there to make the feeds tab be rebuilt.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.video.controller.CategoryTabInfo;
import com.galsalio.sdk.ui.video.controller.VideoFragmentType;
import com.galsalio.sdk.ui.video.list.AbstractVideoListFragment;
import com.galsalio.sdk.ui.video.list.DummyVideoFragment;
import com.galsalio.sdk.ui.video.list.PrivateVideosFragment;
import com.galsalio.sdk.ui.video.list.UserFeedsFragment;
import com.galsalio.sdk.ui.video.list.VideoCategoryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link FragmentPagerAdapter} manages filtered/categorized video tabs.
 */
public class VideoCategoryPageAdapter extends FragmentPagerAdapter {

    public static final String TAG = DefaultLogger.makeLogTag(VideoCategoryPageAdapter.class);
    /**
     * Replaced as a whole by setCategories; index order is page order.
     */
    private List<CategoryFragment> mFragments;
    /**
     * Set by refreshFeedTab and cleared by the first getItemPosition call that returns
     * POSITION_NONE for a feeds page.
     */
    private boolean mIsFeedTabRefreshNeeded;

    public VideoCategoryPageAdapter(FragmentManager fm) {
        super(fm);
        mFragments = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        DefaultLogger.i(TAG, "getItem - " +position);
        // FragmentPagerAdapter calls this only when it has no fragment stored for this position's
        // item id.
        return mFragments.get(position).fragment;
    }

    /** Gives each page the unique ID of its category. */
    @Override
    public long getItemId(int position) {
        // Because stored fragments are looked up by this id, a category keeps its fragment when
        // its tab index changes.
        return mFragments.get(position).category.uniqueId();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are matched by fragment identity; a found fragment reports its current index, and
        // one no longer in the list returns POSITION_NONE so the pager removes it.
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i).fragment == object) {
                // Returns POSITION_NONE once for the feeds page while the flag is set, which makes
                // the pager drop and recreate it; clearing the flag keeps later calls normal.
                if (mFragments.get(i).category.type == VideoFragmentType.MYFEEDS && mIsFeedTabRefreshNeeded) {
                    mIsFeedTabRefreshNeeded = false;
                    return POSITION_NONE;
                } else {
                    return i;
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        DefaultLogger.d(TAG, "instantiateItem - " + obj);
        return obj;
    }


    /**
     * Sets the page categories.  Will either reuse existing fragments (if the categories match is possible)
     * or create new fragments.
     * @param categories the list of video categories to display
     */
    public void setCategories(List<CategoryTabInfo> categories) {

        DefaultLogger.d(TAG, "setCategories");
        List<CategoryFragment> categoryFragments = new ArrayList<>();
        // Matched entries are removed from this copy, so one old fragment is reused for at most
        // one new category. Old [A, B] and new [B, C] give B its old fragment, a fresh one for C,
        // and A's fragment is dropped.
        List<CategoryFragment> copyBackUpOfCurrentFragments = new ArrayList<>(mFragments);
        
        // load fragments from back-up first
        for (CategoryTabInfo category : categories) {

            CategoryFragment match = null;
            for (CategoryFragment catfr : copyBackUpOfCurrentFragments) {
                if (catfr.category.matchesExact(category)) {
                    match = catfr;
                    break;
                }
            }

            if (match != null) {
                DefaultLogger.d(TAG, "setCategories - fragment match : " + category);
                copyBackUpOfCurrentFragments.remove(match);
                // The pair holds the new category object with the reused fragment.
                categoryFragments.add(new CategoryFragment(category, match.fragment));
            }
            else {
                DefaultLogger.d(TAG, "setCategories - create new fragment : " + category);
                categoryFragments.add(new CategoryFragment(category, createFragment(category)));
            }

        }

        mFragments = categoryFragments;
        DefaultLogger.i(TAG, "notifyDataSetChanged");
        // If notifying fails the stack trace is printed, and the new list stays in place.
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Fragment createFragment(CategoryTabInfo category) {

        Fragment newFrag = null;
        // Only PUBLIC fragments receive category data; PRIVATE and MYFEEDS create their own, and
        // any other type gets DummyVideoFragment.
        if (category.type == VideoFragmentType.PUBLIC) {
            newFrag = VideoCategoryFragment.newInstance(category.getPublicCategoryData());
        }
        else if (category.type == VideoFragmentType.PRIVATE) {
            newFrag = PrivateVideosFragment.newInstance();
        }
        else if (category.type == VideoFragmentType.MYFEEDS) {
            newFrag = UserFeedsFragment.newInstance();
        }
        else {
            newFrag = DummyVideoFragment.newInstance();
        }


        return newFrag;
    }



    public void setScrollVideoId(String anchorVideoId) {
        // The anchor id is passed to every list fragment; other fragment types are skipped.
        for (CategoryFragment frag : mFragments) {
            if (frag.fragment instanceof AbstractVideoListFragment) {
                ((AbstractVideoListFragment) frag.fragment).setScrollVideoId(anchorVideoId);
            }
        }
    }

    public void refreshFeedTab(){
        mIsFeedTabRefreshNeeded = true;
        // Notifying makes the pager call getItemPosition for each page, where the flag drops the
        // feeds page.
        this.notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).category.getTitle();
    }

    private static class CategoryFragment {

        public CategoryTabInfo category;
        public Fragment fragment;

        private CategoryFragment(CategoryTabInfo category, Fragment fragment) {
            this.category = category;
            this.fragment = fragment;
        }
    }

}
