/*
 * Builds the My Feed video list from the current user's feed map. init or refresh sorts the feed
 * entries newest first and hands their video ids to a PublishedVideoSource. The source reports
 * back through onLoadFinished, onLoadFailed and onLoadStateChanged. onLoadFinished keeps only
 * published, age-gated videos, adds sticky cards when a list starts fresh, and replaces, appends
 * or inserts rows at the position the source gives. Binding a row asks the source for more pages.
 * The optional swipe layout is enabled only when the user has feed entries, and pulling it starts
 * a user sync.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.VideoMetaInfo;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.controller.StickyCardController;
import com.galsalio.sdk.ui.video.views.StickyCardView;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.video.loader.IVideoDataSource;
import com.galsalio.sdk.video.loader.PublishedVideoSource;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedsAdapter extends BaseVideoListAdapter implements IVideoDataSource.VideoDataSourceListener {
	private static final String TAG = DefaultLogger.makeLogTag(FeedsAdapter.class);

	/**
	 * Passed to every bound video view and used in the load log line.
	 */
	public String catIdString = "myfeed";

	private Context mContext;
	protected FragmentActivity mActivity;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Created by init, or by refresh if init did not create it. isInitialized reports whether it
	 * exists, and onBindView and onLoadStateChanged call it without a null check.
	 */
	protected PublishedVideoSource mVideoSource;
	private GalsalioUser mGalsalioUser;

	/**
	 * When true, onLoadFinished asks the sticky card controller to add public sticky cards
	 * whenever a batch starts a new list.
	 */
	protected boolean mStickyCardsEnabled;

	public FeedsAdapter(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Only this constructor sets the activity that bound video views receive and creates the
	 * sticky card controller that onLoadFinished uses; the Context-only constructor sets neither.
	 */
	public FeedsAdapter(FragmentActivity activity) {
		mContext = activity;
		mActivity = activity;

		mStickyCardController = new StickyCardController(mContext, this);
	}

	/**
	 * Resets the list and starts loading the user's feed; user must be non-null because its feed
	 * map is read directly. With a missing or empty map no source is created, so isInitialized
	 * stays false and the view is told the list is empty.
	 */
	public void init(VideoRestAPI restApi, boolean stickyCardsEnabled, GalsalioUser user) {
		mStickyCardsEnabled = stickyCardsEnabled;
		mVideoItemsList.clear();

		VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();

		this.mGalsalioUser = user;

		Map<String, VideoMetaInfo> videoMap = user.getMyfeedVideoIds();

		// Check if we have some videos, then load the feed
		if (videoMap != null && videoMap.size() > 0) {
			/* Convert Map to List and sort by time stamp */
			List<VideoMetaInfo> videoList = new ArrayList<VideoMetaInfo>(videoMap.values());
			// mFeedComparator puts later timestamps first: entries whose stamps order as A < B < C
			// come out as C, B, A, so the newest video is loaded first.
			Collections.sort(videoList,  mFeedComparator);

			/* Convert list of VideoMetaInfo objects to list videoId's */
			List<String> videoIdsToLoad = new ArrayList<String>(4);
			for(int i=0; i<videoList.size(); i++) {
				videoIdsToLoad.add(videoList.get(i).videoId);
			}

			if (videoIdsToLoad.size() > 0) {
				// The adapter itself is the listener, so loaded batches arrive in onLoadFinished
				// below.
				mVideoSource = new PublishedVideoSource(mContext, cache, restApi, videoIdsToLoad, this);
				// setLoading(true) clears the list again and notifies, so no stale rows stay
				// visible while the first page loads.
				setLoading(true);
				mVideoSource.loadFirst();
			} else {
				setLoading(false);
			}
		} else {
			setLoading(false);
			notifyDataSetChanged();
		}
	}

	public boolean isInitialized() {
		return (mVideoSource != null);
	}

	// ------------------------------------------

	@Override
	public void onLoadFinished(List<VideoData> pVideos, int pInsertPosition) {
		setLoading(false);
		List<VideoListItem> newItems = new ArrayList<VideoListItem>();

		for(VideoData video : pVideos) {
			// A video becomes a row only if it is published and passes the base class age gate;
			// each dropped video is logged and counted in the final log line.
			if(video.isPublished() && videoMeetsAgeGate(video, mContext)) {
				newItems.add(new VideoListItem(video));
			} else {
				DefaultLogger.w(TAG, "onLoadFinished - skipping unpublished video - " + video.getId());
			}
		}

		if (newItems.size() == 0 || mVideoItemsList == null) {
			DefaultLogger.d(TAG, "onLoadFinished - nothing to add");
			return;
		}
		// prevSize decides whether this batch starts a new list; a full replace (-2) forces it to
		// 0 so the sticky cards are rebuilt along with the replacement set.
		int prevSize = mVideoItemsList.size();
		// -2 replaces the whole list
		if(pInsertPosition == -2) {
			prevSize = 0;
		}

		// Sticky cards are only initialised from the first batch of a list, and the controller is
		// given that batch before it is added.
		if (mStickyCardsEnabled && prevSize == 0) {
			mStickyCardController.initPublicStickyCards(mContext, newItems);
		}

		// -1 uses the positionless insertItems overload; any other value is passed on as the
		// insert index.
		if(pInsertPosition == -2) {
			replaceItems(newItems);
		}else if (pInsertPosition == -1) {
			insertItems(newItems);
		}else {
			insertItems(pInsertPosition, newItems);
		}

		DefaultLogger.i(TAG, "onLoadFinished cat=" + catIdString +
				" videos skipped=" + (pVideos.size() - newItems.size()) + "\nNew videos added= " + String.valueOf(newItems.size()));
	}

	@Override
	public void onLoadFailed() {
		setLoading(false);
	}

	@Override
	public void onLoadStateChanged() {
		// Mirrors the source's paging state into the base class "more loading" indicator, which is
		// separate from the full-list loading state.
		if (mVideoSource.isLoading()) {
			setMoreLoading(true);
		} else {
			setMoreLoading(false);
		}
	}

	@Override
	public boolean isEmptyList() {
		// Sticky cards alone do not count as content: a list holding only type 2 items reports
		// empty, and a single type 1 video row makes it non-empty.
		if (mVideoItemsList.size() == 0) {
			return true;
		}
		for (VideoListItem item : mVideoItemsList) {
			if (item.type == 1) {
				return false;
			}
		}
		return true;
	}


	// ------------------------------------

	// implementing the BaseVideoListAdapter
	@Override
	public View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater) {
		View res = null;
		// View type 1 is the video row and 2 the sticky card; any other type returns null.
		switch(viewType) {
			case 1:
				res = inflater.inflate(R.layout.view_video_item_container, parent, false);
				break;
			case 2:
				res = inflater.inflate(R.layout.view_sticky_card, parent, false);
				break;
		}
		return res;
	}

	@Override
	public void onBindView(View view, VideoListItem item, int position) {

		if(item.type == 1) {
			onBindVideoView((VideoListItemView) view, item.video);
		} else if(item.type == 2) {
			onBindStickyView((StickyCardView) view, item.sticky);
		}

		// After every bind, the position and current list size go to the source so it can decide
		// whether to fetch the next page.
		mVideoSource.loadMoreIfNecessary(position, mVideoItemsList.size());
	}

	@Override
	public void onRecycledView(View view, VideoListItem item, int position) {
		// Only video rows are recycled; sticky cards get no cleanup here.
		if (item.type == 1) {
			VideoListItemView videoView = (VideoListItemView)view;
			videoView.recycleView();
		}
	}

	private void onBindVideoView(VideoListItemView vlv, VideoData video) {
		vlv.setVideo(video, catIdString, mActivity);
		vlv.setSource(GalsalioConstants.VideoSource.MY_FEED.name().toLowerCase());
	}

	private void onBindStickyView(StickyCardView cardView, StickyCardData stickyCardData) {
		cardView.setStickyCard(stickyCardData, false);
	}


	// -----------------------------------------------------

	/**
	 * Refreshes MyFeed adapter.
	 * @param restApi object to get data.
	 */
	public void refresh(VideoRestAPI restApi) {
		mVideoItemsList.clear();

		if(mGalsalioUser != null) {
			Map<String, VideoMetaInfo> videoMap = mGalsalioUser.getMyfeedVideoIds();

			// Check if we have some videos, then load the feed
			if (videoMap != null && videoMap.size() > 0) {
				/* Convert Map to List and sort by time stamp */
				List<VideoMetaInfo> videoList = new ArrayList<VideoMetaInfo>(videoMap.values());
				Collections.sort(videoList,  mFeedComparator);

				/* Convert list of VideoMetaInfo objects to list videoId's */
				List<String> videoIdsToLoad = new ArrayList<String>(4);
				for(int i=0; i<videoList.size(); i++) {
					videoIdsToLoad.add(videoList.get(i).videoId);
				}
				if (videoIdsToLoad.size() > 0) {
					// Unlike init, refresh reuses the existing source, handing it the new id list
					// through reload before loadFirst.
					if(mVideoSource == null) {
						VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
						mVideoSource = new PublishedVideoSource(mContext, cache, restApi, videoIdsToLoad, this);
					}

					setLoading(true);
					mVideoSource.reload(videoIdsToLoad);
					mVideoSource.loadFirst();
				} else {
					setLoading(false);
				}
				// The swipe layout stays enabled only while the user has feed entries; with no
				// user or an empty map it is disabled.
				if(swipeRefreshLayout != null)
					swipeRefreshLayout.setEnabled(true);
			} else {
				setLoading(false);
				if(swipeRefreshLayout != null)
					swipeRefreshLayout.setEnabled(false);
			}

		} else {
			setLoading(false);
			if(swipeRefreshLayout != null)
				swipeRefreshLayout.setEnabled(false);
		}
	}

	@Override
	public void setLoading(boolean pIsLoading) {
		// Finishing a load also stops the swipe spinner; starting one clears the rows and notifies
		// before the base class records the state.
		if (!pIsLoading && swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
		if (pIsLoading && mVideoItemsList != null) {
			mVideoItemsList.clear();
			notifyDataSetChanged();
		}
		super.setLoading(pIsLoading);
	}

	/* ===================================
	 * Getters and setters
	 */

	public void setSwipeView(SwipeRefreshLayout swipeLayout) {
		swipeRefreshLayout = swipeLayout;

		// swipeLayout must be non-null. A pull only triggers a user sync; this listener does not
		// reload the list itself.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { public void onRefresh() {
				GalsalioContext.getInstance().syncParseUser();
			}
		});
	}

	/**
	 * Clears all items of the list.
	 */
	public void deinit() {
		mVideoItemsList.clear();
		notifyDataSetChanged();
	}

	/* ===================================
	 * Private classes and methods
	 */

	// Comparator for the videoList, newest first
	private Comparator<VideoMetaInfo> mFeedComparator = new Comparator<VideoMetaInfo>() {
		@Override
		public int compare(VideoMetaInfo item1, VideoMetaInfo item2) {
			// Comparing item2 against item1 reverses the natural order of timeStamp, giving
			// descending order. As a field initializer this runs before any constructor body, so
			// init can use it.
			return item2.timeStamp.compareTo(item1.timeStamp);
		}
	};
}
