/*
 * Parsed entry linking one story id to its related story ids; ContentJSONModel.prepare copies the
 * list onto that story when it exists.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.List;

public class RelatedStory{

	public static final String TAG = DefaultLogger.makeLogTag(RelatedStory.class);
	
	@JsonProperty public int storyId;
	@JsonProperty public List<Integer> relatedStories;
	
	public int getStoryId(){
		return this.storyId;
	}
	
	public List<Integer> getRelatedStories(){
		return this.relatedStories;
	}
}
