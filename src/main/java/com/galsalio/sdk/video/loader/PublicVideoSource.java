package com.galsalio.sdk.video.loader;

import android.content.Context;

import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PublicVideoSource implements IVideoDataSource, IVideoDataSource.VideoDataSourceListener {

	private static final String TAG = "Galsalio.VSource.Public";
	private static final int PAGE_SIZE = 20;	// load this many videos per page request

	private int curPage = 0;				// next page to load - is then incremented
	private int maxScroll = 0;				// remember the highest scrolling position ever (pg start)
	private int numSkippedVideos = 0;		// count skipped videos

	private int itemsLeftInList = 0;		// number of list items left after last scroll position (bottom)
	private boolean loading, endReached;	// mutex to trigger only one async task at a time
	private VideoDataSourceListener listener;
	private PublicVideoLoader loader;
	private VideoDataCache cache;
	private String categoryId;
	private boolean hasCheckedCache = false;

	public PublicVideoSource(Context context, VideoRestAPI restApi, VideoDataCache cache, String categoryId, VideoDataSourceListener listener) {
		this.loader 		= new PublicVideoLoader(context, restApi, categoryId, PAGE_SIZE);
		this.cache 			= cache;
		this.categoryId 	= categoryId;
		this.listener 		= listener;
		
		curPage 			= 0;
		hasCheckedCache 	= false;
	}

	@Override
	public void loadFirst() {
		if (cache.getPublicVideoCount(categoryId) > 0) {
			List<VideoData> videoList = cache.getPublicVideos(categoryId);
			itemsLeftInList 	= videoList.size();
			// Floored: 45 cached videos resume at page 2, so the partial page is requested again
			// and its repeats are filtered as duplicates.
			curPage 			= videoList.size() / PAGE_SIZE;
			listener.onLoadFinished(videoList, INSERT_AT_END);
		} else {
			itemsLeftInList 	= 0;
		}

		loadVideosIfNecessary();
	}

	// Called on scrolling
	@Override
	public void loadMoreIfNecessary(int itemPos, int itemsInList) {

		itemsLeftInList = itemsInList - itemPos;
		maxScroll = Math.max( maxScroll, itemPos );
		maxScroll++;

		loadVideosIfNecessary();
	}

	/**
	 * Load new items if the number of items has fallen below the threshold
	 */
	private void loadVideosIfNecessary() {
		// Skip while a request is in flight, after the end, while a page or more remains below the
		// scroll point, or while the next page start is beyond the furthest scroll. Example:
		// curPage 2 with 5 skipped gives 35 > maxScroll 30, so wait.
		if(loading || endReached || itemsLeftInList >= PAGE_SIZE || (curPage*PAGE_SIZE - numSkippedVideos) > maxScroll)
			return;

		int page = curPage;
		// Advanced before the request, so the next call asks for the following page.
		curPage++;
		loadFromServer(page);
	}

	@Override
	public boolean isLoading() {
		return this.loading;
	}

	// Triggers loading of the given page from the server
	private void loadFromServer(int page) {
		DefaultLogger.d(TAG, "load " + page);

		loading = true;
		// Pages 0 and 1 load without a state notification before the request.
		if (page > 1) {
			// notify about the loading state only for later pages
			listener.onLoadStateChanged();
		}
		loader.load(page, this);
	}

	@Override
	public void onLoadFinished(List<VideoData> videoList, int insertPos) {

		// Being notified that a new page of videos has been fetched from server

		loading = false;
		listener.onLoadStateChanged();

		int videosCount = videoList.size();
		// The end is judged on the raw page size before duplicates are removed, so a full page of
		// duplicates keeps loading going.
		if (videosCount < PAGE_SIZE) {
			endReached = true;
		}

		// Remove already-loaded videos from this list
		List<String> vIds = cache.getPublicVideoIds(categoryId);
		videoList = removeDuplicates(videoList, vIds);
		
		// Save these newly-cleared videos
		cache.put(videoList);
		vIds.addAll(getVideoIds(videoList));

		// notify the fragment about new data
		listener.onLoadFinished(videoList, INSERT_AT_END);
		DefaultLogger.d(TAG, "onLoadFinished - videos=" + videosCount + "  non-duplicate=" + videoList.size());

		// system will decide if we load more
		loadVideosIfNecessary();
	}

	@Override
	public void onLoadFailed() {
		loading = false;
		listener.onLoadStateChanged();

		// failed - stop loading further pages
		endReached = true;
		listener.onLoadFailed();
	}

	@Override
	public void onLoadStateChanged() {
		listener.onLoadStateChanged();
	}
	
	private static List<VideoData> removeDuplicates(List<VideoData> vList, List<String> vIds) {
		List<VideoData> nonDuplicates = new ArrayList<>();
		// Set lookup keeps this linear; the order of vList is kept.
		final Set<String> vIdSet = new HashSet<>(vIds);
		for (VideoData v : vList) {
			if (!vIdSet.contains(v.getId())) {
				nonDuplicates.add(v);
			}
		}
		return nonDuplicates;
	}
	
	private static List<String> getVideoIds(List<VideoData> vList) {
		List<String> vIds = new ArrayList<>();
		for (VideoData v : vList) {
			vIds.add(v.getId());
		}
		return vIds;
	}
	
	/**
	 * 	Called from fragment when refreshing
	 */
	public void refreshList() {
		loadVideosAtStartOfList();
	}

	/**
	 * We are reloading from top. All data in cache from the public playlist is now ancient, nuke 'em
	 */
	private void loadVideosAtStartOfList() {
		loading = true;
		
		// The refresh has its own listener, so page 0 skips duplicate removal and the end check
		// and replaces the list instead of appending.
		loader.load(0, new VideoDataSourceListener() {

			@Override
			public void onLoadFinished(List<VideoData> videoList, int ignoreMe) {
				loading = false;
				onRefreshVideosLoaded(videoList);
			}

			@Override
			public void onLoadFailed() {
				loading = false;
				endReached = true;
				listener.onLoadFailed();
			}

			@Override
			public void onLoadStateChanged() {
			}
		});
	}
	
	private void onRefreshVideosLoaded(List<VideoData> videoList) {
		final List<String> vIds = cache.getPublicVideoIds(categoryId);
		// The category is cleared and refilled with just the refreshed page.
		cache.clearPublicVideosByCategoryId(categoryId);
		cache.put(videoList);
		vIds.addAll(getVideoIds(videoList));
		
		itemsLeftInList = 0;
		endReached = videoList.size() < PAGE_SIZE;
		// Paging restarts at page 0. The next scroll-triggered load refetches page 0, whose videos
		// are then dropped as duplicates against the cache.
		curPage = 0;

		// notify the fragment about new data
		listener.onLoadFinished(videoList, IVideoDataSource.CLEAR_LIST);
	}
	
	private int videoIdPos(List<VideoData> vList, String vId) {
		for (int i = 0; i < vList.size(); ++i) {
			if (vId.equals(vList.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void reload(List<String> videoIds) {
		// do nothing
	}
	
	@Override
	public void addSkippedVideos(int count) {
		// Skipped videos lower the next-page start used in loadVideosIfNecessary, so loading
		// triggers earlier.
		numSkippedVideos += count;
	}

}
