/*
 * Drives the video browser's category tabs and pager. At construction it attaches a page adapter
 * and tab listeners to the ViewPager and TabLayout, then loads categories: from the video cache if
 * present, otherwise it shows one loading tab and asks the REST API, whose callback fills the
 * tabs. Every new category list goes through updateCategories, which pushes it into both adapters
 * and then reselects the best match for the remembered selection. Tab and page selection both end
 * in onCategoryChange, which records the selection, may show the age gate once, posts an unfocus
 * event and toggles search mode; closing the gate rebuilds the cached categories as public pages.
 */
package com.galsalio.sdk.ui.video.controller;

import android.app.Activity;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.settings.AgeGateDialog;
import com.galsalio.sdk.ui.video.adapters.VideoCategoryPageAdapter;
import com.galsalio.sdk.ui.video.adapters.VideoCategoryTabAdapter;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoFocusEvent;
import com.galsalio.sdk.utils.DualOnTabSelectedListener;
import com.galsalio.sdk.video.VideoTagLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controls the category tabs and the category pages of the video browser.
 */
public class BrowserCategoryUIController implements TabLayout.OnTabSelectedListener, VideoRestAPI.IOnVideoCategoriesListener, AgeGateDialog.OnAgeSelectedListener {

    public static final String TAG = DefaultLogger.makeLogTag(BrowserCategoryUIController.class);

    private Activity mActivity;
    private Fragment mMainFragment;
    private ViewPager mPager;
    private TabLayout mTabs;
    private VideoCategoryPageAdapter mPageAdapter;
    private VideoCategoryTabAdapter mTabAdapter;
    private List<CategoryTabInfo> mCategories;

    private SearchController mSearchController;

    /**
     * Set only by onActivityResume and onActivityPause; the age gate callback shows its toast only
     * while this is true.
     */
    private boolean mIsResumed = false;

    /**
     * Before any categories exist this holds the requested tab; updateCategories restores it after
     * the adapters change and resolves it against the new list.
     */
    private CategoryTabInfo mSelectedTab;               // The currently-selected tab
    /**
     * True only while updateCategories is pushing a list into the adapters; onTabSelected ignores
     * tab events during that window.
     */
    private boolean mPopulatingCategories = false;

    /**
     * When non-null it is handed to the page adapter on every category update, not just the first.
     */
    private String mVideoScrollId;

    /**
     * isAgeGateShowing stops a second dialog while one is open; ageGateHasBeenShown makes
     * isAgeGateRequired false for the rest of this controller's life.
     */
    private boolean isAgeGateShowing = false;
    private boolean ageGateHasBeenShown = false;

     /**
      * Created once by loadTags, guarded by tagsLoaded.
      */
     VideoTagLoader tagLoader;

    /**
     * A null focusedTab becomes a placeholder with no category id, which getBestMatchFrom later
     * resolves to the first PUBLIC category in the list.
     */
    public BrowserCategoryUIController(Fragment mainFragment, ViewPager pager, TabLayout tabs, CategoryTabInfo focusedTab, String videoScrollId) {
        mActivity = mainFragment.getActivity();
        mMainFragment = mainFragment;
        mPager = pager;
        mTabs = tabs;
        mVideoScrollId = videoScrollId;

        if (focusedTab == null) {
            mSelectedTab = new CategoryTabInfo(VideoFragmentType.PLACEHOLDER);
        } else {
            mSelectedTab = focusedTab;
        }

        // The child fragment manager makes the category pages belong to the main fragment rather
        // than the activity.
        mPageAdapter = new VideoCategoryPageAdapter(mMainFragment.getChildFragmentManager());
        pager.setAdapter(mPageAdapter);
        pager.addOnPageChangeListener(getOnCategoryChangedListener());

        tabs.addOnTabSelectedListener(new DualOnTabSelectedListener(pager, this));
        // Categories are loaded only after this wiring, because updateCategories writes into
        // mPageAdapter and the tab adapter built on mTabs.
        tabs.setupWithViewPager(pager);

        // Initial mCategories
        initCategories();
    }

