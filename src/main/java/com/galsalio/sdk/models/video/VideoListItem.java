/*
 * One row of a video list, holding either a video or a sticky card, with type telling which field
 * is set.
 */
package com.galsalio.sdk.models.video;

import android.text.TextUtils;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;

public class VideoListItem {
	
	public static final String TAG = DefaultLogger.makeLogTag(VideoListItem.class);
	public static final int VideoType = 1;
	public static final int StickyType = 2;
	public int type;
	public VideoData video;
	public StickyCardData sticky;
	public boolean autoPlay;

	public VideoListItem(VideoData video) {
		this.video = video;
		this.type = VideoType;
	}

	public VideoListItem(VideoData video, String guid) {
		this.video = video;
		this.type = VideoType;
		// autoPlay is set only for the video whose id equals the given guid; an empty or null guid
		// leaves it false.
		if (!TextUtils.isEmpty(guid) && this.video.getId().equals(guid))
			autoPlay = true;
	}

	public VideoListItem(StickyCardData sticky) {
		this.sticky = sticky;
		this.type = StickyType;
	}

	/**
	 * Uses the hash of the video or sticky id widened to long, so different ids can collide;
	 * returns 0 when type matches neither constant.
	 */
	public long getUniqueId() {
		if (type == VideoType)
			return video.getId().hashCode();
		else if (type == StickyType)
			return sticky.getNormalStickyId().hashCode();
		return 0;
	}

}
