/*
 * A video sticky card with no fields of its own, wrapped by AbstractStickyCard.
 */
package com.galsalio.sdk.models.video;

import com.galsalio.sdk.logging.DefaultLogger;

public class VideoStickyCard {
	public static final String TAG = DefaultLogger.makeLogTag(VideoStickyCard.class);
	
	public VideoStickyCard() {

	}
}
