/*
 * Parsed task entry: a story id kept as a string and the task's name.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.json.JsonProperty;

public class TaskDetails {

	@JsonProperty public String storyId;
	@JsonProperty public String taskName;

}
