/*
 * Builds and drives the user profile screen. initUserProfile reuses header and body fragments
 * found by tag or creates them, links the body to this controller, and places both in their
 * containers. setUpUI receives the tab layout and pager, attaches the page listener, installs a
 * new UserProfileBodyAdapter, fills its pages, then builds matching tabs. Adapter pages and tabs
 * follow the same user-type rule, so they line up. The focused page index is kept across setups,
 * and page changes are reported to the tracker.
 */
package com.galsalio.sdk.ui.profiles.controllers;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tabnav.UserProfileFragment;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.adapters.UserProfileBodyAdapter;
import com.galsalio.sdk.ui.profiles.views.UserProfileBodyFragment;
import com.galsalio.sdk.ui.profiles.views.UserProfileHeaderFragment;
import com.galsalio.sdk.ui.video.views.VideoCategoryTab;

public class UserProfileUIController {

    /**
     * Page indices when the private tab exists; for external users the published page is alone at
     * index 0.
     */
    public static final int PRIVATE_TAB_INDEX = 0;
    public static final int PUBLIC_TAB_INDEX = 1;
    final String TAG = DefaultLogger.makeLogTag(UserProfileUIController.class);
    private UserProfileHeaderFragment mHeaderFragment;
    private UserProfileBodyFragment mBodyFragment;
    private GalsalioUser mUser;
    private BaseEntryPointActivity mActivity;
    private TabLayout mTabs;
    /**
     * Last selected page, restored by setUpPager when the pager is set up again.
     */
    private int mFocusedTabIndex;
    private ViewPager mPager;
    private UserProfileBodyAdapter mPageAdapter;

    public UserProfileUIController(BaseEntryPointActivity entryActivity) {
        mActivity = entryActivity;
    }

    /**
     * Looks fragments up by tag first, so a recreated activity reuses the ones the fragment
     * manager kept, then creates any still missing.
     */
    public void initUserProfile() {
        if (mHeaderFragment == null) {
            mHeaderFragment = (UserProfileHeaderFragment)
                    mActivity.getSupportFragmentManager().
                            findFragmentByTag("fragment.user.profile.header");
        }

        if (mBodyFragment == null) {
            mBodyFragment = (UserProfileBodyFragment)
                    mActivity.getSupportFragmentManager().
                            findFragmentByTag("fragment.user.profile.body");
        }

        if (mHeaderFragment == null) {
            mHeaderFragment = UserProfileHeaderFragment.newInstance();
        }

        if (mBodyFragment == null)  {
            mBodyFragment  = UserProfileBodyFragment.newInstance();
        }
        mBodyFragment.setUpUserProfileController(this);
        // commitAllowingStateLoss lets these commits run even after the activity's state was
        // saved, though such a commit is lost if that state is later restored.
        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.user_profile_header_placeholder,
                        mHeaderFragment, "fragment.user.profile.header")
                .commitAllowingStateLoss();

        mActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.user_profile_body_placeholder,
                        mBodyFragment, "fragment.user.profile.body")
                .commitAllowingStateLoss();
    }

    /**
     * category is a tab index; with no tab layout or an out-of-range index nothing happens.
     */
    public void navigateTo(int category) {
        if(mTabs != null) {
            TabLayout.Tab currTab = mTabs.getTabAt(category);
            if (currTab != null) {
                currTab.select();
            }
        }
    }

    /**
     * Detaching and reattaching both fragments in one transaction makes their views be rebuilt;
     * the fragment argument is not used.
     */
    public void refreshFragments(Fragment fragment) {
        if (mHeaderFragment != null && mBodyFragment != null ) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .detach(mHeaderFragment)
                    .detach(mBodyFragment)
                    .attach(mHeaderFragment)
                    .attach(mBodyFragment)
                    .commitAllowingStateLoss();
        }
    }

    private ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
            // Kept so the same page comes back on the next setUpPager.
            mFocusedTabIndex = i;
            trackScreen(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Only indices 0 and 1 are tracked; any other index is ignored.
     */
    private void trackScreen(int i) {
        switch(i) {
            case PRIVATE_TAB_INDEX:
                GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.MAIN_PROFILE_PRIVATE());
                break;
            case PUBLIC_TAB_INDEX:
                GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.MAIN_PROFILE_PUBLIC());
                break;
        }
    }

    /**
     * Order matters: the user must be read before setFragments and setUpTabs, and setUpPager must
     * create the adapter before setFragments fills it.
     */
    public void setUpUI(TabLayout tabs, ViewPager pager, FragmentManager fm) {
        mUser = UserProfileFragment.getCurrentGalsalioUser();
        mTabs = tabs;
        mPager = pager;
        setUpPager(fm);
        mPageAdapter.setFragments();
        setUpTabs();
    }

    private void setUpPager(FragmentManager fm) {
        mPager.addOnPageChangeListener(mPagerListener);
        // Restores the saved page before the adapter is attached.
        mPager.setCurrentItem(mFocusedTabIndex);
        GalsalioCacheManager.getInstance().clearUserProfileCache();
        mPageAdapter = new UserProfileBodyAdapter(fm, mActivity);
        // A new adapter is built on every call but attached only when the pager has none, so on
        // later calls the pager keeps its earlier adapter while setFragments fills the new one.
        if (mPager.getAdapter() == null) {
            mPager.setAdapter(mPageAdapter);
        }
    }

    private void setUpTabs() {

        if (mTabs != null) {
            mTabs.setVisibility(View.VISIBLE);
            // Old tabs are removed first, so repeated setups do not stack them.
            mTabs.removeAllTabs();

            // For external users the tab layout is hidden and no private tab is made; the
            // published tab is still added below.
            if (mUser.getType() == GalsalioUser.UserType.EXTERNAL_LOGGED_USER) {
                mTabs.setVisibility(View.GONE);
            } else {
                String videoType = mActivity.getResources().getString(R.string.galsalio_video_username_private);
                TabLayout.Tab mainTab = mTabs.newTab().setText(videoType);
                View mainTabBtn = mActivity.getLayoutInflater().inflate(R.layout.view_video_category_tabbtn, mTabs, false);
                populateView(mainTabBtn, videoType);
                mainTab.setTag(videoType);
                mTabs.addTab(mainTab);
            }

            String videoType = mActivity.getResources().getString(R.string.galsalio_userprofile_published_tab_title);
            TabLayout.Tab mainTab = mTabs.newTab().setText(videoType);
            View mainTabBtn = mActivity.getLayoutInflater().inflate(R.layout.view_video_category_tabbtn, mTabs, false);
            populateView(mainTabBtn, videoType);
            mainTab.setTag(videoType);
            mTabs.addTab(mainTab);
            // setupWithViewPager links tab selection to the pager and rebuilds the tabs from the
            // pager adapter's page titles.
            mTabs.setupWithViewPager(mPager);
        }
    }

    /**
     * Sets the category button text and tags the view with the same label.
     */
    private void populateView(View btn, String catId) {
        VideoCategoryTab categoryTabBtn = (VideoCategoryTab) btn.findViewById(R.id.category_btn);
        categoryTabBtn.setText(catId);

        btn.setTag(catId);
    }
}
