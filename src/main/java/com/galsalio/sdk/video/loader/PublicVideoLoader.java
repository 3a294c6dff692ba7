/*
 * Fetches one page of public videos for a category and the user's age, then stores a non-empty
 * result through VideoDatabaseSyncTask and gives the synced list to the listener with
 * INSERT_AT_END. A successful empty page yields an empty list, while a null or failed result, or a
 * failed sync, yields onLoadFailed. The instance that load is called on only serves as a template
 * for the per-request loaders that carry the listener.
 */
package com.galsalio.sdk.video.loader;

import android.content.Context;

import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.ServerVideoData;
import com.galsalio.sdk.models.video.VideosQueryResult;
import com.galsalio.sdk.tasks.VideoDatabaseSyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PublicVideoLoader implements VideoRestAPI.IOnVideosListener, VideoDatabaseSyncTask.OnVideoDatabaseSyncListener {

	private static final String TAG = "PublicVideoSource";
	private VideoRestAPI restApi;
	private Context context;
	private VideoDatabaseSyncTask databaseSyncTask;
	private String categoryId;
	private int pageSize;
	
	private int userAge;

	private IVideoDataSource.VideoDataSourceListener listener;

	public PublicVideoLoader(Context context, VideoRestAPI restApi, String categoryId, int pageSize) {
		this.context = context;
		this.restApi = restApi;
		this.pageSize = pageSize;
		this.categoryId = categoryId;
		
		// Each per-request loader reads the age again in its own constructor.
		userAge = GalsalioContext.config().getUserAge(context);
	}

	public void load(int page, IVideoDataSource.VideoDataSourceListener listener) {
		DefaultLogger.d(TAG, "load " + page);
		// Each request gets its own loader, so its result reaches the listener that asked for it.
		PublicVideoLoader request = new PublicVideoLoader(context, restApi, categoryId, pageSize);
		request.listener = listener;
		// The request loader, not this one, receives onVideos and later onVideosSynced.
		restApi.getVideos(categoryId, page, pageSize, userAge, request);
	}

	@Override
	public void onVideos(VideosQueryResult result) {
		// An empty page marks the end of the list and is reported as an empty result.
		if (result != null && result.success && result.getVideos().length >  0) {
			DefaultLogger.i(TAG, "onVideos success=" + result.success	+ "  count=" + result.getVideos().length);
			syncServerDataWithDatabase(Arrays.asList(result.getVideos()));
		} else if (result != null && result.success) {
			onLoadFinished(new ArrayList<VideoData>());
		} else {
			DefaultLogger.w(TAG, "onSearchResults failed");
			onLoadFailed();
		}
	}

	private void syncServerDataWithDatabase(List<ServerVideoData> videos) {
		DefaultLogger.d(TAG, "syncServerDataWithDatabase - " + videos.size());
		// This loader receives onVideosSynced, where a failed sync is reported the same way as a
		// failed request.
		databaseSyncTask = new VideoDatabaseSyncTask(context, this);
		databaseSyncTask.execute(videos);
	}

	@Override
	public void onVideosSynced(List<VideoData> videoList, boolean success) {
		if (success) {
			onLoadFinished(videoList);
		} else {
			onLoadFailed();
		}
	}

	private void onLoadFinished(List<VideoData> videoList) {
		// Uses the listener set in load on this request loader.
		listener.onLoadFinished(videoList, IVideoDataSource.INSERT_AT_END);
	}
	
	private void onLoadFailed() {
		listener.onLoadFailed();
	}

}
