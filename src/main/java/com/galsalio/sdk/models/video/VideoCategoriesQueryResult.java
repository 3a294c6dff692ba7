/*
 * One page of video categories from a paged server query, with page counters alongside the
 * categories.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoCategoriesQueryResult {
    public static final String TAG = DefaultLogger.makeLogTag(VideoCategoriesQueryResult.class);
    @JsonProperty public int totalPages;
    @JsonProperty public int totalElements;
    @JsonProperty public int numberOfElements;
    @JsonProperty public int size;
    @JsonProperty public int number;
    @JsonProperty public boolean firstPage;
    @JsonProperty public boolean lastPage;
    @JsonProperty public VideoCategory[] content;

    /**
     * Returns an empty list when content is missing.
     */
    public List<VideoCategory> getCategories() {
		 // Arrays.asList returns a fixed-size list backed by content: callers can't add or remove
		 // items, and setting an item changes the array.
		 return content == null ? Collections.<VideoCategory>emptyList() : Arrays.asList(content);
    }
	
	public VideoCategory getDefaultCategory() {
		// The first category serves as the default; null when there are no categories.
		return content == null || content.length == 0 ? null : content[0];
	}
}