    /**
     * Same wiring as the fragment constructor, but pages live in the activity's fragment manager
     * and mMainFragment stays null, which showAgeGate checks.
     */
    @Deprecated
    public BrowserCategoryUIController(FragmentActivity activity, ViewPager pager, TabLayout tabs, CategoryTabInfo focusedTab, String videoScrollId) {
        mActivity = activity;
        mPager = pager;
        mTabs = tabs;
        mVideoScrollId = videoScrollId;

        if (focusedTab == null) {
            mSelectedTab = new CategoryTabInfo(VideoFragmentType.PLACEHOLDER);
        } else {
            mSelectedTab = focusedTab;
        }

        mPageAdapter = new VideoCategoryPageAdapter(activity.getSupportFragmentManager());
        pager.setAdapter(mPageAdapter);
        pager.addOnPageChangeListener(getOnCategoryChangedListener());

        tabs.addOnTabSelectedListener(new DualOnTabSelectedListener(pager, this));
        tabs.setupWithViewPager(pager);

        // Initial mCategories
        initCategories();
    }

    public void setSearchController(SearchController searchController) {
        mSearchController = searchController;
    }

    public void onActivityResume() {
        mIsResumed = true;
    }

    public void onActivityPause() {
        mIsResumed = false;
    }

    /**
     * Get the currently selected category tab.
     */
    public CategoryTabInfo getCurrentCategory() {
        return mSelectedTab;
    }

