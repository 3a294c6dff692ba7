/*
 * Lifecycle states of a video job; JobResponseSaver writes them to the state column.
 */
package com.galsalio.sdk.models.job;

public enum JobState {
	NEW,
	PROGRESS,
	DONE,
	FAILED;
}
