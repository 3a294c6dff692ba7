/*
 * Folds a video's stored flags and a saver's live Status into one of five int states for display.
 */
package com.galsalio.sdk.video;

import com.galsalio.sdk.models.VideoData;

public class VideoDownloadState {

	public enum Status {
		NONE,
		QUEUED,
		WAITING_FOR_URL,
		DOWNLOADING,
		MEDIA_SCAN
	}

	public static final int UNSAVED = 0;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_PAUSED = 2;
	public static final int DOWNLOADED = 3;
	public static final int WAITING_FOR_URL = 4;

	/**
	 * Checks run in priority order: a complete download gives DOWNLOADED even during MEDIA_SCAN,
	 * and a saved video with status QUEUED gives WAITING_FOR_URL while NONE gives DOWNLOAD_PAUSED.
	 */
	public static int getDownloadState(VideoData video, Status status) {
		if (video.isDownloadComplete()) {
			return DOWNLOADED;
		}
		else if (status == Status.DOWNLOADING || status == Status.MEDIA_SCAN) {
			return DOWNLOADING;
		}
		else if (video.isSaved()) {

			// Saved but not downloading: either still waiting for the final url, or paused.
			if (status == Status.WAITING_FOR_URL || status == Status.QUEUED) {
				return WAITING_FOR_URL;
			}
			else {
				return DOWNLOAD_PAUSED;
			}
		}
		else {
			return UNSAVED;
		}
	}
}
