/*
 * Shares one video from the keyboard with no layout of its own. Callers fill the static videoData,
 * shareApp and source fields and then start this activity. On each resume share() either hands an
 * already downloaded file to SharingController or starts a download. The activity listens on
 * VideoEventBus between onStart and onStop and shares once a COMPLETE event for the same video id
 * arrives. shareToApp finishes the activity after the hand-off.
 */
package com.galsalio.zoobecam.keyboard;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.controller.SharingController;
import com.galsalio.sdk.ui.video.events.VideoDownloadEvent;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.utils.FileUtils;

public class Dummy extends Activity {

    private final String TAG = DefaultLogger.makeLogTag(Dummy.class);

    /**
     * Static so the caller can set them before the activity exists; they outlive the activity and
     * are read again on every resume.
     */
    public static VideoData videoData;
    public static ShareApp shareApp;
    public static String source;

    private VideoListItemController videoListItemController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoListItemController = new VideoListItemController(this);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Registered in onStart and dropped in onStop, so a download that completes while the
        // activity is stopped is not seen here.
        VideoEventBus.get().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        share();
    }

    @Override
    protected void onStop(){
        super.onStop();
        VideoEventBus.get().unregister(this);
    }

    /**
     * A download marked complete whose file no longer exists is treated as not downloaded: its
     * local Uri is cleared and the video is fetched again, with sharing left to the COMPLETE
     * event.
     */
    public void share() {
        if ((!videoData.isDownloadComplete()) && (videoListItemController != null)) {
            downloadAndShare();
        } else if(videoData.isDownloadComplete()) {

            if (FileUtils.isURIExists(getApplicationContext(), videoData.getLocalUriStr())) {
                shareToApp();
            } else {
                videoData.setLocalUriStr(null);
                downloadAndShare();
            }
        }
    }

    void shareToApp(){
        SharingController sharingController = new SharingController(this);
        // The share is always labelled "Keyboard"; source only feeds the Localytics event, and
        // only when it is non-empty.
        sharingController.doShare(videoData, SharingController.getSharingApp(getApplicationContext(), videoData, shareApp), "Keyboard", getApplication());
        if (!TextUtils.isEmpty(source)){
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.KEYBOARD_SHARE(source));
        }
        finish();
    }

    private void downloadAndShare(){
        videoListItemController.downloadVideo(videoData);
    }

    @Subscribe
    public void onVideoDownloadEvent(VideoDownloadEvent videoDownloadEvent) {

        // Events for other videos are skipped by comparing ids, so another download on the bus
        // cannot trigger a share of the wrong clip; only COMPLETE acts.
        if ((videoData != null)&&(videoDownloadEvent.video != null) && (videoDownloadEvent.video.getId().equals(videoData.getId()))) {
            switch(videoDownloadEvent.type) {
                case COMPLETE: setDownloadedLocalUri(videoDownloadEvent.video.getLocalUriStr());
                    break;
            }
        }
    }

    public void setDownloadedLocalUri(String localUri){
        videoData.setLocalUriStr(localUri);
        shareToApp();
    }

}
