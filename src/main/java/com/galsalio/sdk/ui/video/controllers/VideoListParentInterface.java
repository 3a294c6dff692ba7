/*
 * Services the hosting list gives its item views: the activity and main sharing controller,
 * reporting which item plays or shares, waiting for a share result, removing items, and looking up
 * download state and percent by video id.
 */
package com.galsalio.sdk.ui.video.controllers;

import android.support.v4.app.FragmentActivity;

import com.galsalio.sdk.ui.video.adapters.SharingController;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.video.VideoDownloadState;

public interface VideoListParentInterface {
	
	public FragmentActivity getListActivity();
	public SharingController getMainSharingController(); 
	public void setPlayingItem(VideoListItemView item);
	public void setFocusedSharingItem(VideoListItemView item);
	public void listenForShareResponse(String videoId);
	public VideoListItemController getController();
	public void removeItem(String videoId);
	
	public VideoDownloadState.Status getDownloadState(String videoId);
	public int getDownloadPercent(String videoId);
}
