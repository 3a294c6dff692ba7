package com.galsalio.sdk.ui.video.controller;

import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideoCategory;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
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
 * Controller used to organize common logic related to categories and videos within the videolist activity.
 *
 */
public class VideoCategoryUIController implements TabLayout.OnTabSelectedListener, VideoRestAPI.IOnVideoCategoriesListener,
        AgeGateDialog.OnAgeSelectedListener {
	public static final String TAG = "Video.Category.UIController";
	VideoTagLoader tagLoader;
	VideoCategoryTabAdapter tabAdapter;
	VideoCategoryPageAdapter pageAdapter;
	/**
	 * Replaced whole on each updateCategories call. It is null until the first update, and until
	 * then selectMatchingCategoryPage only records the requested tab.
	 */
	private List<CategoryTabInfo> categories; // current resolved categories
	/**
	 * Never null after construction. It holds either the requested tab or a placeholder, and that
	 * placeholder is matched against the real list once one is loaded.
	 */
	private CategoryTabInfo selectedTab; // current selected tab
	private FragmentActivity activity;
	private ViewPager pager;
	private TabLayout tabs;
	private String videoScrollId;
	private SearchController searchController;
	private boolean isResumed = false;
	/**
	 * True only while the tab and page adapters are being refilled. Tab selections fired by that
	 * refill are then not treated as user choices.
	 */
	private boolean populatingCategories = false;
    private boolean isAgeGateShowing = false;
    /**
     * Set once the gate has been shown and never reset here, so the gate is shown at most once per
     * controller.
     */
    private boolean ageGateHasBeenShown = false;
    boolean tagsLoaded = false;

	/**
	 * focusedTab may be null, in which case a placeholder tab stands in until the real categories
	 * arrive.
	 */
	public VideoCategoryUIController(FragmentActivity activity, ViewPager pager,
                                     TabLayout tabs, CategoryTabInfo focusedTab, String videoScrollId) {
		this.activity = activity;
		this.pager = pager;
		this.tabs = tabs;
		this.videoScrollId = videoScrollId;

        if (focusedTab == null) {
            // Show placeholder until we determine final category list
            selectedTab = new CategoryTabInfo(VideoFragmentType.PLACEHOLDER);
        } else {
            selectedTab = focusedTab;
        }

        pageAdapter = new VideoCategoryPageAdapter(activity.getSupportFragmentManager());

        // Initialize the view pager with custom page adapter
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(getOnCategoryChangedListener());

        // When tab selected listener on TabLayout to synchronize page focus.  The DualOnTabSelectedListener
        // also takes care of user scrolling pager back and forth and keeping these two in sync.
        tabs.setOnTabSelectedListener(new DualOnTabSelectedListener(pager, this));
        
        // Now link tab layout with view pager
        tabs.setupWithViewPager(pager);

        // Load categories asynchronously
		initCategories();
	}

    public void setSearchController(SearchController controller) {
        this.searchController = controller;
    }

	public void onActivityResume() {
		isResumed = true;
	}

	public void onActivityPause() {
		isResumed = false;
	}

	/*
	 *  Category and tab management
	 */

    public CategoryTabInfo getCurrentCategory() {
        return selectedTab;
    }

	public void setSelectedCategory(CategoryTabInfo category) {
        selectMatchingCategoryPage(category);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
        // The tabs are made from the pager's pages, so a tab's position is its category's index.
        CategoryTabInfo category = categories.get(tab.getPosition());
        Log.d(TAG, "onTabSelected - " + tab.getText() + " - " + category.getTitle() + " - populating...=" + populatingCategories);
        // Selections fired while updateCategories refills the adapters are ignored.
        // updateCategories reselects the right tab itself afterwards.
        if (!populatingCategories) {
            onCategoryChange(category, true);
        }
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

    /**
     * Check if age gate dialog should be shown
     */
    private boolean isAgeGateRequired() {
        // Required only if this controller has not shown the gate yet and the dialog reports that
        // it should be shown.
        return !ageGateHasBeenShown && AgeGateDialog.shouldBeShown(activity);
    }

	/**
	 * Initiate a category load from server.
	 */
	private void initCategories() {
		// Clear all cached user-profile info.  This is a necessary step to make sure we accurately
		// categories are loaded from the backend.
		GalsalioCacheManager.getInstance().clearUserProfileCache();

		// See if categories have already been fetched recently
		VideoCategoriesQueryResult result = GalsalioContext.getInstance().getVideoCache().getCategories();

		// If no cached categories, kick off load, otherwise populate immediately
		VideoRestAPI restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
		// With nothing cached, placeholder tabs are shown at once and onVideoCategories fills in
		// the real list later.
		if(result == null) {
            Log.i(TAG, "initCategories - load categories");
            setPlaceholderCategories();
			restAPI.getVideoCategories(0, 5, this);
		} else {
            Log.i(TAG, "initCategories - use cached categories");
            // Cached categories are applied synchronously, so the constructor returns with real
            // tabs in place.
            populateCategories(result.getCategories(), isAgeGateRequired());
		}
	}

    @Override
	public void onVideoCategories(VideoCategoriesQueryResult result) {

        // A null or empty result counts as a failure. The cache is left untouched, the placeholder
        // tabs stay, and only a CATEGORY_LOAD_FAIL event is posted.
        if (result == null || result.getCategories().size() == 0) {
            Log.w(TAG, "No categories loaded! - " + result);
            onCategoryLoadFailed();
            return;
        }

		// need to save the categories in order to retrieve for next fragment use them in other fragments
		GalsalioContext.getInstance().getVideoCache().setCategories(result);
        Log.i(TAG, "onVideoCategories - count=" + result.getCategories().size());
		populateCategories(result.getCategories(), isAgeGateRequired());
	}

    /**
     * Populate tabs/fragments for each category that should be displayed.
     */
    protected void populateCategories(List<VideoCategory> pubCategories,
                                      boolean showAgeGated) {
        Log.d(TAG, "populateCategories - " + pubCategories.size() + " / agegate?=" + showAgeGated);

        // The order is always MYFEEDS first, then one tab per public category in the given order,
        // then PRIVATE last. With no public categories, the list holds just those two.
        List<CategoryTabInfo> categories = new ArrayList<CategoryTabInfo>();

        // Add my feeds category as the first category
        String feedsTitle = activity.getString(R.string.following_feed_tab_title);
        categories.add(new CategoryTabInfo(VideoFragmentType.MYFEEDS, feedsTitle));

        // Add each public category
        for (VideoCategory category : pubCategories) {

            // Show placeholder if this category is age gated
            if (showAgeGated) {
                categories.add(new CategoryTabInfo(VideoFragmentType.PLACEHOLDER, category));
            } else {
                categories.add(new CategoryTabInfo(VideoFragmentType.PUBLIC, category));
            }
        }

        // Add my videolist for last/private categoriy
        String myFavTitle = activity.getString(R.string.z2_videolist_category_uservids);
        categories.add(new CategoryTabInfo(VideoFragmentType.PRIVATE, myFavTitle));

        updateCategories(categories);
        // Tags load only once per controller, even though populateCategories runs again after the
        // age gate closes.
        loadTags();
    }

	/**
	 * Stub out categories with placeholder/loading indicator fragments.
	 */
	private void setPlaceholderCategories() {
		// Set immediate default tabs while we wait for real category data (e.g. tags).
		String categoryPrivate = activity.getString(R.string.z2_videolist_category_uservids);
        String categoryEditing = activity.getString(R.string.galsalio_loadprogress_title);

		// The private list is included so the user's own videos are reachable before the server
		// answers.
		updateCategories(
                        new CategoryTabInfo(VideoFragmentType.PLACEHOLDER, categoryEditing),
                        new CategoryTabInfo(VideoFragmentType.PRIVATE, categoryPrivate));
	}

	/**
     * Handle category load failing by posting a load-failure event.
     */
    private void onCategoryLoadFailed() {
        VideoEventBus.get().post(
                new VideoFocusEvent(VideoFocusEvent.EventType.CATEGORY_LOAD_FAIL));
    }


	/*
	 * Page / tab / category management
	 */

	/**
	 * Varargs version of updating categories.
	 */
	private void updateCategories(CategoryTabInfo... categories) {
		updateCategories(Arrays.asList(categories));
	}

	/**
	 * Updates the list of categories, populating the tabs.
	 */
	private void updateCategories(List<CategoryTabInfo> categories) {
		// Skip category update if activity is already detroyed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& activity.isDestroyed()) {
			// isDestroyed exists only from API 17. Below that level the update always proceeds.
			return;
		}
		Log.d(TAG, "bqb updateCategories");

		// This must be assigned before selectMatchingCategoryPage runs, because that method
		// matches against this list.
		this.categories = categories;

		if(tabAdapter == null) {
			tabAdapter = new VideoCategoryTabAdapter(activity, tabs);
		}

		// temporarily suppress tab selection processing while populating/loading categories
		populatingCategories = true;

        // Refilling the adapters can fire page callbacks that overwrite selectedTab, so the prior
        // selection is saved here and restored below.
        CategoryTabInfo localSelectedTabInfo = selectedTab;

		// Update tab list / adapter
        tabAdapter.setCategories(categories);
        // Update the page view
        pageAdapter.setCategories(categories);

		// re-enable tab selection handling...
		populatingCategories = false;

		// ensure appropriate video item is scrolled into view for current category
		if (videoScrollId != null) {
			pageAdapter.setScrollVideoId(videoScrollId);
		}

        // Select again in order to make sure correct page and tab is shown
        selectedTab = localSelectedTabInfo;
        // Rematching lets a placeholder or a previously chosen tab resolve to its equivalent entry
        // in the new list.
        selectMatchingCategoryPage(selectedTab);
	}

    private void selectMatchingCategoryPage(CategoryTabInfo requestedCategory) {
        // Before the first update there is nothing to match against, so the request is only
        // remembered and applied later by updateCategories.
        if (categories == null) {
            selectedTab = requestedCategory;
        } else {

            CategoryTabInfo found = requestedCategory.getBestMatchFrom(categories);
            Log.d(TAG, "bqb selectMatchingCategoryPage requested="+requestedCategory+" found="+found);
            // When nothing matches, neither the pager nor selectedTab changes.
            if (found != null) {
                selectCategoryPage(found);
            }
        }
    }

    private void selectCategoryPage(CategoryTabInfo category) {
        // Select the current page that matches the category
        int newPage = categories.indexOf(category);
        // The category change below is handled even when the category is not in the list and the
        // pager stays put.
        if (newPage >= 0) {
            pager.setCurrentItem(newPage, false);
        }
        // now handle the category change
        onCategoryChange(category, false);
    }

    /**
     * Convenience callback for first time category load OR when category switches
     */
    private void onCategoryChange(CategoryTabInfo category, boolean isUserInitiated) {
        Log.d(TAG, "onCategoryChange - " + category.getTitle() + " requiresAgeGate=" + category.requiresAgeGate() + "  ageGateReq=" + isAgeGateRequired());

        selectedTab = category;

        // If this category requires age gate (and gate is currently needed), then show age gate
        if (category.requiresAgeGate() && isAgeGateRequired()) {
            // showAgeGate itself prevents opening a second dialog while one is already open.
            showAgeGate();
        }

        // Unfocus current page when switching to a different one
        VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS));

        // Track new category selected
        if (isUserInitiated) {
            // Track category selected (tab click by user)
            if (category.isUserCategory()) {
                GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.switch_tab_myvideos));
                GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEOLIST_PRIVATE());
            } else {
                // Track category selected (tab click by user)
                GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.switch_tab_categories, category.getTitle()));
                GalsalioContext.tracker().trackAdjust(AdjustEvent.SCREEN_VIDEOLIST_PUBLIC(category.getTitle()));
            }
        }

        // Disable search mode for private categories... there is no search functionality for private videos.
        if(searchController != null) {
            searchController.enableSearchMode(!category.isUserCategory());
        }
    }

	/**
	 * Listener for page changes (which dictates category change)
	 */
	public ViewPager.OnPageChangeListener getOnCategoryChangedListener() {
		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
                // This assumes the tab count equals the page count, so getTabAt returns a tab for
                // every page position.
                Log.d(TAG, "Category selected --- " + tabs.getTabAt(position).getText());
                if(position <= categories.size() ) {
                    onCategoryChange(categories.get(position), false);
                }
			}
		};
	}

	/*
	 * Misc
	 */


    /**
     * Convenience method to scroll to a particular video in list.  Set to null to signify no scroll required.
     */
    public void scrollToVideo(String scrollVideoId) {
        this.videoScrollId = scrollVideoId;
        // The id is kept in videoScrollId as well, so updateCategories reapplies it after each
        // refill.
        if (videoScrollId != null) {
            pageAdapter.setScrollVideoId(videoScrollId);
        }
    }



    /**
     * Show age gate selection if it is not already showing and hasn't been displayed before.
     */
    private void showAgeGate() {
        Log.d(TAG, "showAgeGate - showing=" + isAgeGateShowing + " shown=" + ageGateHasBeenShown);
        if (!isAgeGateShowing) {
            // Mark as showing right away so we don't inadvertantly show twice concurrently
            isAgeGateShowing = true;
            // Setting this before showing the dialog stops isAgeGateRequired from requesting the
            // gate again for other tabs.
            ageGateHasBeenShown = true;
            // Full screen list of age gate options w/ instructional text
            AgeGateDialog.show(activity);
        }
    }

    /**
     * Callback for age selected/applied in AgeGateDialog
     */
    @Override
    public void onAgeGateDialogClosed(boolean needsCategoryRefresh) {
        // Show toast telling users whether the age setting was updated or canceled.
        if (isResumed) {
            // Toasts are skipped while the activity is paused. The flag reset and the refresh
            // below run either way.
            if (needsCategoryRefresh) {
                Toast.makeText(activity, R.string.age_gate_toast_updated, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.age_gate_toast_canceled, Toast.LENGTH_SHORT).show();
            }
        }

        isAgeGateShowing = false;
        // The categories are refreshed whether the age was applied or the dialog was cancelled.
        onAgeGateSelected();
    }

    /**
     * Once the age has been selected, immediately refresh the page (with cached categories).  This will properly
     * remove age gate categories.
     */
    private void onAgeGateSelected() {
        Log.d(TAG, "onAgeGateSelected");
        //Load cached or requested categories.
        VideoCategoriesQueryResult result = GalsalioContext.getInstance().getVideoCache().getCategories();
        if (result != null) {
            // Passing false rebuilds the public tabs without placeholders. If nothing is cached,
            // the current tabs remain.
            populateCategories(result.getCategories(), false);
        }
    }

    private void loadTags() {
        if (!tagsLoaded) {
            tagLoader = new VideoTagLoader(activity);

            // get the default category
            String defaultCategory = GalsalioContext.getInstance().getVideoCache().getDefaultCategoryId();
            // This loads tags for the cache's default category id. tagsLoaded makes this a
            // one-time call.
            tagLoader.loadTags(defaultCategory);

            tagsLoaded = true;
        }
    }

}
