/*
 * Bus message naming a share action on a video. VideoMainEventHandler.onShareEvent consumes it.
 */
package com.galsalio.sdk.ui.video.events;

import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.SharingAppInfo;

/**
 * Event used as a message-object when sharing a video.
 *
 */
public class VideoShareEvent {

    public enum EventType {
        SHARE, CLIPBOARD, CANCEL, ZOOBECHAT
    }

    public EventType type;
    public VideoData video;
    public SharingAppInfo shareApp;
    public String source;


    /**
     * Leaves shareApp and source null. Use the four-argument form when the handler will read them.
     */
    public VideoShareEvent(EventType type, VideoData video) {
        this.type = type;
        this.video = video;
    }

    public VideoShareEvent(EventType type, VideoData video, SharingAppInfo shareApp, String source) {
        this.type = type;
        this.video = video;
        this.shareApp = shareApp;
        this.source = source;
    }

}
