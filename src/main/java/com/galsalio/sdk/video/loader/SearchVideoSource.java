/*
 * Pages search results into a shared VideoDataCache and reports each page to a
 * VideoDataSourceListener. Either initWithTags or initWithIdList must run before any load. With
 * tags, the first load fetches the matching ID list over REST. Each page then passes through up to
 * four stages: the cache, the local database, a server detail fetch, and a background database
 * sync. The loading flag and the loadStartPos/loadEndPos range tie the stages together. The flag
 * lets only one load run at a time, and onLoadFinished reads the range back to build the page.
 */
package com.galsalio.sdk.video.loader;

import android.content.Context;
import android.os.Handler;

import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.ServerVideoData;
import com.galsalio.sdk.models.video.VideosQueryResult;
import com.galsalio.sdk.tasks.VideoDatabaseSyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchVideoSource implements
		VideoRestAPI.IOnVideosListener, VideoRestAPI.IOnVideosSearchResultsListener,
		VideoDatabaseSyncTask.OnVideoDatabaseSyncListener, IVideoDataSource {

	private static final String TAG = "Galsalio.VSource.Search";

	private VideoDataCache 					cache;
	private VideoRestAPI 					restApi;
	private VideoDatabaseSyncTask 			databaseSyncTask;
	/**
	 * Receives every page result, failure and loading-state change.
	 */
	private IVideoDataSource.VideoDataSourceListener
											listener;
	private Context 						context;

	private PaginationHelper 				pagination;

	private boolean 						loading;
	/**
	 * Index range of the load in flight, set in load and read by onLoadFinished after the async
	 * stages return.
	 */
	private int 							loadStartPos;
	private int 							loadEndPos;
	/**
	 * Null means the search ID list has not been fetched yet, so the next loadMoreIfNecessary
	 * calls loadIds instead of loading videos.
	 */
	private List<String> 					ids;
	private List<String> 					tags;
	private String categoryId;
	/**
	 * True only after initWithIdList; loadAllVideos refuses to run otherwise.
	 */
	private boolean 						usingCachedIds;
	private int 							numSkippedVideos = 0;
	private int 							userAge;

	private boolean 						isInited = false;

	public
	SearchVideoSource
			(Context context, VideoDataCache cache, VideoRestAPI restApi, IVideoDataSource.VideoDataSourceListener listener)
	{
		this.context = context;
		this.restApi = restApi;
		this.cache = cache;
		this.listener = listener;
		this.pagination = new PaginationHelper(20);
	}

	/**
	 * Clearing ids makes the next load fetch fresh search results for these tags and category.
	 */
	public void initWithTags(List<String> tags, String categoryId) {
		this.categoryId = categoryId;
		userAge = GalsalioContext.config().getUserAge(context);
		this.tags = tags;
		this.ids = null;
		this.usingCachedIds = false;
		pagination.init();
		isInited = true;
	}

	public void initWithIdList(List<String> ids) {
		this.ids = ids;
		this.usingCachedIds = true;
		pagination.init();
		// The supplied list fixes the total, so pagination knows the end without a server query.
		pagination.setMaxItems(ids.size());
		isInited = true;
	}

	public void loadAllVideos() {

		if(!isInited) {
			throw new IllegalStateException("Must call init first!");
		}

		if( ! usingCachedIds) {
			throw new IllegalStateException("Should only use this function with pre-loaded IDs!");
		}

		DefaultLogger.d(TAG, "loadAllVideos - " + ids.size());
		pagination.updatePosition(0);

		if(ids != null && !loading) {
			// Bypasses page logic and requests the whole range, though load still caps how many
			// uncached IDs it takes at once.
			load(0, ids.size());
		}
	}

	@Override public void loadFirst() {
		loadMoreIfNecessary(0, 0);
	}

	@Override public void loadMoreIfNecessary(int position, int limitItems)
	{
		if(!isInited) {
			throw new IllegalStateException("Must call init first!");
		}
		pagination.updatePosition(position);

		// If currently loading stuff, wait
		if( ! loading) {
			if(ids == null) {
				loadIds();
			}
			else {
				loadVideosIfNecessary();
			}
		}
	}

	@Override public boolean isLoading() {
		return loading;
	}

	private void loadIds() {
		if( ! loading) {
			loading = true;
			restApi.getSearchResultVideosID(categoryId, tags, userAge, this);
		}
	}

	@Override public void onVideosSearchResults(List<String> ids)
	{
		setVideosIdList(ids);
	}

	/**
	 * A null list counts as a failed search. An empty list is reported at once as an empty page at
	 * position 0, with no video load.
	 */
	private void setVideosIdList(List<String> ids) {
		if(ids == null) {
			onLoadFailed();
		}
		else {
			int count = ids.size();

			DefaultLogger.i(TAG, "onVideosSearchResults count=" + count);

			this.ids = ids;
			// Cleared before loadVideosIfNecessary, which does nothing while loading is true.
			loading = false;
			pagination.init();
			pagination.setMaxItems(count);
			if (count == 0) {
				listener.onLoadFinished(new ArrayList<VideoData>(), 0);
			} else {
				loadVideosIfNecessary();
			}
		}
	}


	private void loadVideosIfNecessary() {
		if( ! loading && pagination.isLoadNecessary()) {
			load(pagination.getLoadStartPos(), pagination.getLoadEndPos(ids.size()));
		}
	}

	private void load(int startPos, int endPos) {

		loading = true;
		loadStartPos = startPos;
		loadEndPos = endPos;
		// Kept so the server stage knows whether this is the first page.
		final boolean loadingFirst = startPos == 0;

		List<String> idsToLoad = new ArrayList<String>();
		for(int i = startPos; i < endPos; i++) {
			String id = ids.get(i);
			if( ! cache.has(id)) {
				idsToLoad.add(id);
			}
			// The check runs after adding, so it trips on itemsPerPage + 1 uncached IDs. With 20
			// per page, reaching the 21st uncached ID at index i shrinks the range to end at i +
			// 1.
			if(idsToLoad.size() > pagination.itemsPerPage) {
				DefaultLogger.w(TAG, "max number of items to load exceeded requested endPos=" + endPos + " new end=" + (i+1));
				endPos = i + 1;
				loadEndPos = endPos;
				break;
			}
		}

		DefaultLogger.d(TAG, String.format("load %d-%d out of %d  idsToLoad=%d/%d",
			startPos, endPos, ids.size(), idsToLoad.size(), endPos - startPos));

		// If all data is already loaded, return with no server request
		if(idsToLoad.isEmpty()) {
			onAlreadyLoaded();
		}
		else {
			loadFromCursor(idsToLoad, loadingFirst);
		}
	}


	// Stage 1: Load from database

	private void loadFromCursor(final List<String> idsToLoad, final boolean isLoadingFirst) {
		DefaultLogger.d(TAG, "loadFromCursor - " + idsToLoad.size());
		VideoDatabaseHelper.getVideoList(context, idsToLoad, new VideoDatabaseHelper.IVideoListReadCallback() {
			@Override
			public void onVideos(List<VideoData> videos) {
				// Runs when VideoDataCache's database read returns, carrying the same mutable
				// idsToLoad list into the next stage.
				onCursorVideosLoaded(videos, idsToLoad, isLoadingFirst);
			}
		});
	}

	private void onCursorVideosLoaded(List<VideoData> videos, List<String> idsToLoad, boolean isLoadingFirst) {
		DefaultLogger.d(TAG, "onCursorVideosLoaded - ids=" + idsToLoad.size() + " videos=" + videos.size());

		for(VideoData vd : videos) {
			cache.put(vd);
			// Expired entries stay cached, so the page still has data, but their IDs stay in
			// idsToLoad and are fetched again from the server.
			if(vd.isServerDataExpired()) {
				DefaultLogger.w(TAG, "Loaded video from cursor, but data was expired, reloading from server - " + vd.getId());
			}
			else {
				idsToLoad.remove(vd.getId());
			}
		}

		if(idsToLoad.isEmpty()) {
			onLoadFinished();
		}
		else {
			loadFromServer(idsToLoad, isLoadingFirst);
		}
	}


	// Stage 2: Load from server via REST API

	private void loadFromServer(List<String> idsToLoad, boolean isLoadingFirst) {
		DefaultLogger.d(TAG, "loadFromServer - " + idsToLoad.size());
		// For a later page the listener is told a load is under way. The first page skips this
		// notice.
		if( ! isLoadingFirst) {
			listener.onLoadStateChanged();
		}
		restApi.getVideosDetails(idsToLoad, this);
	}

	@Override public void onVideos(VideosQueryResult result)
	{
		if(result == null || ! result.success) {
			DefaultLogger.w(TAG, "onSearchResults failed - " + result);
			onLoadFailed();
		}
		else {
			DefaultLogger.i(TAG, "onSearchResults success  count=" + result.getVideos().length);
			// An empty but successful reply finishes with whatever the cache already holds.
			if(result.getVideos().length > 0) {
				syncServerDataWithDatabase(Arrays.asList(result.getVideos()));
			}
			else {
				onLoadFinished();
			}
		}
	}

	// Stage 3: Update loaded video data in local database, in a background thread

	protected void syncServerDataWithDatabase(List<ServerVideoData> serverVideos)
	{
		DefaultLogger.d(TAG, "syncServerDataWithDatabase - " + serverVideos.size());
		// Replies arrive in onVideosSynced, which caches the synced records before finishing.
		databaseSyncTask = new VideoDatabaseSyncTask(context, this);
		databaseSyncTask.execute(serverVideos);
	}


	// Stage 4: Cache the synced video data & return

	@Override public void onVideosSynced(List<VideoData> videos, boolean success)
	{
		if(success) {
			cache.put(videos);
			onLoadFinished();
		}
		else {
			onLoadFailed();
		}
	}

	private void onAlreadyLoaded() {
		DefaultLogger.d(TAG, "onAlreadyLoaded - call onLoadFinished asynchronously");
		// Mimic the action of asynchronous data loading, so that onLoadFinished is called in all cases
		new Handler().post(new Runnable() {
			@Override public void run() {
				onLoadFinished();
			}
		});
	}

	private void onLoadFinished() {

		// The range may have been shortened by the cap in load, so the count comes from the stored
		// range.
		int reqCount = loadEndPos - loadStartPos;

		DefaultLogger.d(TAG, "onLoadFinished " + loadStartPos + "-" + loadEndPos);

		pagination.onLoadComplete(reqCount);
		// Cleared before listener callbacks and the chained load, so both see the source as idle.
		loading = false;
		listener.onLoadStateChanged();

		List<VideoData> newVideos = new ArrayList<VideoData>(reqCount);
		for(int i = loadStartPos; i < loadEndPos; i++) {
			// Guards against a range past the list end.
			if(i < ids.size()) {
				VideoData vd = cache.get(ids.get(i));
				// IDs whose data never arrived are dropped, so the page can be shorter than
				// reqCount.
				if (vd == null) {
					DefaultLogger.w(TAG, "onLoadFinished - video not loaded! - " + ids.get(i));
				}
				else {
					newVideos.add(vd);
				}
			}
		}

		if(newVideos.size() < reqCount) {
			DefaultLogger.w(TAG, "onLoadFinished - " + reqCount + " videos requested -- only " + newVideos.size() + " videos loaded!");
		}

		listener.onLoadFinished(newVideos, loadStartPos);

		// Chains the next page if pagination still needs one.
		loadVideosIfNecessary();
	}

	private void onLoadFailed() {
		// Resetting loading lets a later loadMoreIfNecessary retry.
		loading = false;
		listener.onLoadStateChanged();
		pagination.onLoadFailed();
		listener.onLoadFailed();
	}


	// Misc

	public List<String> getVideoIds() {
		return ids;
	}

	@Override public void refreshList() {
		// Do nothing...
	}

	/**
	 * Replaces the list without touching cached video data.
	 */
	@Override public void reload(List<String> videoIds) {
		initWithIdList(videoIds);
	}

	@Override public void addSkippedVideos(int numVideosSkipped) {
		numSkippedVideos += numVideosSkipped;
	}
}
