/*
 * Tracks which video list item view has focus, whether it is playing, and a pending initial focus
 * id with a flag for going to user videos. Playing or sharing a different item first stops
 * playback and sharing on the old one through stopAll, then replaces the weak reference. The host
 * calls onActivityResume with a context so other music can be paused and the headphone-unplug
 * receiver registered; onActivityPause unregisters it and stops everything.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.ui.video.views.VideoListItemView;

import java.lang.ref.WeakReference;

public class VideoFocusManager {

    private static final String TAG = "VideoFocusManager";

	private boolean isPlaying;
	private boolean goToUserVideos;

	/**
	 * Weak, so a discarded view is not kept alive; once it is collected, getFocusedVideo returns
	 * null and the stop methods do nothing.
	 */
	private WeakReference<VideoListItemView> focusedItem;
	private String initialFocusId;
    private AudioBecomingNoisyReceiver audioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();
    private Context context;

    public boolean isVideoPlaying(VideoListItemView itemToPlay)
    {
        // True only for the focused item and only while the play flag is set, so a focused item
        // that is only sharing reports false.
        return (getFocusedVideo() == itemToPlay) && isPlaying;
    }

    public void setPlayingVideo(VideoListItemView item) {
    	// only do this when starting to play
        if(!isVideoPlaying(item))
            stopAudioServices();

		// The same item resuming keeps its focus; a new item stops the previous one first, so only
		// one item plays at a time.
		if (getFocusedVideo() != item) {
			// changing video
			stopAll();
			focusedItem = new WeakReference<VideoListItemView>(item);
		}
		isPlaying = true;
    }

	public void setSharingVideo(VideoListItemView item) {
		if (getFocusedVideo() != item) {
			// changing video
			stopAll();
			focusedItem = new WeakReference<VideoListItemView>(item);
		}
	}

	public void stopAll() {
    	if (getFocusedVideo() != null) {
    		stopVideoPlayOnly();
        	stopSharing();
			focusedItem = null;
    	}
    }

	public void stopVideoPlayOnly() {
		if (getFocusedVideo() != null && getFocusedVideo().getVideoController() != null) {
			getFocusedVideo().getVideoController().stopVideo();
			// The flag is cleared only when a controller was there to stop; unlike stopAll, focus
			// is kept.
			isPlaying = false;
    	}
    }

	private void stopSharing() {
		if (getFocusedVideo() != null && getFocusedVideo().getSharingController() != null) {
			getFocusedVideo().getSharingController().cancelSharing();
    	}
    }

	public void hideSharingDialog() {
		if (getFocusedVideo() != null && getFocusedVideo().getSharingController() != null) {
			getFocusedVideo().getSharingController().closeCurrentDialog();
    	}
    }

		public VideoListItemView getFocusedVideo() {
        return focusedItem == null ? null : focusedItem.get();
    }

    public void onScroll() {
        // isShown is false when the view or an ancestor is not visible or the view is detached, so
        // scrolling a playing item away ends it; otherwise only an open share dialog is closed.
        if (getFocusedVideo() != null && !getFocusedVideo().isShown()) {
            stopAll();
            Log.d(TAG, "video is out of view - stopping playback");
        }
        else {
            hideSharingDialog();
        }
    }

	public void setInitialFocus(String focusedId, boolean goToUserVideos) {
		this.initialFocusId = focusedId;
		this.goToUserVideos = goToUserVideos;
	}

	public void clearInitialFocus() {
		this.initialFocusId = null;
		this.goToUserVideos = false;
	}

	public boolean hasInitialFocus() {
		return initialFocusId != null;
	}

	public String getInitialFocusId() {
		return initialFocusId;
	}

	public boolean shouldGoToUserVideos() {
			return goToUserVideos;
	}

    public void onActivityPause() {
        audioBecomingNoisyReceiver.unregister();
        stopAll();
    }

    public void onActivityResume(Context context) {
        // Stored first because register and stopAudioServices do nothing without a context.
        this.context = context;
        audioBecomingNoisyReceiver.register();
    }

    private void stopAudioServices()
    {
        if (context != null) {
            // Asks any music player listening for this command broadcast to pause, so its audio
            // does not mix with the video.
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);
        }
    }

    /**
     * Stops playback but keeps focus when the system reports that audio is about to become noisy,
     * such as when headphones are unplugged.
     */
    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {

        public void register() {
            if (context != null) {
                context.registerReceiver(this, new IntentFilter(
                        AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
        }

        public void unregister() {
            if (context != null) {
                context.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onAudioBecomingNoisy");
            stopVideoPlayOnly();
        }
    }
}
