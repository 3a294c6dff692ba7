/*
 * Contract for a video background: its filename, unique key, stage id, asset type and whether it
 * is custom.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.models.job.AssetType;

public interface VideoBackground {

	public boolean isCustomBackground();
	
	public String getFilename();

	public String getUniqueKey();
	
	public int getStageId();

  public AssetType getType();
}
