/*
 * Fills the base video list adapter from a database cursor, keeping only rows whose video is not
 * published, and then lets the StickyCardController add its private sticky cards. View type 1
 * binds a video item view and type 2 binds a sticky card view. Unlike the base class's posted
 * changes, updateCursor and deinit change the list directly on the calling thread and notify at
 * once.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.controller.StickyCardController;
import com.galsalio.sdk.ui.video.views.StickyCardView;
import com.galsalio.sdk.ui.video.views.VideoListItemView;

import java.util.Locale;

public class CursorVideoListAdapter extends BaseVideoListAdapter {


    /**
     * Null when the Context constructor was used; it is passed to each video view as it is.
     */
    public FragmentActivity mActivity;

    private Context mContext;

    public CursorVideoListAdapter(Context context) {
        super();
        // Both constructors start in the loading state, so a loading view, once set, shows until
        // the first updateCursor.
        setLoading(true);
        mContext = context;
        mStickyCardController = new StickyCardController(mContext, this);
    }

    public CursorVideoListAdapter(FragmentActivity activity) {
        super();
        setLoading(true);
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mStickyCardController = new StickyCardController(activity, this);
    }

    private void initStickyCards() {
        // The controller returns the list to use, which replaces mVideoItemsList rather than being
        // merged into it.
        mVideoItemsList = mStickyCardController.initPrivateStickyCards(mContext, mVideoItemsList);
        notifyDataSetChanged();
    }

    public void updateCursor(Cursor cursor, String autoPlayVideoId) {
        VideoListItem videoListItem;
        mVideoItemsList.clear();
        // Rewinding to -1 lets the loop start at the first row, whatever position the cursor was
        // left at.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // The autoplay ID is passed to each item only when it is non-empty.
            if (TextUtils.isEmpty(autoPlayVideoId)) {
                videoListItem = new VideoListItem(new VideoData(cursor));
            } else {
                videoListItem = new VideoListItem(new VideoData(cursor), autoPlayVideoId);
            }
            // Published videos are dropped, so only unpublished ones, plus the sticky cards, reach
            // the list.
            if (!videoListItem.video.isPublished()) {
                mVideoItemsList.add(videoListItem);
            }
        }

        initStickyCards();

        // Ends the loading state and refreshes the overlays now that the list is built.
        setLoading(false);

        notifyDataSetChanged();
    }

    public void updateCursor(Cursor cursor) {
        updateCursor(cursor, null);
    }

    public final String catIdString = "private";

    @Override
    public boolean isEmptyList() {
        boolean empty = true;
        // The list is empty unless some item holds a video or a sticky card; e.g. one item with
        // neither plus one sticky card is not empty.
        if (mVideoItemsList.size() == 0) {
            empty = true;
        } else if (mVideoItemsList.size() > 0) {
            // The list counts as empty unless some item holds a video or a sticky card
            for (VideoListItem item : mVideoItemsList) {
                if (item.video == null && item.sticky == null) {
                    empty = true;
                    continue;
                }
                return false;
            }
        }
        return empty;
    }

    @Override
    public View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater) {
        View view = null;
        // Any other view type leaves the view null.
        switch (viewType) {
            case 1: // video item
                view = inflater.inflate(R.layout.view_video_item_container, parent, false);
                break;
            case 2: // sticky card
                view = inflater.inflate(R.layout.view_sticky_card, parent, false);
                break;
        }

        return view;
    }

    @Override
    public void onBindView(View itemView, VideoListItem item, int position) {
        if (item.type == 1) {
            onBindVideoView((VideoListItemView) itemView, item, position);
        } else if (item.type == 2) {
            onBindStickyView((StickyCardView) itemView, item.sticky, position);
        }
    }

    @Override
    public void onRecycledView(View itemView, VideoListItem item, int position) {
        // Only video views are recycled; nothing is done for sticky cards.
        if (item.type == 1) {
            ((VideoListItemView) itemView).recycleView();
        } else if (item.type == 2) {
        }
    }

    private void onBindVideoView(VideoListItemView videoView, VideoListItem item, int position) {

        // If User is Owner, the Video is always "Private" - We won't display his/her public videos, only created ones.
        videoView.setVideo(item.video, catIdString, mActivity);
        videoView.setAutoPlay(item.autoPlay);
        // Locale.US keeps the lowercased source name the same whatever the device locale.
        videoView.setSource(GalsalioConstants.VideoSource.PROFILE_PRIVATE.name().toLowerCase(Locale.US));
    }

    private void onBindStickyView(StickyCardView stickyView, StickyCardData sticky, int position) {
        stickyView.setStickyCard(sticky, false);
    }

    /**
     * Remove all data / views - like a reset
     */
    public void deinit() {
        // Clears synchronously, without posting and without touching the loading flags, so the
        // overlays keep their last state until the next refresh.
        mVideoItemsList.clear();
        notifyDataSetChanged();
    }
}
