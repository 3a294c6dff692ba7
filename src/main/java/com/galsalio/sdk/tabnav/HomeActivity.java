package com.galsalio.sdk.tabnav;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.galsalio.customviews.IconifiedSlidingTabLayout;
import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.INavController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.settings.AgeGateDialog;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.video.BrowseVideosFragment;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.UsernameClickedEvent;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.EnumSet;

/**
 * The home screen: the five tabs of TabsController (feed, discover, create, chats, profile) under a
 * toolbar whose items and create/chat button follow the shown tab. Intents reaching it (also on
 * re-entry) may carry navigate_to_tab (0-4), EXTRA_GO_TO_PROFILE_LIST (profile sub-tab),
 * story_id (story to open in the create tab) and needs_refresh_tabs; a voucher link (action
 * "voucher", set by the splash) opens the voucher lookup of the settings.
 */
public class HomeActivity extends BaseEntryPointActivity implements StoryPickerFragment.StoryPickerControllerListener,
        AgeGateDialog.OnAgeSelectedListener {

    public static final String EXTRA_NAVIGATE_TO_TAB = "navigate_to_tab";
    public static final String EXTRA_NEEDS_REFRESH_TABS = "needs_refresh_tabs";

    private TabsController mTabsController;
    private ActionbarController mToolbar;
    private View mFab;
    private int mPendingStoryId = -1;
    private boolean mStoryPickerReady;
    /** The user the tabs showed when Home left (null: the guest). */
    private ParseUser mShownUser;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        mToolbar = new ActionbarController(this, R.menu.menu_home, false);
        setContentView(mToolbar, R.layout.activity_home);
        mShownUser = ParseUser.getCurrentUser();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        mTabsController = new TabsController(this, pager, (IconifiedSlidingTabLayout) findViewById(R.id.sliding_tabs));
        mTabsController.setNotiCountView((TextView) findViewById(R.id.home_noti_count));
        findViewById(R.id.home_noti_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopMenuItemSelected(R.id.action_notifications);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabShown(position);
            }
        });

        mFab = findViewById(R.id.fabbutton);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsController.getTab(mTabsController.getCurrentTab()).hasChatButton)
                    MaterialAnimations.launchActivityWithTransition(HomeActivity.this, getNavigation().getInviteToChatIntent(HomeActivity.this));
                else
                    mTabsController.navigateToTab(TabsController.TAB_CREATION);
            }
        });

        if (savedInstanceState == null)
            handleTabExtras(getIntent());
        onTabShown(mTabsController.getCurrentTab());
    }

    @Override
    protected void onSafeStart() {
        mTabsController.updateNotiCount();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isSafeToRun())
            handleTabExtras(intent);
    }

    /**
     * The controller follows tab navigation, login and age events while the screen is shown. What
     * happened on the screens above it shows on its return: a login or logout made there, while
     * the controller was off the bus, refreshes the tabs (the create tab's Mine among them).
     */
    @Override
    protected void onResume() {
        super.onResume();
        VideoEventBus.get().register(this);
        if (mTabsController != null) {
            GalsalioContext.getInstance().getBusInstance().register(mTabsController);
            if (mShownUser != ParseUser.getCurrentUser()) {
                mTabsController.refreshTabs();
                mTabsController.refreshTab(TabsController.TAB_CREATION);
            }
        }
    }

    @Override
    protected void onPause() {
        mShownUser = ParseUser.getCurrentUser();
        VideoEventBus.get().unregister(this);
        if (mTabsController != null)
            GalsalioContext.getInstance().getBusInstance().unregister(mTabsController);
        super.onPause();
    }

    /** A tap on the author of a video card in the tabs opens their profile. */
    @Subscribe
    public void onUsernameClicked(UsernameClickedEvent e) {
        Intent intent = getNavigation().getUserProfileIntent(this);
        intent.putExtra("EXTRA_EXTERNAL_USER", e.getUsername());
        MaterialAnimations.launchActivityWithTransition(this, intent);
    }

    /**
     * The tabs start screens through this activity: the picture chooser and crop (111, 222) answer
     * the profile tab's header, the rest the create tab's story picker (ad and bundle screens).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment header = getSupportFragmentManager().findFragmentByTag(UserProfileActivity.HEADER_FRAGMENT_TAG);
        if ((requestCode == 111 || requestCode == 222) && header != null)
            header.onActivityResult(requestCode, resultCode, data);
        else
            mTabsController.getTab(TabsController.TAB_CREATION).fragment.onActivityResult(requestCode, resultCode, data);
    }

    private void handleTabExtras(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_NEEDS_REFRESH_TABS, false))
            mTabsController.refreshTabs();

        if (intent.hasExtra(EXTRA_NAVIGATE_TO_TAB)) {
            int tab = intent.getIntExtra(EXTRA_NAVIGATE_TO_TAB, TabsController.TAB_MY_FEED);
            if (tab == TabsController.TAB_USER_PROFILE && intent.hasExtra(UserProfileFragment.EXTRA_GO_TO_PROFILE_LIST))
                mTabsController.navigateToUserProfileTab(intent.getIntExtra(UserProfileFragment.EXTRA_GO_TO_PROFILE_LIST, 0));
            else
                mTabsController.navigateToTab(tab);
        }

        if ("voucher".equals(intent.getAction()) && intent.getData() != null)
            MaterialAnimations.launchActivityWithTransition(this,
                    getNavigation().getUserSettingsIntent(this).setAction("voucher").setData(intent.getData()));

        mPendingStoryId = intent.getIntExtra(StoryPickerFragment.STORY_ID, -1);
        selectPendingStory();
    }

    /** The story of story_id opens once the create tab's picker is ready. */
    private void selectPendingStory() {
        if (mPendingStoryId == -1 || !mStoryPickerReady)
            return;
        StoryPickerFragment picker = (StoryPickerFragment) mTabsController.getTab(TabsController.TAB_CREATION).fragment;
        if (picker.mStoryPickerController != null)
            picker.mStoryPickerController.onStoryItemSelected(mPendingStoryId);
        mPendingStoryId = -1;
    }

    /** The Discover tab shows the age gate; its categories follow the answer. */
    @Override
    public void onAgeGateDialogClosed(boolean ageSelected) {
        ((BrowseVideosFragment) mTabsController.getTab(TabsController.TAB_BROWSE).fragment).getController().onAgeGateDialogClosed(ageSelected);
    }

    @Override
    public void onStoryPickerControllerInitialized() {
        mStoryPickerReady = true;
        selectPendingStory();
    }

    private void onTabShown(int position) {
        TabsController.TabInfo tab = mTabsController.getTab(position);
        mToolbar.setTitle(tab.title);
        mFab.setVisibility(tab.hasCreateButton || tab.hasChatButton ? View.VISIBLE : View.GONE);
        if (position == TabsController.TAB_CHATS)
            mTabsController.clearChatNotifications();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mTabsController != null) {
            // Only the items the shown tab asks for; tabs without menuItems show none.
            EnumSet<ToolbarItem> items = mTabsController.getTab(mTabsController.getCurrentTab()).menuItems;
            showItem(menu, R.id.action_search, items, ToolbarItem.SEARCH_ITEM);
            showItem(menu, R.id.action_add_friend, items, ToolbarItem.ADD_FRIEND);
            showItem(menu, R.id.menu_settings, items, ToolbarItem.SETTINGS);
            showItem(menu, R.id.action_notifications, items, ToolbarItem.NOTIFICATIONS);
        }
        return true;
    }

    private static void showItem(Menu menu, int id, EnumSet<ToolbarItem> items, ToolbarItem item) {
        menu.findItem(id).setVisible(items != null && items.contains(item));
    }

    @Override
    public void onTopMenuItemSelected(int itemId) {
        INavController nav = getNavigation();
        Intent intent = null;
        if (itemId == R.id.action_search) {
            intent = nav.getVideoSearchIntent(this, "");
        } else if (itemId == R.id.action_add_friend) {
            intent = nav.getFindUserIntent(this);
        } else if (itemId == R.id.menu_settings) {
            intent = nav.getUserSettingsIntent(this);
        } else if (itemId == R.id.action_notifications) {
            mTabsController.clearNotifications();
            intent = nav.getUserNotificationsIntent(this);
        }
        if (intent != null)
            MaterialAnimations.launchActivityWithTransition(this, intent);
    }
}
