/*
 * Shows video categories as tabs over a pager, with a search action bar, a floating create button
 * and keyboard handling. onSafeCreate builds the menu, search controller and
 * VideoCategoryUIController, and picks the starting tab and video from saved state or, on a fresh
 * start, from intent extras. onNewIntent applies the same extras to the running controller. The
 * event handler is registered with VideoEventBus in onSafeStart and unregistered in onStop, and
 * pause, resume and activity results are forwarded to the helpers. Search intents started from
 * here are stamped with the current category before launch.
 */
package com.galsalio.sdk.ui.video;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.menu.DLActivityConfiguration;
import com.galsalio.sdk.menu.DLMenuComponent;
import com.galsalio.sdk.menu.TopMenuComponent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.settings.AgeGateDialog;
import com.galsalio.sdk.ui.video.controller.CategoryTabInfo;
import com.galsalio.sdk.ui.video.controller.SearchController;
import com.galsalio.sdk.ui.video.controller.VideoCategoryUIController;
import com.galsalio.sdk.ui.video.controller.VideoFragmentType;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoMainEventHandler;
import com.galsalio.sdk.ui.widgets.GalsalioEditText;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;

/**
 * Also receives top menu selections and the result of the age gate dialog, which is passed on to
 * uiController.
 */
public class VideoListActivity extends BaseEntryPointActivity
        implements TopMenuComponent.TopMenuCallback, AgeGateDialog.OnAgeSelectedListener {
    private static final String TAG = "Galsalio.Video.ListActivity";

    // Bundle keys
    private static final String KEY_SHARED_VIDEO_ID = "shareVideoId";
    /**
     * When this extra is already true on a search intent, startActivity hands the intent to the
     * default launch instead of the transition helper.
     */
    private static final String HAS_LAUNCHED_START_ACTIVITY = "hasLaunchedSearch";
    /**
     * Read by getFocusedTabAndVideoId: the id of the video to scroll to, and a boolean that picks
     * the private tab or the placeholder tab.
     */
    public static final String EXTRA_SCROLL_TO_VIDEO_ID = "EXTRA_SCROLL_TO_VIDEO_ID";
    public static final String EXTRA_GO_TO_PRIVATE_LIST = "EXTRA_GO_TO_PRIVATE_LIST";

    /**
     * Carried across recreation through the saved-state bundle under KEY_SHARED_VIDEO_ID.
     */
    private String sharedVideoId;

    /**
     * Passed to uiController in onSafeCreate; several callbacks check it for null before use.
     */
    SearchController searchController;

    /**
     * Owns the pager and tab strip; its current category feeds the FAB, saved state and search
     * intents.
     */
    public VideoCategoryUIController uiController;

    /**
     * Receives bus events only between onSafeStart and onStop, plus activity results and
     * pause/resume calls.
     */
    VideoMainEventHandler eventHandler;

    FloatingActionButton mFab;

    private ViewTreeObserver.OnGlobalLayoutListener mTitleLayoutListener;

    /**
     * The menu component and action bar are set up before setContentView because the content is
     * attached through that component.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onSafeCreate");

        DLMenuComponent menuComponent = new DLMenuComponent(this);

        searchController = new SearchController(this);

        // Configure Action Bar
        menuComponent.addActionbar(R.menu.menu_video_list);
        menuComponent.highlightItemById(R.id.menu_videos);

        // Set Content
        setContentView(menuComponent, R.layout.activity_video_browser);
        menuComponent.applyShadows(false);

        TabLayout categoryTabView = (TabLayout) findViewById(R.id.category_list);
        ViewPager listPager = (ViewPager) findViewById(R.id.videolist_pager);

        mFab = (FloatingActionButton) findViewById(R.id.fabbutton);
        // The category is read when the button is tapped, so it follows tab changes made after
        // creation.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClick(uiController.getCurrentCategory());
            }
        });

        // Both stay null when neither source names a focus, leaving the choice to the controller.
        CategoryTabInfo focusedTab = null;
        String focusedVideoId = null;

        // Saved state wins over the intent, so after recreation the last visible tab comes back
        // rather than the launch target; no focused video id is restored on this path.
        if (savedInstanceState != null) {
            sharedVideoId = savedInstanceState.getString(KEY_SHARED_VIDEO_ID);
            focusedTab = getFocusedTab(savedInstanceState);
            Log.d(TAG, "bqb onSafeCreate saveInstanceState " + focusedTab);
        } else {
            // For example, extras EXTRA_GO_TO_PRIVATE_LIST=true and EXTRA_SCROLL_TO_VIDEO_ID="v1"
            // give a PRIVATE tab and focusedVideoId "v1".
            FocusedVideoInfo focus = getFocusedTabAndVideoId(getIntent());
            if (focus != null) {
                Log.d(TAG, "bqb onSafeCreate focus " + ((focus == null) ? null : focus.category));
                focusedTab = focus.category;
                focusedVideoId = focus.focusedVideoId;
            }
        }

        // Built last because the chosen tab and video id go into its constructor.
        uiController = new VideoCategoryUIController(this, listPager, categoryTabView, focusedTab, focusedVideoId);
        uiController.setSearchController(searchController);

        eventHandler = new VideoMainEventHandler(this);
    }

    /**
     * Category and video are applied separately, so an intent with only a video id scrolls within
     * the current tab; the intent then goes to the search controller.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!isSafeToRun()) {
            return;
        }

        FocusedVideoInfo focus = getFocusedTabAndVideoId(intent);
        Log.d(TAG,"bqb onNewIntent focus cat=" + ((focus == null) ? null : focus.category));
        if (focus != null) {
            if (focus.category != null) {
                uiController.setSelectedCategory(focus.category);
            }

            if (focus.focusedVideoId != null) {
                uiController.scrollToVideo(focus.focusedVideoId);
            }
        }

        getFocusedTabAndVideoId(intent);

        searchController.handleIntent(intent);

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!isSafeToRun()) {
            return;
        }

        // Pairs with the register call in onSafeStart.
        VideoEventBus.get().unregister(eventHandler);
    }

    /**
     * Stores the current tab under the keys that getFocusedTab reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!isSafeToRun()) {
            return;
        }

        saveFocusedTab(outState, uiController.getCurrentCategory());

        outState.putString(KEY_SHARED_VIDEO_ID, sharedVideoId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult - " + resultCode + " - " + requestCode);
        // The handler may be null here, so results are forwarded only when it exists, before the
        // default handling.
        if (eventHandler != null) {
            eventHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onSafeStart() {
        // Each start sends a screen view for the videos screen and registers the handler.
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.VIDEOS.toString());
        VideoEventBus.get().register(eventHandler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The search dialog is set up each time the options menu is created; returning true keeps
        // the menu shown.
        if(searchController != null) {
            searchController.initiateSearchDialog(menu, SearchController.SearchMode.ZOOBES);
            searchController.setSearchViewListeners(false);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (uiController != null) {
            uiController.onActivityPause();
        }

        if (eventHandler != null) {
            eventHandler.onActivityPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first tries to cancel a running search; the default back runs only when there is no
        // controller or nothing was cancelled.
        if(searchController == null || !searchController.cancelSearchProcess()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onTopMenuItemSelected(int id) {
        // Any item other than Videos, which this screen highlights, is handed to the navigation
        // controller.
        if (id != DLActivityConfiguration.ITEM_VIDEOS) {
            getApp().getNavController().handleMenuItem(this, id);
        }
    }


    /**
     * Sends a different tracking event for a user category than for a public one, then opens the
     * home screen tagged with this origin. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing home
     * instance forward rather than stacking a new one. The argument must not be null.
     */
    public void onFabClick(CategoryTabInfo videoCategoryData) {
        if (videoCategoryData.isUserCategory()) {
            GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.create_button_myvideos));
            Log.d(TAG, "fab button is clicked on my videos");
        } else {
            GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.create_button_categories, videoCategoryData.getTitle()));
            Log.d(TAG, "fab button is clicked on public videos");
        }

        Intent intent = getNavigation().getHomeIntent(this);
        intent.putExtra("EXTRA_FLOW_ORIGIN_ACTIVITY", ORIGIN_VIDEOLIST);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        MaterialAnimations.launchActivityWithTransition(this, intent);
    }

    @Override
    public void onAgeGateDialogClosed(boolean isAgeSelected) {
        if (uiController != null) {
            uiController.onAgeGateDialogClosed(isAgeSelected);
        }
    }

    /**
     * Returns null only for a null intent; otherwise both fields may be null. The category is set
     * only when the private-list extra is present: true gives PRIVATE, false gives PLACEHOLDER,
     * and absent gives null, so onNewIntent leaves the tab unchanged.
     */
    private FocusedVideoInfo getFocusedTabAndVideoId(Intent intent) {
        FocusedVideoInfo info = null;
        if (intent != null) {
            String focusedVideoId = intent.getStringExtra(EXTRA_SCROLL_TO_VIDEO_ID);
            CategoryTabInfo category = null;
            if (intent.hasExtra(EXTRA_GO_TO_PRIVATE_LIST)) {
                boolean goToPrivateVideos = intent.getBooleanExtra(EXTRA_GO_TO_PRIVATE_LIST, false);
                if (goToPrivateVideos) {
                    category = new CategoryTabInfo(VideoFragmentType.PRIVATE);
                } else {
                    category = new CategoryTabInfo(VideoFragmentType.PLACEHOLDER);
                }
            }

            info = new FocusedVideoInfo(category, focusedVideoId);
        }
        return info;
    }

    /**
     * A missing type falls back to PLACEHOLDER. valueOf accepts only a constant name and throws
     * IllegalArgumentException otherwise, so the round trip with saveFocusedTab holds while the
     * type's toString returns its name.
     */
    private CategoryTabInfo getFocusedTab(Bundle savedInstanceState) {
        String type = savedInstanceState.getString("categoryType", null);
        String id = savedInstanceState.getString("categoryId", null);
        String catStringID = savedInstanceState.getString("catStringID", null);
        if (type == null) {
            return new CategoryTabInfo(VideoFragmentType.PLACEHOLDER, null, id, catStringID);
        }
        VideoFragmentType fragmentType = VideoFragmentType.valueOf(type);
        return new CategoryTabInfo(fragmentType, null, id, catStringID);
    }

    /**
     * Both the tab and its type must be non-null; the id strings may be null.
     */
    private void saveFocusedTab(Bundle outState, CategoryTabInfo categoryTabInfo) {
        outState.putString("categoryType", categoryTabInfo.type.toString());
        outState.putString("categoryId", categoryTabInfo.getCategoryId());
        outState.putString("catStringID", categoryTabInfo.getCatIDString());
    }

    /**
     * Acts only on ACTION_UP and always passes the event on to super afterwards. A focused title
     * field loses focus when the touch lands outside it, and a touch outside the search view
     * closes the search dialog. The keyboard is closed when it counts as open and the touch is in
     * neither area.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        EditText currentTitleView = GalsalioEditText.getCurrentTitleView();

        if (searchController !=null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean eventInEditText = false;

            boolean eventInSearchView = searchController.eventInSearchView(event);
            boolean keyboardOpen = searchController.isSearchActive();

            // A focused title field counts as an open keyboard even when no search is active.
            if(currentTitleView != null && currentTitleView.isFocused()) {
                keyboardOpen = true;
                Rect outRect = new Rect();
                currentTitleView.getGlobalVisibleRect(outRect);
                // The touch's raw coordinates are compared with the field's global visible
                // rectangle. For example, with a rectangle spanning y 100 to 160, an up event at y
                // 400 is outside, so focus is cleared.
                eventInEditText = outRect.contains((int)event.getRawX(), (int)event.getRawY());
                if (!eventInEditText) {
                    currentTitleView.clearFocus();
                }
            }

            if(!eventInSearchView) {
                searchController.closeSearchDialog();
            }

            Log.d(TAG, String.format(
                "dispatchTouchEvent inedit=%b insearch=%b kbopen=%b searching=%b hastxtview=%b editing=%b",
                    eventInEditText,
                    eventInSearchView,
                    keyboardOpen,
                    searchController.isSearchActive(),
                    currentTitleView != null,
                    currentTitleView != null && currentTitleView.isFocusable()
            ));

            if(keyboardOpen && (!eventInEditText) && !eventInSearchView) {
                UIUtils.closeKeyBoard(this);

            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume, the listener from the previous resume is removed and a new one is added.
        // It closes the keyboard and removes itself on the first layout pass that finds no current
        // title view. While a title view exists, it stays attached.
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (mTitleLayoutListener != null) {
            UIUtils.removeGlobalLayoutListener(rootView, mTitleLayoutListener);
        }
        mTitleLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                EditText currentTitleView = GalsalioEditText.getCurrentTitleView();
                if (currentTitleView == null) {
                    UIUtils.closeKeyBoard(VideoListActivity.this);
                    if (rootView != null) {
                        UIUtils.removeGlobalLayoutListener(rootView, this);
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mTitleLayoutListener);

        // Any search dialog left open is closed on resume, before both helpers are resumed.
        if(searchController != null) {
            searchController.closeSearchDialog();
        }

        if (uiController != null) {
            uiController.onActivityResume();
        }

        if (eventHandler != null) {
            eventHandler.onActivityResume();
        }

    }

    @Override
    public void startActivity(Intent intent) {
        // Only ACTION_SEARCH intents are changed, and each one gets the current category id. The
        // first pass also gets the flag and the category string id and goes through the transition
        // helper; a flagged intent goes to the default launch. uiController must exist when a
        // search starts.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
            String categoryId = uiController.getCurrentCategory().getCategoryId();
            Log.d(TAG, "startActivity adding categoryId " + categoryId + " category=" + uiController.getCurrentCategory());
            intent.putExtra("categoryId", categoryId);

            if (!intent.getBooleanExtra(HAS_LAUNCHED_START_ACTIVITY, false)) {
                intent.putExtra(HAS_LAUNCHED_START_ACTIVITY, true);
                intent.putExtra("categoryStringId", uiController.getCurrentCategory().getCatIDString());

                MaterialAnimations.addBundleOptsFlag(intent);
                MaterialAnimations.launchActivityWithTransition(this, intent);
            } else {
                super.startActivity(intent);
            }
        } else {
            super.startActivity(intent);
        }
    }

    public void goToLoginScreen() {
        // Opens the user profile screen with the material transition.
        Intent intent = getNavigation().getUserProfileIntent(this);
                MaterialAnimations.launchActivityWithTransition(this, intent);
    }

    public void goToFollowScreen() {
    }

    /**
     * Pairs the tab to select with the video to scroll to; either field may be null.
     */
    private static class FocusedVideoInfo {
        public CategoryTabInfo category;
        public String focusedVideoId;

        private FocusedVideoInfo(CategoryTabInfo category, String focusedVideoId) {
            this.category = category;
            this.focusedVideoId = focusedVideoId;
        }
    }
}
