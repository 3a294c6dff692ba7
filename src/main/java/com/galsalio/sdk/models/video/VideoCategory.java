/*
 * One video category read from JSON, with title, ids, image, rank, language and whether publishing
 * to it is allowed; toString shows only id and title.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class VideoCategory {
	public static final String TAG = DefaultLogger.makeLogTag(VideoCategory.class);
	@JsonProperty
	public String title;
	@JsonProperty
	public String id;
	@JsonProperty
	public String catIdString;
	@JsonProperty
	public String image;
	@JsonProperty
	public int rank;
	@JsonProperty
	public String language;
	@JsonProperty
	public boolean allowPublish;
	
	@Override
	public String toString() {
		return String.format("[VidCat id=%s title=%s]", id, title);
	}
}
