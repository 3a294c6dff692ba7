/*
 * Common accessors for a background: stage id, file, unique key, type.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.models.job.AssetType;

public interface IVideoBackground {
	int getStageId();
	String getFilename();
	String getUniqueKey();
	boolean isCustomBackground();
	AssetType getType();
}
