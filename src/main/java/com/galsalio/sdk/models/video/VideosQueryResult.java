/*
 * One page of server videos from a paged query, plus a category id and success flag that the JSON
 * fields don't carry.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class VideosQueryResult {
	public static final String TAG = DefaultLogger.makeLogTag(VideosQueryResult.class);
	@JsonProperty
	public int totalPages;
	@JsonProperty
	public int totalElements;
	@JsonProperty
	public int numberOfElements;
	@JsonProperty
	public int size;
	@JsonProperty
	public int number;
	@JsonProperty
	public boolean firstPage;
	@JsonProperty
	public boolean lastPage;
	@JsonProperty
	private ServerVideoData[] content;
	
	public String categoryId;
	public boolean success = true;

	public ServerVideoData[] getVideos() {
		return content;
	}

	/**
	 * Builds a result marked as failed and holding no videos, so getVideos on it returns null.
	 */
	public static VideosQueryResult fail() {
		VideosQueryResult result = new VideosQueryResult();
		result.success = false;
		return result;
	}
}
