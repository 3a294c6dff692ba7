/*
 * Feeds a profile's published videos into the shared video list. initPublishedVideos reverses the
 * given ids, then either shows the empty state at once or starts a PublishedVideoSource whose
 * results come back to onLoadFinished. onBindView lets that source load more as rows are bound.
 * onLoadFinished keeps only non-null, published videos that pass the age gate and inserts them. On
 * the main thread it then totals likes over the whole list and posts the like and video counts as
 * header update events on the bus. init should run before initPublishedVideos so the source gets
 * the REST API.
 */
package com.galsalio.sdk.ui.profiles.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;
import com.galsalio.sdk.video.loader.IVideoDataSource;
import com.galsalio.sdk.video.loader.PublishedVideoSource;
import com.galsalio.sdk.video.loader.SearchVideoSource;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UserProfileVideoListAdapter extends BaseVideoListAdapter implements IVideoDataSource.VideoDataSourceListener {

    final String TAG = DefaultLogger.makeLogTag(UserProfileVideoListAdapter.class);

    /**
     * Category id passed with every bound video.
     */
    public final String catIdString = "profile";
    private Context mContext;
    private VideoRestAPI mRestApi;
    private FragmentActivity mActivity;
    private SearchVideoSource mVideoSource;
    /**
     * Chooses the source tag given to each bound row: external profile or public profile.
     */
    private boolean mIsExternal;
    /**
     * Total likes across every item in the list, rebuilt after each load and read through
     * getLikesNumber.
     */
    private int mLikesNum = 0;
    /**
     * Bound to the main looper, so the like total and the bus posts run on the UI thread whichever
     * thread delivers load results.
     */
    private Handler mHandler;

    public UserProfileVideoListAdapter(FragmentActivity activity) {
        super();
        mHandler = new Handler(Looper.getMainLooper());
        mContext = mActivity = activity;
    }

    public void init(VideoRestAPI restAPI) {
        mRestApi = restAPI;
        mVideoItemsList.clear();
    }

    /**
     * Ids are copied before reversing, so the caller's list keeps its order; for ids [a, b, c]
     * loading asks for c, b, a. An empty list starts no source: it ends loading and refreshes the
     * empty view right away.
     */
    public void initPublishedVideos(List<String> videoIdsToLoad, ParseUser user, boolean isExternal) {
        mIsExternal = isExternal;
        List<String> videosIDs = new ArrayList<>(videoIdsToLoad);
        Collections.reverse(videosIDs);
        DefaultLogger.d(TAG, "eqw initPublishedVideos - " + videosIDs.size() + " --> " + TextUtils.join(",", videosIDs));
        mVideoItemsList.clear();
        if (videosIDs.isEmpty()) {
            setLoading(false);
            updateEmptyView();
            notifyDataSetChanged();
        } else {
            setLoading(true);
            VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
            // Replaces any earlier source. This adapter is its listener, so results arrive in
            // onLoadFinished or onLoadFailed.
            mVideoSource = new PublishedVideoSource(mContext, user, cache, mRestApi, videosIDs, this);
            mVideoSource.loadFirst();
        }
    }

    public int getLikesNumber() {
        return mLikesNum;
    }

    public int getVideosNumber() {
        return mVideoItemsList.size();
    }

    @Override
    public long getItemId(int position) {
        return mVideoItemsList.get(position).getUniqueId();
    }

    @Override
    public boolean isEmptyList(){
        return mVideoItemsList.isEmpty();
    }

    @Override
    public View onCreateView(ViewGroup parent, int position, LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_video_item_container, parent, false);
    }

    @Override
    public void onBindView(final View view, VideoListItem item, final int position) {
        final VideoListItemView videoView = (VideoListItemView) view;
        videoView.setVideo(item.video, catIdString, mActivity);
        if (mIsExternal) {
            videoView.setSource(GalsalioConstants.VideoSource.PROFILE_EXTERNAL.name().toLowerCase(Locale.US));
        } else {
            videoView.setSource(GalsalioConstants.VideoSource.PROFILE_PUBLIC.name().toLowerCase(Locale.US));
        }

        if (mVideoSource != null) {
            mVideoSource.loadMoreIfNecessary(position, mVideoItemsList.size());
        }
    }

    @Override
    public void onRecycledView(View view, VideoListItem item, int position) {
        final VideoListItemView videoView = (VideoListItemView) view;
        videoView.recycleView();
    }

    @Override
    public void onLoadFinished(final List<VideoData> videos, int insertPosition) {
        setLoading(false);
        // Zeroed here and rebuilt in the posted task from the full list, not just this batch, so
        // repeated loads do not count likes twice; for example, items with 3 and 5 likes give 8.
        mLikesNum = 0;
        List<VideoListItem> newItems = new ArrayList<>();
        for (final VideoData video : videos) {
            if (video == null) {
                continue;
            }
            if (!video.isPublished()) {
                DefaultLogger.w(TAG, "Video - " + video + " is unpublished, skipping");
                continue;
            }
            // Videos failing videoMeetsAgeGate for this context are dropped without a log line.
            if (videoMeetsAgeGate(video, mContext)) {
                newItems.add(new VideoListItem(video));
            }
        }

        insertItems(newItems);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoListItem item : mVideoItemsList) {
                    mLikesNum += item.video.getNumLikes();
                }
                GalsalioContext.getInstance().getBusInstance().post(
                        new UpdateHeaderEvent(
                                UpdateHeaderEvent.EventType.SET_LIKES, mLikesNum));
                GalsalioContext.getInstance().getBusInstance().post(
                        new UpdateHeaderEvent(
                                UpdateHeaderEvent.EventType.SET_VIDEOS, mVideoItemsList.size()));
                // newCount is the raw batch size, including null, unpublished and age-gated videos
                // that were skipped.
                DefaultLogger.i(TAG, "onLoadFinished - newCount=" + videos.size() + " newLikeCount=" + mLikesNum);
            }
        });
    }

    @Override
    public void onLoadFailed() {
        setLoading(false);
    }

    @Override
    public void onLoadStateChanged() {
    }


    /**
     * Empties the list and refreshes the view; the source and the like total keep their values.
     */
    public void deinit() {
        mVideoItemsList.clear();
        notifyDataSetChanged();
    }
}
