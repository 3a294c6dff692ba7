/*
 * Wires a profile screen's ViewPager and sliding tab strip to a page adapter built for one user,
 * and keeps a notification badge on the tabs current. The constructor does all setup in a fixed
 * order. It creates the REST client and the badge controller first, because the page listener and
 * the tab setup both use them. It then builds the pages and the tabs, and finally selects the
 * requested tab. Selecting the notifications page clears notifications through the badge
 * controller. The badge is refreshed once during tab setup and again through a shared preferences
 * listener.
 */
package com.galsalio.sdk.ui.profiles.controllers;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galsalio.customviews.SlidingTabLayout;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.adapters.UserProfileBodyAdapter;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoFocusEvent;

public class UserProfileBodyUIController {
    final String TAG = "UserProfileBodyUIController";
    public final static int PUBLISHED_TAB_INDEX = 0;
    public final static int NOTIFICATION_TAB_INDEX = 1;

    public NotificationBadgeController badgeController;

    BaseEntryPointActivity activity;
    private static int mNotiCount = 0;
    private ViewPager pager;
    private VideoRestAPI restAPI;
    private SlidingTabLayout mTabLyt;
    UserProfileBodyAdapter pageAdapter;
    int focusedTabIndex;
    private GalsalioUser user;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * inline anonymous listener could be collected and stop firing. It forwards changes under the
     * notification count key to the badge controller.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == NotificationBadgeController.NOTIFICATION_COUNT_NAME)
                badgeController.updateNotiCount();
        }
    };
    /**
     * focusedTabIndex is the pager position shown first, and mTabLyt may be null, which skips all
     * tab and badge setup.
     */
    public UserProfileBodyUIController(BaseEntryPointActivity activity, GalsalioUser user, ViewPager pager, int focusedTabIndex, SlidingTabLayout mTabLyt) {
        this.activity = activity;
        this.pager = pager;
        this.focusedTabIndex = focusedTabIndex;
        this.user = user;
        this.mTabLyt = mTabLyt;
        restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

        badgeController = new NotificationBadgeController(activity, mTabLyt);

        setUpViewPager();
        setTabsLayout();
        // The page listener is already attached here, so a move to a tab other than the pager's
        // current one goes through onPageSelected. Starting on the notifications tab therefore
        // also clears its notifications.
        pager.setCurrentItem(focusedTabIndex);
    }

    private void setUpViewPager() {
        GalsalioCacheManager.getInstance().clearUserProfileCache();
        pageAdapter = new UserProfileBodyAdapter(activity.getSupportFragmentManager(), activity, user);
        pageAdapter.setFragments();

        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Posted on every page change, whichever tab is chosen, before the notifications
                // check.
                VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS, null, true));
                if (pageAdapter.isNotificationsTab(position)) {
                    badgeController.clearNotifications(restAPI);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

        });
    }

    private void setTabsLayout() {
        // With no tab strip, nothing below runs: the badge is never refreshed and the preferences
        // listener is never registered, though the pager itself still works.
        if(mTabLyt != null) {
            mTabLyt.setDistributeEvenly(true);
            mTabLyt.setCustomTabView(R.layout.view_user_profile_tab_lyt, R.id.tabText, R.id.notiCount);

            // For an external user the strip is hidden, but it is still bound to the pager and
            // still gets the badge update below.
            if (user.isExternal()) {
                mTabLyt.setSelectedTabVisiblity(false);
                mTabLyt.setVisibility(View.GONE);
            }
            mTabLyt.setViewPager(pager);
            // Runs after setViewPager, so the custom tab views built from the layout with the
            // notiCount id exist when the count is written.
            badgeController.updateNotiCount();
            SharedPreferences preferences = GalsalioContext.config().getSharedPrefs(activity.getApplicationContext());
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }
}
