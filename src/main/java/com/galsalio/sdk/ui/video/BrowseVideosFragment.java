/*
 * Hosts the video browsing screen: it inflates a tab strip and a pager, works out which category
 * tab (and optionally which video) should get focus, and passes them to
 * BrowserCategoryUIController, which drives the tabs and pages. When the fragment is recreated,
 * the focus comes from the saved state bundle. Otherwise it comes from the host activity's intent,
 * where the scroll-to-video extra is paired with a PUBLIC category. onSaveInstanceState writes the
 * controller's current category under the three TAB_CATEGORY keys that getFocusedTab reads back,
 * so the two must stay in step. The event handler is registered on the video event bus only
 * between onStart and onStop.
 */
package com.galsalio.sdk.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.video.controller.BrowserCategoryUIController;
import com.galsalio.sdk.ui.video.controller.CategoryTabInfo;
import com.galsalio.sdk.ui.video.controller.SearchController;
import com.galsalio.sdk.ui.video.controller.VideoFragmentType;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoMainEventHandler;

public class BrowseVideosFragment extends Fragment
{
    public static String TAG = DefaultLogger.makeLogTag(BrowseVideosFragment.class);
    /**
     * Bundle keys shared by saveFocusedTab and getFocusedTab; renaming any of them on one side
     * only breaks restoring the tab after recreation.
     */
    public static final String TAB_CATEGORY_ID = "categoryId";
    public static final String TAB_CATEGORY_TYPE = "categoryType";
    public static final String TAB_CATEGORY_STRING_ID = "catStringID";
    /**
     * Intent extra read only on a fresh start; its value reaches the UI controller as the video to
     * scroll to.
     */
    public static final String EXTRA_SCROLL_TO_VIDEO_ID = "EXTRA_SCROLL_TO_VIDEO_ID";
    private BrowserCategoryUIController mUIController;
    private SearchController mSearchController;
    private VideoMainEventHandler mMainEventHandler;
    /**
     * Captured in onCreateView and used both for the intent lookup and to build the search
     * controller and event handler.
     */
    private Activity mActivity;

    /**
     * Takes no arguments; all starting focus comes from the host activity's intent or from saved
     * state.
     */
    public static BrowseVideosFragment newInstance()
    {
        BrowseVideosFragment fragment = new BrowseVideosFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.activity_video_list, container, false);
        TabLayout categoryTabView = (TabLayout) rootView.findViewById(R.id.category_list);
        final ViewPager listPager = (ViewPager) rootView.findViewById(R.id.videolist_pager);
        CategoryTabInfo focusedTab = null;
        String focusedVideoId = null;
        mActivity = getActivity();
        // A non-null bundle means recreation, so the saved tab takes priority over the intent, and
        // focusedVideoId stays null, so no scroll target is passed.
        if (savedInstanceState != null)
        {
            focusedTab = getFocusedTab(savedInstanceState);
            DefaultLogger.d(TAG, "onCreateView saveInstanceState " + focusedTab);
        }
        else
        {
            // getFocusedTabAndVideoId returns null only when the activity has no intent; in that
            // case both focus values stay null.
            FocusedVideoInfo focus = getFocusedTabAndVideoId(mActivity.getIntent());
            if (focus != null)
            {
                DefaultLogger.d(TAG, "bqb onSafeCreate focus " + (focus == null ? null : focus.category));
                focusedTab = focus.category;
                focusedVideoId = focus.focusedVideoId;
            }
        }

        // Either focus value may be null here; the controller receives them together with the
        // pager and tab views.
        mUIController = new BrowserCategoryUIController(this, listPager, categoryTabView, focusedTab, focusedVideoId);

        mSearchController = new SearchController(mActivity);

        // Created here but registered with the event bus only in onStart, which runs after
        // onCreateView.
        mMainEventHandler = new VideoMainEventHandler(mActivity);

        return rootView;
    }


    public BrowserCategoryUIController getController()
    {
        return mUIController;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The controller exists only after onCreateView; without it nothing is saved, and on
        // recreation getFocusedTab finds no type and falls back to a PLACEHOLDER tab.
        if (mUIController != null)
        {
            saveFocusedTab(outState, mUIController.getCurrentCategory());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Sends the discover navigation tracking event each time the fragment is marked visible;
        // becoming hidden sends nothing.
        if (isVisibleToUser)
        {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_DISCOVER);
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        VideoEventBus.get().register(mMainEventHandler);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart so the handler receives bus events only while the
        // fragment is started.
        VideoEventBus.get().unregister(mMainEventHandler);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The null check covers a pause before onCreateView has built the controller.
        if (mUIController != null)
        {
            mUIController.onActivityPause();
        }
    }

    /**
     * On a fresh start the category is always a PUBLIC tab, and the video ID is whatever the extra
     * holds, which is null when the extra is absent.
     */
    private FocusedVideoInfo getFocusedTabAndVideoId(Intent intent)
    {
        FocusedVideoInfo info = null;
        if (intent != null)
        {
            String focusedVideoId = intent.getStringExtra(EXTRA_SCROLL_TO_VIDEO_ID);
            final CategoryTabInfo category = new CategoryTabInfo(VideoFragmentType.PUBLIC);
            info = new FocusedVideoInfo(category, focusedVideoId);
        }
        return info;
    }


    /**
     * Rebuilds the tab from the keys written by saveFocusedTab. If no type was saved, the tab
     * becomes a PLACEHOLDER; otherwise the string must equal a VideoFragmentType constant name,
     * because valueOf throws IllegalArgumentException for any other value. Example: saved type
     * "PUBLIC" with a null id gives a PUBLIC tab with a null id.
     */
    private CategoryTabInfo getFocusedTab(Bundle savedInstanceState)
    {
        String type = savedInstanceState.getString(TAB_CATEGORY_TYPE, null);
        String id = savedInstanceState.getString(TAB_CATEGORY_ID, null);
        String catStringID = savedInstanceState.getString(TAB_CATEGORY_STRING_ID, null);
        return type == null ? new CategoryTabInfo(VideoFragmentType.PLACEHOLDER, null, id, catStringID) : new CategoryTabInfo(VideoFragmentType.valueOf(type), null, id, catStringID);
    }

    /**
     * The type is stored via toString and restored via valueOf, so the round trip works only while
     * the enum's toString returns its constant name; categoryTabInfo and its type must be
     * non-null.
     */
    private void saveFocusedTab(Bundle outState, CategoryTabInfo categoryTabInfo)
    {
        outState.putString(TAB_CATEGORY_TYPE, categoryTabInfo.type.toString());
        outState.putString(TAB_CATEGORY_ID, categoryTabInfo.getCategoryId());
        outState.putString(TAB_CATEGORY_STRING_ID, categoryTabInfo.getCatIDString());
    }

    /**
     * Lets getFocusedTabAndVideoId return the category and the optional video ID as one value.
     */
    private static class FocusedVideoInfo
    {
        private FocusedVideoInfo(CategoryTabInfo category, String focusedVideoId)
        {
            this.category = category;
            this.focusedVideoId = focusedVideoId;
        }

        public CategoryTabInfo category;
        public String focusedVideoId;
    }

}