    /**
     * Set the intended (requested) category.
     * <p/>
     * The actual shown category may differ.
     */
    public void setSelectedCategory(CategoryTabInfo category) {
        // If no categories exist yet the request is only stored; otherwise the best matching page
        // is selected immediately.
        selectMatchingCategoryPage(category);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A tab position past the end of mCategories is ignored rather than looked up.
        if (!mPopulatingCategories) {        // Ignore tab switches that happen while the categories are being populated
            int pos = tab.getPosition();
            CategoryTabInfo category = null;
            if (pos < mCategories.size()) {
                category = mCategories.get(pos);
            }
            if (category != null) {
                DefaultLogger.d(TAG, "onTabSelected - " + tab.getText() + " - " + category.getTitle() + " - populating...=" + mPopulatingCategories);
                onCategoryChange(category, true);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    private boolean isAgeGateRequired() {
        // The gate is asked for at most once per controller; after it has been shown this returns
        // false whatever AgeGateDialog.shouldBeShown says.
        return (!ageGateHasBeenShown && AgeGateDialog.shouldBeShown(mActivity));
    }

    /**
     * Initialize the mCategories adapters, showing either placeholder data or cached data if possible.
     *
     * If no cached data is available, ask the server for the categories with a callback.
     */
    private void initCategories() {
        // Always clear the user profile cache.
        GalsalioCacheManager.getInstance().clearUserProfileCache();

        // If the context is not initialized nothing is loaded, mCategories stays null and any
        // selection request is just remembered.
        if (GalsalioContext.isInitialized()) {
            VideoCategoriesQueryResult cachedResult = GalsalioContext.getInstance()
                    .getVideoCache().getCategories();

            VideoRestAPI restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
            if (cachedResult == null) {      // No cache, so:   Load the data now!
                DefaultLogger.i(TAG, "initCategories - load mCategories");
                // A single loading tab is shown while the request is pending, so the pager is
                // never left without a list.
                setPlaceholderCategories();

                // Start querying for data (onVideoCategories will be called with the result)
                restApi.getVideoCategories(0, 5, this);

            } else {

                // Grab the cache, populate the mCategories!
                DefaultLogger.i(TAG, "initCategories - use cached mCategories");
                // With cached data the age gate state decides whether the pages are built as
                // placeholders or public pages.
                populateCategories(cachedResult.getCategories(), isAgeGateRequired());
            }
        }
    }

    @Override
    public void onVideoCategories(VideoCategoriesQueryResult result) {
        // A null or empty result posts a load-failure event and leaves the current tabs (the
        // loading tab) in place.
        if (result == null || result.getCategories().size() == 0) {
            DefaultLogger.w(TAG, "No mCategories loaded! - " + result);
            onCategoryLoadFailed();
        } else {
            // Stored in the cache so onAgeGateSelected can rebuild the pages later without a new
            // request.
            GalsalioContext.getInstance().getVideoCache().setCategories(result);

            DefaultLogger.i(TAG, "onVideoCategories - count=" + result.getCategories().size());
            populateCategories(result.getCategories(), isAgeGateRequired());
        }

    }

    /**
     * Builds one tab per category, all PLACEHOLDER when the gate is required and all PUBLIC
     * otherwise; for example 3 categories with the gate required give 3 placeholder tabs that
     * still carry their category data, and after the gate closes the same 3 become PUBLIC tabs.
     */
    protected void populateCategories(List<VideoCategory> categories, boolean ageGateRequired) {
        DefaultLogger.d(TAG, "populateCategories - " + categories.size() + " / agegate?=" + ageGateRequired);

        List<CategoryTabInfo> pages = new ArrayList<>();

        // Create an info record for each public category
        for (VideoCategory publicCategory : categories) {
            if (ageGateRequired) {
                pages.add(new CategoryTabInfo(VideoFragmentType.PLACEHOLDER, publicCategory));
            } else {
                pages.add(new CategoryTabInfo(VideoFragmentType.PUBLIC, publicCategory));
            }
        }

        updateCategories(pages);

        // Tags are requested after the first populate only; later calls return early in loadTags.
        loadTags();
    }

    private void setPlaceholderCategories() {
        String privateTabName = mActivity.getString(R.string.z2_videolist_category_uservids);
        String loadingTabTitle = mActivity.getString(R.string.galsalio_loadprogress_title);
        // Only the loading title is used to build the single placeholder tab.
        updateCategories(new CategoryTabInfo(VideoFragmentType.PLACEHOLDER, loadingTabTitle));
    }

    private void onCategoryLoadFailed() {
        VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.CATEGORY_LOAD_FAIL));
    }

    private void updateCategories(CategoryTabInfo... newCategories) {
        updateCategories(Arrays.asList(newCategories));
    }

    private void updateCategories(List<CategoryTabInfo> categories) {
        // Activity.isDestroyed exists only from API 17, so older devices always update; newer ones
        // skip the update once the activity is destroyed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed()) {
            DefaultLogger.d(TAG, "bqb updateCategories");

            mCategories = categories;

            // The tab adapter is created lazily on the first update and reused for every later
            // list.
            if (mTabAdapter == null) {
                mTabAdapter = new VideoCategoryTabAdapter(mActivity, mTabs);
            }

            mPopulatingCategories = true;

            // Locally cache the selected category; updating the adapters may change it.
            CategoryTabInfo localSelectedTabInfo = mSelectedTab;

            // onTabSelected skips events while the flag is set, but the page change listener has
            // no such check and can still move mSelectedTab through onCategoryChange.
            mTabAdapter.setCategories(categories);

            mPageAdapter.setCategories(categories);


            mPopulatingCategories = false;

            if (mVideoScrollId != null) {
                mPageAdapter.setScrollVideoId(mVideoScrollId);
            }

            // Restore the selected category
            mSelectedTab = localSelectedTabInfo;
            // Re-resolving against the new list lets a remembered placeholder tab turn into the
            // matching public tab once real categories arrive.
            selectMatchingCategoryPage(mSelectedTab);
        }
    }


    /**
     * Select the category (page) that best matches the requested category
     */
    private void selectMatchingCategoryPage(CategoryTabInfo requestedCategory) {
        // mCategories is null until the first updateCategories call, so there is nothing to select
        // against yet.
        if (mCategories == null) { // We can get called during startup; remember the request for when the categories arrive.
            mSelectedTab = requestedCategory;
        } else {
            // Figure out what mCategories best matches, make it visible!
            CategoryTabInfo foundCategory = requestedCategory.getBestMatchFrom(mCategories);
            DefaultLogger.d(TAG, "bqb selectMatchingCategoryPage requested=" + requestedCategory + " found=" + foundCategory);

            if (foundCategory != null) {
                selectCategoryPage(foundCategory);
            }
        }
    }

    /**
     * Select the page of the specified category
     */
    private void selectCategoryPage(CategoryTabInfo category) {
        // CategoryTabInfo does not override equals, so this is an identity search;
        // getBestMatchFrom returns elements of mCategories, so it is found. The false argument
        // switches off the scroll animation.
        int idx = mCategories.indexOf(category);
        if (idx >= 0) {
            mPager.setCurrentItem(idx, false);
        }
        // Called directly so the selection, age gate and search mode are updated whether or not
        // the pager reports a page change.
        onCategoryChange(category, false);
    }

