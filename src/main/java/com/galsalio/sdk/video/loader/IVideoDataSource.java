package com.galsalio.sdk.video.loader;

import com.galsalio.sdk.models.VideoData;

import java.util.List;

public interface IVideoDataSource {
	
	/**
	 * Negative values, so they never collide with a real insert index, which is always 0 or more.
	 */
	public final static int INSERT_AT_END = -1;
	public final static int CLEAR_LIST = -2;
	
	public interface VideoDataSourceListener {

		/**
		 * Called when loading has finished
		 * @param newHits the loaded VideoData objects
		 * @param insertPos the position in the main VideoData list to insert the new objects, INSERT_AT_END if they have to be appended to the list, or CLEAR_LIST if they replace the list
		 */
		void onLoadFinished(List<VideoData> newHits, int insertPos);
		
		void onLoadFailed();
		
		void onLoadStateChanged();
	}
	
	
	boolean isLoading();
	void loadFirst();
	void loadMoreIfNecessary(int itemPos, int itemsInList);
	void refreshList();
	void addSkippedVideos(int count);
	void reload(List<String> videoIds);
	
}
