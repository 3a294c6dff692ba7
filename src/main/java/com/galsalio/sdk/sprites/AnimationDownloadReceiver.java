/*
 * Bridges callers and AnimationDownloadService. loadAnimation starts the service with a download
 * intent. Once this receiver is registered with the app-local LocalBroadcastManager, onReceive
 * turns the service's completion and error broadcasts into calls on a single listener.
 * registerReceiver and unregisterReceiver check isRegistered, so repeated calls do nothing, and
 * broadcasts that arrive while no listener is set are dropped.
 */
package com.galsalio.sdk.sprites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.StoryCharAnimation;

public class AnimationDownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "AnimationDownldReceiver";

    public interface AnimationDownloadListener {
        void onSpriteDownloaded(String url);
        void onSpriteDownloadError(String url);
    }

    private Context context;
    /**
     * Set true only after registration succeeds, so a registerReceiver call that threw can be
     * retried later.
     */
    private boolean isRegistered = false;


    /**
     * Only one listener is kept: setListener replaces any earlier one, and null makes onReceive
     * ignore results.
     */
    private AnimationDownloadListener listener;

    public AnimationDownloadReceiver(Context context) {
        this.context = context;
    }

    public void loadAnimation(StoryCharAnimation anim) {
        context.startService(AnimationDownloadService.getDownloadIntent(context, anim));
    }

    public void setListener(AnimationDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		// The url extra tells which sprite sheet finished, because the service can hold several
		// queued downloads and reports each one separately.
		if (intent.getAction().equals(AnimationDownloadService.ACTION_DOWNLOAD_COMPLETE)) {
            String url = intent.getStringExtra(AnimationDownloadService.EXTRA_URL);
            if (listener != null) {
                listener.onSpriteDownloaded(url);
            }
        }

		if (intent.getAction().equals(AnimationDownloadService.ACTION_DOWNLOAD_ERROR)) {
            String url = intent.getStringExtra(AnimationDownloadService.EXTRA_URL);
            if (listener != null) {
                listener.onSpriteDownloadError(url);
            }
        }
    }
	
    /**
     * Matches the two actions the service sends from onRequestComplete and onRequestFailed.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
		filter.addAction(AnimationDownloadService.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(AnimationDownloadService.ACTION_DOWNLOAD_ERROR);
        return filter;
    }

    public void registerReceiver() {
        if (!isRegistered) {
            try {
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                broadcaster.registerReceiver(this, getIntentFilter());
                isRegistered = true;
            }

            catch (Exception e) {
                DefaultLogger.e(TAG, "Unable to register receiver", e);
            }
        }
    }

    public void unregisterReceiver() {
        if (isRegistered) {
            try {
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                broadcaster.unregisterReceiver(this);
            }

            catch (Exception e) {
                DefaultLogger.e(TAG, "Unable to unregister receiver", e);
            }

            // Cleared even when unregistering threw, so a later registerReceiver call tries again
            // rather than being skipped.
            isRegistered = false;
        }
    }

}
