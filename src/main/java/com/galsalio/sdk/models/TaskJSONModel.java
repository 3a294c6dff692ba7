/*
 * Parsed tasks data, a list of task entries read by ContentJSONModel.prepare.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.json.JsonProperty;

import java.util.List;

public class TaskJSONModel {
	@JsonProperty public List<TaskDetails> taskList;

}
