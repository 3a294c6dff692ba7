/*
 * Forwards the download service's progress and completion broadcasts to one weakly held listener.
 * getFilter lists the two actions to register for, and onReceive reads the id with either a
 * percent or a local path from the extras. It passes them on only if the listener is still
 * reachable.
 */
package com.galsalio.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class VideoIntentReceiver extends BroadcastReceiver {

    /**
     * Held weakly so the receiver does not keep its listener alive; after collection, broadcasts
     * are simply dropped.
     */
    private WeakReference<VideoIntentListener> mVideoIntentListener;

    public VideoIntentListener getVideoIntentListener() {
        return mVideoIntentListener == null ? null : mVideoIntentListener.get();
    }

    public void setVideoIntentListener(VideoIntentListener videoIntentListener) {
        this.mVideoIntentListener= new WeakReference<VideoIntentListener>(videoIntentListener);
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(VideoDownloadService.ACTION_VIDEO_PROGRESS)) {
			String videoId = intent.getStringExtra(VideoDownloadService.EXTRA_VIDEO_ID);
			// A missing percent extra reads as 0.
			int percentDone = intent.getIntExtra(VideoDownloadService.EXTRA_PERCENT_DONE, 0);
			
			VideoIntentListener listener = getVideoIntentListener();
			if (listener != null) {
				listener.onDownloadProgress(videoId, percentDone);
			}
		}
		
		// Separate checks rather than else, though one action can match at most one branch.
		if (intent.getAction().equals(VideoDownloadService.ACTION_VIDEO_DOWNLOADED)) {
			String videoId = intent.getStringExtra(VideoDownloadService.EXTRA_VIDEO_ID);
			String localUrl = intent.getStringExtra(VideoDownloadService.EXTRA_VIDEO_URL);

			VideoIntentListener listener = getVideoIntentListener();
			if (listener != null) {
				listener.onDownloadComplete(videoId, localUrl);
			}
		}
	}

	public static IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(VideoDownloadService.ACTION_VIDEO_PROGRESS);
		filter.addAction(VideoDownloadService.ACTION_VIDEO_DOWNLOADED);
		return filter;
	}
	
	public interface VideoIntentListener {
		void onDownloadProgress(String videoId, int percentDone);
		void onDownloadComplete(String videoId, String localPath);
	}
}
