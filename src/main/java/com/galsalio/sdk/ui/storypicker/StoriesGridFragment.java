/*
 * Shows a list of stories in an asymmetric grid whose column count comes from resource integers.
 * Stories passed to addStories before the view exists are loaded into the adapter when the view is
 * created. The chosen filter is kept in a field, reapplied on each resume, and saved in instance
 * state along with the scroll position. Between view creation and view destruction the fragment is
 * registered on the shared Otto bus, so content updates redraw the grid.
 */
package com.galsalio.sdk.ui.storypicker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.felipecsl.asymmetricgridview.library.Utils;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.storypicker.adapters.AssymetricStoryListAdapter;
import com.galsalio.sdk.ui.storypicker.adapters.FilterItem;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricRecyclerView;
import com.galsalio.sdk.utils.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter;
import com.galsalio.sdk.utils.ottoevents.ContentUpdateEvent;

import java.util.ArrayList;

public class StoriesGridFragment extends BaseFragment {
    protected static final String TAG = DefaultLogger.makeLogTag(StoriesGridFragment.class);

    private View mRootView;
    private AsymmetricRecyclerView mAssymmetricStoriesRecyclerView;
    private AssymetricStoryListAdapter mAssymetricStoryListAdapter;
    private AsymmetricRecyclerViewAdapter mAsymmetricRecyclerViewAdapter;
    private Activity mParentActivity;
    private ArrayList<CharStory> mStoriesCollection;

    /**
     * Set by newInstance, filterStories and onViewStateRestored. It is reapplied in onResume only
     * when it is non-null.
     */
    private FilterItem mLastSelectedFilterItem;
    private StoryPickerFragment.StoryActionListener mListener;

    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    private static final String LAST_FILTER = "LAST_FILTER";
    /**
     * filterStories resets this to 0. onSaveInstanceState updates it from the first visible item,
     * but only when the layout manager is a LinearLayoutManager.
     */
    private int mScrollPosition;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment. Posts
     * from refreshStories run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The filter goes into a field, not into the arguments bundle. An instance the framework
     * re-creates gets it back only from the saved state read in onViewStateRestored.
     */
    public static StoriesGridFragment newInstance(FilterItem filterItem) {
        StoriesGridFragment frag = new StoriesGridFragment();
        frag.mLastSelectedFilterItem = filterItem;
        return frag;
    }