    /**
     * Every tab or page switch goes through here; for example a PUBLIC tab while the gate is still
     * required opens the dialog, while a PRIVATE tab never does and disables search mode.
     */
    private void onCategoryChange(CategoryTabInfo category, boolean doTracking) {
        DefaultLogger.d(TAG, "onCategoryChange - " + category.getTitle() + " requiresAgeGate=" + category.requiresAgeGate() + "  ageGateReq=" + isAgeGateRequired());

        mSelectedTab = category;

        if (category.requiresAgeGate() && isAgeGateRequired()) {
            showAgeGate();
        }

        VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS));

        if (mSearchController != null) {
            // Search mode is on for every non-user category and off for PRIVATE and MYFEEDS tabs.
            mSearchController.enableSearchMode(!category.isUserCategory());
        }
    }

    /**
     * Listener that updates the selected category when the page has changed.
     */
    public ViewPager.OnPageChangeListener getOnCategoryChangedListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                DefaultLogger.d(TAG, "Category selected --- " + mTabs.getTabAt(position).getText());
                if (position <= mCategories.size()) {
                    onCategoryChange(mCategories.get(position), false);
                }
                // Screen tracking runs for every page selection, but only positions 0 and 1 record
                // a screen.
                trackScreen(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };
    }

    private void trackScreen(int position) {
        switch (position) {
            case 0:
                GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.MAIN_DISCOVER_NEW());
                break;
            case 1:
                GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.MAIN_DISCOVER_POPULAR());
                break;
        }
    }

    /**
     * Shows an age gate if it is not already showing
     */
    private void showAgeGate() {
        DefaultLogger.d(TAG, "showAgeGate - showing=" + isAgeGateShowing + " shown=" + ageGateHasBeenShown);

        // Both flags are set before the dialog is shown, so a second category change while it is
        // open does nothing.
        if (!isAgeGateShowing) {
            isAgeGateShowing = true;
            ageGateHasBeenShown = true; // Once shown, don't re-show.

            // The deprecated constructor has no fragment, only an activity to show it over.
            if (mMainFragment != null) {
                AgeGateDialog.show(mMainFragment);
            } else {
                // Only the deprecated constructor leaves mMainFragment null, and it takes a
                // FragmentActivity, so the cast holds on that path.
                AgeGateDialog.show((FragmentActivity) mActivity);
            }
        }
    }

    @Override
    public void onAgeGateDialogClosed(boolean isAgeSelected) {

        // Toasts are skipped when the activity is paused, but the state reset and repopulation
        // below always run.
        if (mIsResumed) {
            if (isAgeSelected) {
                Toast.makeText(mActivity, R.string.age_gate_toast_updated, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.age_gate_toast_canceled, Toast.LENGTH_SHORT).show();
            }
        }

        isAgeGateShowing = false;
        // Runs whether or not an age was chosen; since ageGateHasBeenShown is already true, the
        // gate will not be shown again.
        onAgeGateSelected();
    }

    private void onAgeGateSelected() {
        DefaultLogger.d(TAG, "onAgeGateSelected");

        // Re-populate the cached categories without the age gate
        VideoCategoriesQueryResult cachedResult = GalsalioContext.getInstance().getVideoCache().getCategories();
        if (cachedResult != null) {
            // false is passed directly so every page is rebuilt as PUBLIC regardless of
            // AgeGateDialog.shouldBeShown.
            populateCategories(cachedResult.getCategories(), false);
        }
    }
    /**
     * Makes loadTags run its body once per controller, even though populateCategories calls it on
     * every populate.
     */
    boolean tagsLoaded = false;
    private void loadTags(){
        if(!tagsLoaded) {

            tagLoader = new VideoTagLoader(mActivity);

            // Tags are loaded for the cache's default category id, not for the selected tab.
            String categoryId = GalsalioContext.getInstance().getVideoCache().getDefaultCategoryId();

            tagLoader.loadTags(categoryId);
            tagsLoaded = true;
        }
    }

    public void refreshFeedTab() {
        if(mPageAdapter != null){
            mPageAdapter.refreshFeedTab();
        }
    }
}
