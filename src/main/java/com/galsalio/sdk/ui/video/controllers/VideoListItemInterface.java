/*
 * Callbacks a video list item receives about the local download of its video and about sharing,
 * keyed by the id that getVideoId returns.
 */
package com.galsalio.sdk.ui.video.controllers;

import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.video.VideoDownloadState;

public interface VideoListItemInterface {

	public void setDownloadedLocalUri(String uri);
	public void onAdaptableShare();
	public void onShareResponse(boolean success);
	public void setDownloadProgress(int progress);
	public void setDownloadState(VideoDownloadState.Status status);
	public boolean showDownloadError(ErrorMessage error);
	public String getVideoId();
}
