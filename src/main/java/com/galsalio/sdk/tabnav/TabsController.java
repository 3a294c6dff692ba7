/*
 * Builds the five main tabs (feed, browse, create, chats, profile) and wires them into a ViewPager
 * through TabsPagerAdapter and into an IconifiedSlidingTabLayout that reports selections back
 * here. The constructor order matters: the pager adapter must exist before fillTabs hands it the
 * tab list, and the pager must have its adapter before the tab strip is bound to it. Badge counts
 * come from NotificationBadgeController and ChatBadgeController, kept current by a
 * shared-preference listener. Otto handlers switch tabs, refresh tabs after login and reload the
 * story picker after an age change; refreshes work by detaching and re-attaching fragments.
 */
package com.galsalio.sdk.tabnav;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.customviews.IconifiedSlidingTabLayout;
import com.galsalio.customviews.SlidingTabLayout;
import com.galsalio.sdk.R;
import com.galsalio.sdk.chat.ChatBadgeController;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.chat.views.ChatPickerFragment;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.video.BrowseVideosFragment;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoFocusEvent;
import com.galsalio.sdk.ui.video.list.UserFeedsFragment;
import com.galsalio.sdk.utils.ottoevents.DisableSelectionModeEvent;
import com.galsalio.sdk.utils.ottoevents.LoginSuccessEvent;
import com.galsalio.sdk.utils.ottoevents.OnAgeUpdatedEvent;
import com.galsalio.sdk.utils.ottoevents.TabNavigationEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TabsController implements SlidingTabLayout.ISlidingTabSelectedListener {

    public static String TAG = DefaultLogger.makeLogTag(TabsController.class);

    /**
     * Positions into mTabs. These values hold only while fillTabs adds the tabs in the order feed,
     * browse, create, chats, profile.
     */
    public static final int TAB_MY_FEED = 0;
    public static final int TAB_BROWSE = 1;
    public static final int TAB_CREATION = 2;
    public static final int TAB_CHATS = 3;
    public static final int TAB_USER_PROFILE = 4;


    /**
     * Per-tab data: the page fragment, its tab icon, the toolbar items to show and which header
     * buttons apply. Fields that are never assigned keep Java defaults, so hasChatButton is true
     * only for the chats tab, and menuItems stays null for the create and chats tabs.
     */
    public class TabInfo {

        public String title;
        public Fragment fragment;
        public Drawable drawable;
        public EnumSet<ToolbarItem> menuItems;
        public boolean hasCreateButton;
        public boolean hasSearchButton;
        public boolean hasChatButton;

    }

    /**
     * Badge text view supplied by the host through setNotiCountView. updateNotiCount and
     * clearNotifications dereference it, so it must be set before a notification count change or a
     * clear.
     */
    private TextView mNotiCountView;
    private List<TabInfo> mTabs = new ArrayList<>();
    private TabInfo homeTab;
    private TabInfo chatsTab;
    private TabInfo createTab;
    private TabInfo userProfileTab;
    private TabInfo videosTab;

    private NotificationBadgeController mBadgeController;
    private ChatBadgeController mChatBadgeController;

    private final TabsPagerAdapter mPagerAdapter;
    private final ViewPager mViewPager;
    private final FragmentActivity mActivity;
    private final IconifiedSlidingTabLayout mTabLayout;

    private final VideoRestAPI mRestApi;

    public TabsController(FragmentActivity activity, ViewPager pager, IconifiedSlidingTabLayout tabLayout) {
        mActivity = activity;
        mViewPager = pager;
        mTabLayout = tabLayout;
        // Registers this controller as the selection listener so onTabSelected runs on tab
        // changes.
        mTabLayout.setTabListener(this);

        FragmentManager fm = activity.getSupportFragmentManager();
        mPagerAdapter = new TabsPagerAdapter(activity, fm);

        fillTabs();

        mViewPager.setAdapter(mPagerAdapter);
        // With five tabs, a limit of 4 keeps every page alive: from tab 0, pages 1 through 4 all
        // lie within four positions, so switching tabs never destroys a tab fragment's view.
        mViewPager.setOffscreenPageLimit(4);

        mTabLayout.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.accent_brand));
        mTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.neutral_light));
        mTabLayout.setDistributeEvenly(true);
        // Bound after setAdapter so the strip can read the page count from the adapter.
        mTabLayout.setViewPager(mViewPager);
        mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

        // Called last; it creates mBadgeController, which updateNotiCount and clearNotifications
        // rely on.
        initChatNotificationsCounter();
    }

    public void setNotiCountView(TextView view) {
        mNotiCountView = view;
        updateNotiCount();
    }

    /**
     * Null or empty text hides the badge; any other text, for example "3", is shown as-is.
     */
    public void updateNotiCount() {
        String text = mBadgeController.getNotiCount();
        if (TextUtils.isEmpty(text)) {
            mNotiCountView.setVisibility(View.GONE);
        } else {
            mNotiCountView.setText(text);
            mNotiCountView.setVisibility(View.VISIBLE);
        }
    }

    private void initChatNotificationsCounter() {
        mBadgeController = new NotificationBadgeController(mActivity, mTabLayout);
        // Pushes the current chat count onto the tab layout before any preference change arrives.
        mBadgeController.updateChatNotiCount();
        mChatBadgeController = new ChatBadgeController(mActivity);

        SharedPreferences sharedPref = GalsalioContext.config().getSharedPrefs(mActivity.getApplicationContext());
        // The listener is held in a field, so SharedPreferences' weak reference to it stays valid
        // for this controller's lifetime.
        sharedPref.registerOnSharedPreferenceChangeListener(mSharedPrefsChangeListener);
    }

    /**
     * The badge controller clears through the REST API, then the badge is emptied and hidden
     * locally without waiting for a preference change.
     */
    public void clearNotifications() {
        mBadgeController.clearNotifications(mRestApi);
        mNotiCountView.setText("");
        mNotiCountView.setVisibility(View.GONE);
    }

    /**
     * Resets the stored chat count and removes the matching system notification from the status
     * bar.
     */
    public void clearChatNotifications() {
        mChatBadgeController.resetChatNotiCount();
        NotificationManager notificationManager =
            (NotificationManager) mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // id of the chat badge notification
        notificationManager.cancel(32144);
    }

    /**
     * Each tab's fragment instance is created once here. getItem later returns these same
     * instances, and refreshTabs, refreshTab and navigateToUserProfileTab reuse them.
     */
    private void fillTabs() {

        homeTab = new TabInfo();
        homeTab.title = mActivity.getString(R.string.galsalio_tab_name_myfeed);
        homeTab.hasCreateButton = true;
        homeTab.hasSearchButton = false;
        homeTab.fragment = UserFeedsFragment.newInstance();
        homeTab.drawable = ContextCompat.getDrawable(mActivity, R.drawable.tab_home);
        homeTab.menuItems = createMenuItems(ToolbarItem.NOTIFICATIONS);


        videosTab = new TabInfo();
        videosTab.title = mActivity.getString(R.string.galsalio_tab_name_discover);
        videosTab.hasCreateButton = true;
        videosTab.hasSearchButton = true;
        videosTab.fragment = BrowseVideosFragment.newInstance();
        videosTab.drawable = ContextCompat.getDrawable(mActivity, R.drawable.tab_videos);
        videosTab.menuItems = createMenuItems(ToolbarItem.SEARCH_ITEM);

        createTab = new TabInfo();
        createTab.title = mActivity.getString(R.string.galsalio_tab_name_create);
        createTab.hasCreateButton = false;
        createTab.hasSearchButton = true;
        createTab.fragment = StoryPickerFragment.newInstance();
        createTab.drawable = ContextCompat.getDrawable(mActivity, R.drawable.tab_add);

        chatsTab = new TabInfo();
        chatsTab.title = mActivity.getString(R.string.galsalio_tab_name_chats);
        chatsTab.hasCreateButton = false;
        chatsTab.hasSearchButton = false;
        chatsTab.hasChatButton = true;
        chatsTab.fragment = ChatPickerFragment.newInstance();
        chatsTab.drawable = ContextCompat.getDrawable(mActivity, R.drawable.tab_chats);

        userProfileTab = new TabInfo();
        userProfileTab.title = mActivity.getString(R.string.galsalio_tab_name_profile);
        userProfileTab.hasCreateButton = true;
        userProfileTab.hasSearchButton = false;
        UserProfileFragment userProfileFragment = UserProfileFragment.newInstance();
        userProfileFragment.setIsExternalUser(false);
        userProfileTab.fragment = userProfileFragment;
        userProfileTab.drawable = ContextCompat.getDrawable(mActivity, R.drawable.tab_user_profile);
        userProfileTab.menuItems = createMenuItems(ToolbarItem.ADD_FRIEND, ToolbarItem.SETTINGS);


        // Insertion order defines tab positions and must match the TAB_ constants.
        mTabs.add(homeTab);
        mTabs.add(videosTab);
        mTabs.add(createTab);
        mTabs.add(chatsTab);
        mTabs.add(userProfileTab);



        // The adapter receives this same list object, not a copy.
        mPagerAdapter.setTabsData(mTabs);
    }

    /**
     * Collects the varargs into an EnumSet, so duplicates collapse and no arguments yields an
     * empty set; for example, (ADD_FRIEND, SETTINGS) gives a two-item set.
     */
    private EnumSet<ToolbarItem> createMenuItems(ToolbarItem... menuItems) {
        EnumSet<ToolbarItem> retValue = EnumSet.noneOf(ToolbarItem.class);

        for (ToolbarItem item: menuItems) {
            retValue.add(item);
        }

        return retValue;
    }

    public List<TabInfo> getTabs() {
        return mTabs;
    }

    public TabInfo getTab(int pos) {
        return mTabs.get(pos);
    }

    /**
     * Replaces only this controller's list, which getTabs, getTab and refreshTab read; the pager
     * adapter keeps the list passed in fillTabs.
     */
    public void setTabs(List<TabsController.TabInfo> tabs) {
        mTabs = tabs;
    }

    /**
     * Every selection first unfocuses video playback and posts DisableSelectionModeEvent on the
     * shared bus. Only the feed, create and chats positions then record a Localytics screen;
     * browse and profile record nothing.
     */
    @Override
    public void onTabSelected(int position) {
        DefaultLogger.d(TAG, "OnTabSelected -- " + String.valueOf(position));
        VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS));
        GalsalioContext.getInstance().getBusInstance().post(new DisableSelectionModeEvent());
        switch (position) {
            case TAB_MY_FEED:
                GalsalioContext.getInstance().getTracker()
                        .trackLocalytics(LocalyticsScreen.MAIN_MY_FEED());
                break;
            case TAB_CREATION:
                GalsalioContext.getInstance().getTracker()
                        .trackLocalytics(LocalyticsScreen.MAIN_CREATE());
                break;
            case TAB_CHATS:
                GalsalioContext.getInstance().getTracker()
                        .trackLocalytics(LocalyticsScreen.MAIN_CHAT());
                break;
        }
    }

    /**
     * Animated page change to the given pager position.
     */
    public void navigateToTab(int tabPos) {
        mViewPager.setCurrentItem(tabPos, true);
    }

    /**
     * Switches to the profile page, then tells the profile fragment which of its own sub-tabs to
     * show; fillTabs always stores a UserProfileFragment in userProfileTab, so the cast holds.
     */
    public void navigateToUserProfileTab(int userProfileSubTab) {
        navigateToTab(TAB_USER_PROFILE);

        UserProfileFragment f = (UserProfileFragment)userProfileTab.fragment;
        f.navigateToTab(userProfileSubTab);
    }

    @Subscribe
    public void onNavigateToEvent(TabNavigationEvent e) {
        // Null events are ignored.
        if (e != null) {
            navigateToTab(e.tabPosition);
        }
    }

    @Subscribe
    public void onLoginSucess(LoginSuccessEvent e) {
        refreshTabs();
    }

    @Subscribe
    public void onAgeUpdated(OnAgeUpdatedEvent event) {
        updateStoryPickerWithNewAge(true);
    }

    /**
     * Feed, chats and profile are rebuilt in one detach-then-attach transaction only when all
     * three fragments are added and attached. If any of them is not, the rebuild is skipped, but
     * the current page is still re-selected.
     */
    public void refreshTabs() {
        try {
            if (homeTab.fragment.isAdded() && ! homeTab.fragment.isDetached()) {
                if (chatsTab.fragment.isAdded() && ! chatsTab.fragment.isDetached()) {
                    if (userProfileTab.fragment.isAdded() && ! userProfileTab.fragment.isDetached()) {
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        fm.beginTransaction()
                            .detach(homeTab.fragment)
                            .detach(chatsTab.fragment)
                            .detach(userProfileTab.fragment)
                            .attach(homeTab.fragment)
                            .attach(chatsTab.fragment)
                            .attach(userProfileTab.fragment).commit();

                        UserProfileFragment f = (UserProfileFragment)userProfileTab.fragment;
                        // Without a current Parse user, the profile is refreshed with an empty
                        // user name.
                        if (ParseUser.getCurrentUser() != null){
                            f.refreshUser(new GalsalioUser(ParseUser.getCurrentUser().getUsername()));
                        } else {
                            f.refreshUser(new GalsalioUser(""));
                        }
                    }
                }
            }

            // Re-selects the page the pager is already on.
            navigateToTab(mViewPager.getCurrentItem());
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detach then attach in one transaction recreates the fragment's view while keeping the same
     * instance. It is skipped if the fragment is not added or is already detached, and tabIndex
     * must be a valid position in mTabs.
     */
    public void refreshTab(int tabIndex) {
        if (mActivity != null) {
            Fragment fr = mTabs.get(tabIndex).fragment;
            if (fr.isAdded() && ! fr.isDetached()) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                fm.beginTransaction().detach(fr).attach(fr).commit();
            }
        }
    }

    /**
     * Refreshes the create tab only when an age was selected; passing false does nothing.
     */
    public void updateStoryPickerWithNewAge(boolean isAgeSelected) {
        if (isAgeSelected) {
            if (createTab.fragment != null) {
                refreshTab(TAB_CREATION);
            }
        }
    }

    public int getCurrentTab() {
        return mViewPager.getCurrentItem();
    }


    /**
     * Notification count changes update the text badge, chat unread count changes update the chat
     * badge on the tab layout, and all other keys are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (NotificationBadgeController.NOTIFICATION_COUNT_NAME.equals(key)) {
                updateNotiCount();
            } else if (NotificationBadgeController.CHAT_UNREAD_COUNT_NAME.equals(key)) {
                mBadgeController.updateChatNotiCount();
            }
        }
    };
}
