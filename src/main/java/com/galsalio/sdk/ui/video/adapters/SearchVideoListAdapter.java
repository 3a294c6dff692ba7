/*
 * Runs tag searches through a SearchVideoSource and appends age-gated results as video rows, and
 * binding a row asks the source for the next page. Each new search, cached restore or reset bumps
 * mSearchGeneration. Each source gets a listener tied to the generation it was created for, so
 * callbacks from a replaced source are dropped. init must run first because it supplies the rest
 * API and category that submitQuery uses.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.ui.video.controller.SearchController;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.video.loader.IVideoDataSource;
import com.galsalio.sdk.video.loader.SearchVideoSource;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.List;

/*
 * Adapter for search
 * */
public class SearchVideoListAdapter extends BaseVideoListAdapter implements SearchController.SearchCallBack,
		IVideoDataSource.VideoDataSourceListener {

	public static final String TAG = DefaultLogger.makeLogTag(SearchVideoListAdapter.class);
	private Context mContext;
	private VideoRestAPI mRestApi;				// rest query class
	private SearchVideoSource mVideoSource;

	private FragmentActivity mParentActivity;
	/**
	 * Set by each submitQuery and passed to every bound view; null before the first query.
	 */
	private String mCatStringId;

	private String mCategoryId;

	/**
	 * Compared with the value captured by listenerForSearch. Example: search A gets 1 and search B
	 * gets 2, so a late page from A (1 ≠ 2) is ignored.
	 */
	private int mSearchGeneration;

	public SearchVideoListAdapter(FragmentActivity prevActivity) {
		this.mContext = prevActivity;
		this.mParentActivity = prevActivity;
	}

	public void init(VideoRestAPI restApi, String catId) {
		this.mRestApi = restApi;
		mCategoryId = catId;
		mVideoItemsList.clear();
	}

	@Override
	public boolean isEmptyList() {
		return mVideoItemsList.isEmpty();
	}

	// implementing the BaseVideoListAdapter
	@Override
	public View onCreateView(ViewGroup parent, int viewType, LayoutInflater inflater) {
		return inflater.inflate(R.layout.view_video_item_container, parent, false);
	}

	@Override
	public void onBindView(View view, VideoListItem item, int position) {
		VideoListItemView vlv = (VideoListItemView)view;

		vlv.setVideo(item.video, mCatStringId, mParentActivity);

		// The source is null before any search and after setEmptyIDsList; bound rows then simply
		// stop paging.
		if (mVideoSource != null) {
			mVideoSource.loadMoreIfNecessary(position, mVideoItemsList.size());
		}
	}

	@Override
	public void onRecycledView(View view, VideoListItem item, int position) {
		VideoListItemView videoView = (VideoListItemView)view;
		videoView.recycleView();
	}

	// ============================================================================

	@Override
	public void submitQuery(List<String> tagsList, String catStringID) {
		mCatStringId = catStringID;
		// Bumping before clearing means an older source still loading can no longer add rows, even
		// on the empty-tags path where mVideoSource still holds the old object.
		mSearchGeneration++;
		mVideoItemsList.clear();

		if (tagsList.isEmpty()) {
			// no tags to search for
			setLoading(false);
			updateEmptyView();
			notifyDataSetChanged();
		} else {
			setLoading(true);

			VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();

			// Each query gets a fresh source, so paging state never carries over between searches.
			mVideoSource = new SearchVideoSource(mContext, cache, mRestApi, listenerForSearch(mSearchGeneration));
			mVideoSource.initWithTags(tagsList, mCategoryId);
			mVideoSource.loadFirst(); // force load first page
		}
	}

	@Override
	public void cancelSearchRequest() {
		// NOOP
	}

	// ============================================================================

	@Override
	public void onLoadFinished(List<VideoData> videos, int insertPosition) {
		setLoading(false);
		List<VideoListItem> newItems = new ArrayList<VideoListItem>();
		for(VideoData video:videos) {
			// Only the age gate filters here; the logged count is the batch size before filtering.
			if (videoMeetsAgeGate(video, mContext)) {
				newItems.add(new VideoListItem(video));
			}
		}

		// insertPosition is not used: every batch goes through the positionless insertItems.
		insertItems(newItems);
		DefaultLogger.i(TAG, "onLoadFinished -  newCount=" + videos.size());
	}

	@Override
	public void onLoadFailed() {
		setLoading(false);
	}

	@Override
	public void onLoadStateChanged() {
		//ignored
	}

	// forwards callbacks only while the given search is still the current one
	private IVideoDataSource.VideoDataSourceListener listenerForSearch(final int generation) {
		return new IVideoDataSource.VideoDataSourceListener() {
			@Override
			public void onLoadFinished(List<VideoData> videos, int insertPosition) {
				if (generation == mSearchGeneration) {
					SearchVideoListAdapter.this.onLoadFinished(videos, insertPosition);
				}
			}

			@Override
			public void onLoadFailed() {
				if (generation == mSearchGeneration) {
					SearchVideoListAdapter.this.onLoadFailed();
				}
			}

			@Override
			public void onLoadStateChanged() {
				if (generation == mSearchGeneration) {
					SearchVideoListAdapter.this.onLoadStateChanged();
				}
			}
		};
	}

	// restores the list from the given video ids
	public void setCachedIDList(List<String> cachedIDsList) {
		// Restores results with loadAllVideos instead of paging, under a new generation. It
		// neither clears existing rows nor sets the loading state, so the loaded videos are added
		// through onLoadFinished to whatever the list holds.
		VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();

		mSearchGeneration++;
		mVideoSource = new SearchVideoSource(mContext, cache, mRestApi, listenerForSearch(mSearchGeneration));
		mVideoSource.initWithIdList(cachedIDsList);

		mVideoSource.loadAllVideos();
	}

	/**
	 * Drops the source, so getCacheIDsList returns null and bound rows stop paging; the rows are
	 * cleared without a notify.
	 */
	public void setEmptyIDsList() {
		mSearchGeneration++;
		mVideoSource = null;
		mVideoItemsList.clear();
		updateEmptyView();
	}

	public List<String> getCacheIDsList() {
		// Returns the current source's video ids, the form setCachedIDList takes; null before any
		// search or after setEmptyIDsList.
		return (mVideoSource == null) ? null : mVideoSource.getVideoIds();
	}
}
