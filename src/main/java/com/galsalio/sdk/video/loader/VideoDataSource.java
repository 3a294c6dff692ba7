/*
 * Contract for a video list source. Callers start with loadFirst, call loadMoreIfNecessary with
 * the current position and item count, and receive lists with an insert position or a failure
 * through the listener.
 */
package com.galsalio.sdk.video.loader;

import com.galsalio.sdk.models.VideoData;

import java.util.List;

public interface VideoDataSource {
	public static final int INSERT_AT_END = -1;
	public static final int CLEAR_LIST = -2;
	
	public interface VideoDataSourceListener {
		public void onLoadFinished(List<VideoData> videolist, int pos);
		public void onLoadFailed();
	}
	
	public void loadFirst();
	public void loadMoreIfNecessary(int pos, int totalItems);
	public void reload(List<String> currentlist);
	public void refreshList();
	public boolean isLoading();
}
