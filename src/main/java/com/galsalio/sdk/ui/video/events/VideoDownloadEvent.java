package com.galsalio.sdk.ui.video.events;

import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.video.VideoDownloadState;

// Events for download activity
public class VideoDownloadEvent {
    /**
     * Each type fills a different field: ERROR sets error, STATE_CHANGE sets status, PROGRESS sets
     * percent.
     */
    public enum EventType {
        STATE_CHANGE, PROGRESS, COMPLETE, ERROR
    }
    public EventType type;
    public VideoData video;

    // set only when there is an error
    public ErrorMessage error;
    // set only when there is a state change
    public VideoDownloadState.Status status;

    // set only when there is download progress
    public int percent;

    /**
     * Always an ERROR event; status stays null and percent 0.
     */
    public VideoDownloadEvent(VideoData video, ErrorMessage error) {
        this.type = EventType.ERROR;
        this.video = video;
        this.error = error;
    }

    /**
     * Always a STATE_CHANGE event; error stays null.
     */
    public VideoDownloadEvent(VideoData video, VideoDownloadState.Status status) {
        this.type = EventType.STATE_CHANGE;
        this.video = video;
        this.status = status;
    }

    /**
     * Used for types that carry only the video, such as COMPLETE.
     */
    public VideoDownloadEvent(EventType type, VideoData video){
        this.type = type;
        this.video = video;
    }

    public VideoDownloadEvent(EventType type, VideoData video, int percent){
        this.type = type;
        this.video = video;
        this.percent = percent;
    }
}
