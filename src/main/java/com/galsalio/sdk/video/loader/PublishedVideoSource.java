/*
 * Serves a fixed list of video ids through SearchVideoSource. When an owner is given, it sets that
 * owner's username as the user id of each server video before the parent's database sync. Refresh
 * does nothing, and reload restarts the source with a new id list.
 */
package com.galsalio.sdk.video.loader;

import android.content.Context;

import com.parse.ParseUser;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.models.video.ServerVideoData;

import java.util.List;

public class PublishedVideoSource extends SearchVideoSource {

	ParseUser owner;
	
	public PublishedVideoSource(Context context, ParseUser owner, 
			VideoDataCache cache, VideoRestAPI restApi, 
			List<String> vIds, IVideoDataSource.VideoDataSourceListener listener) {
		super(context, cache, restApi, listener);
		this.owner = owner;
		initWithIdList(vIds);
	}
	
	public PublishedVideoSource(Context context, 
			VideoDataCache cache, VideoRestAPI restApi, 
			List<String> vIds, IVideoDataSource.VideoDataSourceListener listener) {
		super(context, cache, restApi, listener);
		//Creating instance with owner == null
		initWithIdList(vIds);
	}
	
	@Override
	protected void syncServerDataWithDatabase(List<ServerVideoData> videoList) {
		// With the second constructor owner is null, so videos keep whatever user id the server
		// sent.
		if (owner != null) {
			// set the owner as user of the server videos
			setServerVideoUser(videoList, owner);
		}
		super.syncServerDataWithDatabase(videoList);
	}
	
	private void setServerVideoUser(List<ServerVideoData> videoList, ParseUser owner) {
		// The username is read once and written to each video in the list.
		String user = owner.getUsername();
		for (ServerVideoData v : videoList) {
			v.setUserId(user);
		}
	}

	@Override
	public void refreshList() {
		// do nothing
	}

	@Override
	public void reload(List<String> vIds) {
		// Replaces the id list in place of a refresh from the server.
		initWithIdList(vIds);
	}

}
