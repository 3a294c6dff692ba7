/*
 * Base for RecyclerView adapters of video list items; it holds the item list and the overlay views
 * for loading, load failure and an empty list. removeItem, insertItems and replaceItems post each
 * list change to a main-looper Handler. Changes therefore run on the UI thread in the order they
 * were requested, and adapter notifications are skipped while the inherited onBind flag is set.
 * updateEmptyView picks the single visible overlay from the loading and failure flags and the
 * subclass's isEmptyList answer. Items are found by video ID, or by sticky-card ID for items
 * without a video.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.recycler.BaseRecyclerAdapter;
import com.galsalio.sdk.ui.video.controller.StickyCardController;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoListAdapter extends BaseRecyclerAdapter<VideoListItem> {

    /**
     * When false, an empty list shows no overlay at all.
     */
    private boolean useEmpty = true;
    private View mEmptyView;
    private View mLoadingView;
    private View mLoadingFailedView;
    private boolean isLoading;
    private boolean isLoadFailed;

    /**
     * Bound to the main looper so posted list changes run on the UI thread even when requested
     * from another thread.
     */
    private Handler mHandler;

    StickyCardController mStickyCardController;

    public BaseVideoListAdapter() {
        mHandler = new Handler(Looper.getMainLooper());
        bindViewOnSameItem = false;
    }

    // The models
    protected List<VideoListItem> mVideoItemsList = new ArrayList<>();

    public void setUseEmpty(boolean useEmpty) {
        this.useEmpty = useEmpty;
    }

    protected void updateEmptyView() {
        boolean isEmpty = isEmptyList();
        View vToShow = null;

        // Priority is failure, then loading, then empty; with a failure but no failure view the
        // loading view shows instead, e.g. isLoadFailed true, mLoadingFailedView null and
        // mLoadingView set gives the loading view.
        if (mLoadingFailedView != null && isLoadFailed) { // More priority for loading failed
            vToShow = mLoadingFailedView;
        }

        else if (mLoadingView != null
                && (isLoading || isLoadFailed)) { // Show loader view
            vToShow = mLoadingView;
        }

        else if (isEmpty && useEmpty) { // The empty view
            vToShow =  mEmptyView;
        }

        // Every overlay not chosen is set INVISIBLE, so when vToShow is null all three are hidden.
        showIfMatches(mLoadingView, vToShow);
        showIfMatches(mLoadingFailedView, vToShow);
        showIfMatches(mEmptyView, vToShow);
    }

    private void showIfMatches(View v, View vToShow) {
        if (v != null) {
            v.setVisibility(v == vToShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Set an empty view
     */
    public void setEmptyView(View emptyView) {
        this.mEmptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Set loading view
     */
    public void setLoadingView(View loadingView) {
        this.mLoadingView = loadingView;
        updateEmptyView();
    }

    /**
     * Set loading failed view
     */
    public void setLoadingFailedView(View loadFailedView) {
        this.mLoadingFailedView = loadFailedView;
        updateEmptyView();
    }

    /**
     * Whether on loading status
     */
    public void setLoading(boolean loading) {
        isLoading = loading;

        // Starting a load clears an earlier failure; ending one leaves the failure flag as it was.
        if (loading) {
            isLoadFailed = false;
        }

        updateEmptyView();
    }

    /**
     * Whether on loading status, set to true to show more data loading loader
     */
    @Override
    public void setMoreLoading(boolean loading) {
        // Shares isLoading with setLoading, but passes the state on to the base class instead of
        // refreshing the overlays.
        isLoading = loading;

        if (loading) {
            isLoadFailed = false;
        }

        super.setMoreLoading(loading);
    }

    public void setLoadingFailed() {
        isLoadFailed = true;
        updateEmptyView();
    }

    /**
     * Yields -1 when no item matches, since indexOf is then asked for null.
     */
    public int getPositionFromId(String id) {
        VideoListItem videoListItem = getItemById(id);
        return getItemPosition(videoListItem);
    }

    public abstract boolean isEmptyList();

    @Override
    public int getListItemCount() {
        return mVideoItemsList.size();
    }

    @Override
    public List<VideoListItem> getItems() {
        return mVideoItemsList;
    }

    @Override
    public VideoListItem getItemAtPos(int position) {
        // Out-of-range positions give null instead of throwing.
        return mVideoItemsList.size() > 0 && position >= 0 && position < mVideoItemsList.size()
                ? mVideoItemsList.get(position)
                : null;
    }

    @Override
    public VideoListItem getItemById(Object videoId) {
        if (videoId != null) {
            // Linear search: an item with a video is matched on the video ID only, and its sticky
            // card is checked only when the video is null.
            for (VideoListItem videoListItem : mVideoItemsList) {
                if (videoListItem.video != null) {
                    if (videoId.equals(videoListItem.video.getId())) {
                        return videoListItem;
                    }
                } else if (videoListItem.sticky != null) {
                    if (videoId.equals(videoListItem.sticky.getNormalStickyId())) {
                        return videoListItem;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getItemPosition(VideoListItem item) {
        return mVideoItemsList.indexOf(item);
    }

    @Override
    public Object getItemIdObj(VideoListItem item) {
        if (item.video != null) {
            return item.video.getId();
        } else if (item.sticky != null) {
            return item.sticky.getNormalStickyId();
        }
        return null;
    }

    /**
     * Remove a view item from the list by video id
     */
    public void removeItemById(String videoId) {
        VideoListItem item = getItemById(videoId);
        removeItem(item);
    }

    public void removeItem(final VideoListItem item) {
        // Nothing is posted for a null item, so removing an unknown ID does nothing.
        if (item == null || mVideoItemsList == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The index is looked up when the runnable runs, so it reflects inserts and
                // removals queued before this one.
                int pos = mVideoItemsList.indexOf(item);
                if (pos >= 0) {
                    mVideoItemsList.remove(pos);
                    if (!onBind) {
                        notifyItemRemoved(pos);
                    }

                    // Only the change to an empty list refreshes the overlays here.
                    if (mVideoItemsList.size() <= 0) {
                        updateEmptyView();
                    }
                }
            }
        });
    }

    @Override
    protected int getListItemViewType(int position) {
        // Unlike getItemAtPos, this does no bounds check.
        return mVideoItemsList.get (position).type;
    }

    /**
     * Append a list of view items to the adapter
     */
    protected void insertItems(final List<VideoListItem> itemsToInsert) {
        // An empty batch returns before posting, so it triggers no refresh.
        if (itemsToInsert.size() == 0) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int oldSize = mVideoItemsList.size();
                mVideoItemsList.addAll(itemsToInsert);

                // Going from empty to filled refreshes the overlays and the whole list; otherwise
                // only the new range is announced, e.g. 3 items added to 5 give
                // notifyItemRangeInserted(5, 3).
                if (oldSize == 0) {
                    updateEmptyView();
                    if (!onBind) {
                        notifyDataSetChanged();
                    }
                } else {
                    if (!onBind) {
                        notifyItemRangeInserted(oldSize, itemsToInsert.size());
                    }
                }
            }
        });
    }

    /**
     * Insert an list of view items to some position
     */
    protected void insertItems(final int position, final List<VideoListItem> itemsToInsert) {
        if (itemsToInsert.size() == 0) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int oldSize = mVideoItemsList.size();
                // A position at or past the end appends, and the notification then starts at the
                // old size, so inserting 2 items at position 10 into a list of 4 gives
                // notifyItemRangeInserted(4, 2).
                if (position < oldSize) {
                    mVideoItemsList.addAll(position, itemsToInsert);
                } else {
                    mVideoItemsList.addAll(itemsToInsert);
                }

                if (oldSize == 0) {
                    updateEmptyView();
                    if (!onBind) {
                        notifyDataSetChanged();
                    }
                } else {
                    if (!onBind) {
                        notifyItemRangeInserted(Math.min(position, oldSize), itemsToInsert.size());
                    }
                }
            }
        });
    }

    /**
     * Replace all views with a new list
     */
    protected void replaceItems(final List<VideoListItem> itemsToInsert) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The given list is read when the runnable runs, so changes made to it after this
                // call but before then are included.
                mVideoItemsList.clear();
                mVideoItemsList.addAll(itemsToInsert);
                updateEmptyView();
                if (!onBind) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    public boolean videoMeetsAgeGate(VideoData videoData, Context context) {
        // A video whose bundle is not found in the content model passes; otherwise the bundle
        // decides, using the user's configured age.
        int age = GalsalioContext.getInstance().getConfiguration().getUserAge(context);
        CharBundle bundle = GalsalioContext.getInstance().getContentModel().getBundle(videoData.getBundleId());
        if (bundle != null) {
            return bundle.isAvailableForAge(age);
        }
        return true;
    }

}
