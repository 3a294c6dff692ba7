/*
 * Shows one public video category as a list that fills itself from a PublicVideoSource. init
 * builds the source for a category with this adapter as its listener and requests the first page.
 * Results come back through onLoadFinished, onLoadFailed and onLoadStateChanged. onLoadFinished
 * drops null, unpublished or age-gated videos and wraps the rest as list items. Its insertPosition
 * then decides whether the page replaces the list, goes on top or goes at an index. Binding a row
 * asks the source whether to fetch more, so scrolling drives paging, and onBindView and
 * onLoadStateChanged dereference the source, so init must run before rows are bound.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.VideoMetaInfo;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.controller.StickyCardController;
import com.galsalio.sdk.ui.video.views.StickyCardView;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.video.loader.IVideoDataSource;
import com.galsalio.sdk.video.loader.PublicVideoSource;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServerVideoListAdapter extends BaseVideoListAdapter implements IVideoDataSource.VideoDataSourceListener {

    private static final String TAG = DefaultLogger.makeLogTag(ServerVideoListAdapter.class);

    private Comparator<VideoMetaInfo> mFeedComparator = new Comparator<VideoMetaInfo>() {
        @Override
        public int compare(VideoMetaInfo v1, VideoMetaInfo v2) {
            return v1.timeStamp.compareTo(v2.timeStamp);
        }
    };

    /**
     * Created in init and null until then, which is what isInitialized and refresh test.
     */
    protected IVideoDataSource mVideoDataSource;
    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Passed to every bound video row, both as its category and as its source label.
     */
    public String catStringID;
    private boolean mStickyCardsEnabled;
    protected FragmentActivity mActivity;

    public ServerVideoListAdapter(Context mContext) {
        this.mContext = mContext;
        mStickyCardController = new StickyCardController(mContext, this);
    }

    /**
     * Only this constructor sets mActivity. The Context constructor
     * leaves it unset.
     */
    public ServerVideoListAdapter(FragmentActivity mainActivity) {
        this.mContext = mainActivity;
        mActivity = mainActivity;
        mStickyCardController = new StickyCardController(mContext, this);
    }

    /**
     * Items are cleared here and again by setLoading(true), which also notifies, so stale rows
     * from a previous category never show while the first page loads.
     */
    public void init(VideoRestAPI videoRestAPI, String categoryId, String catString, boolean stickyCardsEnabled) {
        mStickyCardsEnabled = stickyCardsEnabled;
        mVideoItemsList.clear();
        catStringID = catString;
        VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
        // The adapter registers itself as listener, so the source's results for loadFirst,
        // refreshList and later pages all arrive in onLoadFinished.
        mVideoDataSource = new PublicVideoSource(mContext, videoRestAPI, cache, categoryId, this);
        setLoading(true);
        mVideoDataSource.loadFirst();
    }

    public boolean isInitialized() {
        return mVideoDataSource != null;
    }

    @Override
    public void onLoadFinished(List<VideoData> result, int insertPosition) {
        // Ending the load also stops a swipe-refresh spinner, if one was attached.
        setLoading(false);
        List<VideoListItem> videoListItems = new ArrayList<>();
        
        for (VideoData video : result) {
            if (video == null) {
                continue;
            }

            // A video that is unpublished or fails the age gate is dropped; both cases go to the
            // same log line.
            if (!video.isPublished() || !videoMeetsAgeGate(video, mContext)){
                DefaultLogger.w(TAG, "onLoadFinished - skipping unpublished video - "+video.getId());
                continue;
            }
            videoListItems.add(new VideoListItem(video));
        }

        DefaultLogger.d(TAG, "newItems Size - " + videoListItems.size());
        DefaultLogger.d(TAG, "mVideoItemsList Size - " + mVideoItemsList.size());

        // Returning here skips both the insert and addSkippedVideos, so a page whose videos were
        // all filtered out reports no skipped count.
        if (videoListItems.size() == 0 || mVideoItemsList == null) { //no more videos to load or there's a problem with the adapter
            DefaultLogger.d(TAG, "onLoadFinished - nothing to add");
            return;
        }

        // Sticky cards are added only when this is zero, that is when the list is empty or the
        // page replaces it.
        int listSize = mVideoItemsList.size();

        //refreshing
        if (insertPosition == -2) {
            // On a refresh the old items are about to be replaced, so they are not counted: with
            // ten items shown and insertPosition -2, listSize becomes 0 and stickies are added to
            // the new page.
            listSize = 0;
        }

        if (mStickyCardsEnabled) {
            //check if first we need to add sticky cards
            if(listSize == 0) { //add stickies only once and only on refresh
                // The controller gets the new page before it reaches the adapter.
                mStickyCardController.initPublicStickyCards(mContext, videoListItems);
            }
        }

        //-2 replaces the list, -1 inserts at the top
        if (insertPosition == -2) {
            replaceItems(videoListItems);
        } else if (insertPosition == -1) {
            insertItems(videoListItems);
        } else {
            insertItems(insertPosition, videoListItems);
        }

        DefaultLogger.i(TAG, "onLoadFinished cat="+catStringID+" videos skipped=" + (result.size() - videoListItems.size()) + "\nNew videos added= " + String.valueOf(videoListItems.size()));
        // Reports how many fetched videos were filtered out, for example 20 fetched and 3 dropped
        // reports 3.
        mVideoDataSource.addSkippedVideos(result.size() - videoListItems.size());
    }

    @Override
    public void onLoadFailed() {
        setLoading(false);
    }

    @Override
    public void onLoadStateChanged() {
        // Mirrors the source's paging state into the "loading more" indicator.
        if (mVideoDataSource.isLoading()) {
            setMoreLoading(true);
        } else {
            setMoreLoading(false);
        }
    }

    @Override
    public boolean isEmptyList() {
        // The list counts as empty when it has no rows or only non-video rows such as sticky
        // cards.
        if (mVideoItemsList.size() == 0) {
            return true;
        }

        // type 1 is a video item
        for (VideoListItem item : mVideoItemsList) {
            if (item.type == 1) {
                return false;
            }
        }

        return true;
    }

    @Override
    public View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater) {

        View v = null;
        // Type 1 gives the video container and type 2 the sticky card; any other type returns
        // null.
        switch (viewType) {
            case 1:
                v = inflater.inflate(R.layout.view_video_item_container, parent, false);
                break;
            case 2:
                v = inflater.inflate(R.layout.view_sticky_card, parent, false);
                break;
        }
        return v;
    }

    @Override
    public void onBindView(View v, VideoListItem item, int position) {
        if (item.type == 1) {
            onBindVideoView((VideoListItemView) v, item.video, position);
        } else if (item.type == 2) {
            onBindStickyView((StickyCardView) v, item.sticky, position);
        }

        // Every bind passes its position and the current row count, so binding rows near the end
        // lets the source start the next page.
        mVideoDataSource.loadMoreIfNecessary(position, mVideoItemsList.size());
    }

    @Override
    public void onRecycledView(View v, VideoListItem item, int position) {
        if (item.type == 1) {
            ((VideoListItemView) v).recycleView();
        } else if (item.type == 2) {

        }
    }

    private void onBindVideoView(VideoListItemView videoListItemView, VideoData videoItem, int position) {
        videoListItemView.setVideo(videoItem, catStringID, mActivity);
        videoListItemView.setSource(catStringID);
    }

    private void onBindStickyView(StickyCardView stickyCardView, StickyCardData sticky, int position) {
        stickyCardView.setStickyCard(sticky, false);
    }

    public void refresh() {
        // Before init there is no source, so a refresh request does nothing.
        if (mVideoDataSource != null)
            mVideoDataSource.refreshList();
    }

    @Override
    public void setLoading(boolean isLoading) {

        // Starting a load empties the list and redraws at once.
        if (isLoading && mVideoItemsList != null) {
            mVideoItemsList.clear();
            notifyDataSetChanged();
        }

        // Stops the spinner for both success and failure, since onLoadFinished and onLoadFailed
        // both pass false.
        if (!isLoading && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.setLoading(isLoading);
    }

    public void setSwipeView(SwipeRefreshLayout swipeView) {
        this.swipeRefreshLayout = swipeView;
        // A pull gesture calls refresh; the spinner keeps running until the next finished or
        // failed load.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ServerVideoListAdapter.this.refresh();
            }
        });

    }

    public void deinit() {
        // Only the rows are cleared; the data source stays, so isInitialized still returns true.
        mVideoItemsList.clear();
        notifyDataSetChanged();
    }
}