    public StoriesGridFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_stories_grid, container, false);
        mParentActivity = getActivity();

        /* Setup layout*/
        mAssymmetricStoriesRecyclerView = (AsymmetricRecyclerView) mRootView.findViewById(R.id.assymetric_list_view);
        ViewStub emptyFeedStub = (ViewStub) mRootView.findViewById(R.id.empty_view);
        View emptyView = emptyFeedStub.inflate();
        // The requested column count is the product of the two resource integers. For example, a
        // width ratio of 2 with 3 tiles per row requests 6 columns.
        int tileWidthRatio = mParentActivity.getResources().getInteger(R.integer.z2_story_picker_width_ratio);
        int numTilesPerRow = mParentActivity.getResources().getInteger(R.integer.z2_story_picker_number_tiles_row);
        mAssymmetricStoriesRecyclerView.setRequestedHorizontalSpacing(Utils.dpToPx(mParentActivity, 0));
        mAssymmetricStoriesRecyclerView.setRequestedColumnCount(tileWidthRatio * numTilesPerRow);
        mAssymmetricStoriesRecyclerView.setAllowReordering(true);

        /* Setup Adapter */
        mAssymetricStoryListAdapter = new AssymetricStoryListAdapter(mParentActivity);

        // The adapter receives the inflated empty-feed view and the loading and load-failed views
        // from this layout.
        mAssymetricStoryListAdapter.setEmptyView(emptyView);
        mAssymetricStoryListAdapter.setLoadingView(mRootView.findViewById(R.id.body_loading_bar));
        mAssymetricStoryListAdapter.setLoadingFailedView(mRootView.findViewById(R.id.notification_loading_faild));
        mAsymmetricRecyclerViewAdapter = new AsymmetricRecyclerViewAdapter(mParentActivity, mAssymmetricStoriesRecyclerView,
                                                                           mAssymetricStoryListAdapter);
        mAssymmetricStoriesRecyclerView.setAdapter(mAsymmetricRecyclerViewAdapter);
        mAssymmetricStoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Only a listener set through setListener before this point reaches the adapter. Later
        // calls to setListener update the field alone.
        mAssymetricStoryListAdapter.setListener(mListener);
        // Stories handed in by addStories are pushed to the adapter only here. A collection set
        // after the view exists waits until the view is created again.
        if (mStoriesCollection != null) {
            mAssymetricStoryListAdapter.setLoading(true);
            mAssymetricStoryListAdapter.addCollection(mStoriesCollection);
            mScrollPosition = 0;
            mAssymmetricStoriesRecyclerView.scrollToPosition(mScrollPosition);

        }
        // This registration is paired with the unregister in onDestroyView. An
        // IllegalArgumentException from the bus is logged rather than thrown.
        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch (java.lang.IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not register for Otto events", e);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying the last filter on every resume keeps the last stored scroll position.
        if (mLastSelectedFilterItem != null) {
            // filterStories sets mScrollPosition to 0, so the value is copied first and written
            // back afterwards.
            int position = mScrollPosition;
            filterStories(mLastSelectedFilterItem);
            mScrollPosition = position;
            if (mAssymmetricStoriesRecyclerView != null) {
                mAssymmetricStoriesRecyclerView.scrollToPosition(mScrollPosition);
            }
        }
    }

    public void init(Activity activity) {
        mParentActivity = activity;
    }

    @Override
    public void onAttach(Activity activity) {
        mParentActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // onCreateView reads the activity again through getActivity, so clearing it here does not
        // affect the next view creation.
        mParentActivity = null;
        super.onDetach();
    }

    public void addStories(ArrayList<CharStory> stories) {
        mStoriesCollection = stories;
    }

    /**
     * Before onCreateView has built the adapter, the filter item is dropped.
     */
    public void setCurrentFilterItem(FilterItem currentFilter) {
        if (mAssymetricStoryListAdapter != null) {
            mAssymetricStoryListAdapter.setCurrentFilterItem(currentFilter);
        }
    }

    public void setListener(StoryPickerFragment.StoryActionListener storyPickerListener) {
        mListener = storyPickerListener;
    }

    /**
     * The filter is remembered even when there is no adapter yet, so onResume can apply it later.
     * The adapter is non-null only after onCreateView, which also sets the recycler view used for
     * the scroll.
     */
    public void filterStories(FilterItem filterItem) {
        mLastSelectedFilterItem = filterItem;
        mScrollPosition = 0;
        if (mAssymetricStoryListAdapter != null) {
            mAssymetricStoryListAdapter.filter(filterItem);
            mAssymmetricStoriesRecyclerView.scrollToPosition(mScrollPosition);
        }
    }

    public void refreshStories() {
        if (mAssymetricStoryListAdapter != null) {
            // notifyDataSetChanged is posted instead of called directly, so it runs on the
            // handler's thread after the current work finishes.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAssymetricStoryListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no view was created, so onViewStateRestored then finds no
        // LAST_FILTER key.
        if (mAssymmetricStoriesRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mAssymmetricStoriesRecyclerView.getLayoutManager();
            // Only a LinearLayoutManager gives the first visible position. With any other manager
            // the last stored value is saved instead.
            if (null != layoutManager && layoutManager instanceof LinearLayoutManager) {
                mScrollPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
            outState.putInt(SCROLL_POSITION, mScrollPosition);
            outState.putSerializable(LAST_FILTER, mLastSelectedFilterItem);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The saved scroll position is read after filterStories, because filterStories sets the
        // position to 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(LAST_FILTER)) {
            mLastSelectedFilterItem = (FilterItem) savedInstanceState.getSerializable(LAST_FILTER);
            if (mAssymmetricStoriesRecyclerView != null) {
                filterStories(mLastSelectedFilterItem);
                mScrollPosition = savedInstanceState.getInt(SCROLL_POSITION, 0);
                mAssymmetricStoriesRecyclerView.scrollToPosition(mScrollPosition);
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        try {
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (java.lang.IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not unregister for Otto events", e);
        }
        super.onDestroyView();

    }

    // listen for updates to the shop content model
    @Subscribe
    public void onContentUpdateEvent(ContentUpdateEvent e) {
        // The bus delivers ContentUpdateEvent here while the fragment is registered, and the grid
        // is then refreshed asynchronously.
        refreshStories();
    }
}
