/*
 * Holds one story group read from JSON: numeric and string ids, a weight, a name, and active and
 * inactive icons, all exposed through getters.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class StoryGroup {
	public static final String TAG = DefaultLogger.makeLogTag(StoryGroup.class);
	@JsonProperty int id;
	@JsonProperty String idString;
	@JsonProperty int weight;
	@JsonProperty String name;
	@JsonProperty String iconActive;
	@JsonProperty String iconInactive;
	
	public String groupName() {
		return name;
	}
	
	
	public int getGroupId() {
		return id;
	}
	
	public String getIconInactive() {
		return iconInactive;
	}
	
	public String getIconActive() {
		return iconActive;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public String getIdString() {
		return idString;
	}
	
	@Override
	public String toString(){
		// Joins the labelled fields with no separators, so id 3 and name "x" run together as
		// "StoryGroup : id : 3name : x".
		return  "StoryGroup : id : " + String.valueOf(id) + 
				"name : " + name + 
				"weight : " + String.valueOf(weight) +
				"iconActive : " + iconActive +
				"iconActive : " + iconInactive;
	}
}
