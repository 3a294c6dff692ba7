package com.galsalio.sdk.ui.video.events;

import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.models.VideoData;

// Events for video item buttons
public class VideoButtonEvent {
    /**
     * Which button was pressed; the optional fields below are filled only for the types that use
     * them.
     */
    public enum EventType{
        CLONE, EDIT, LIKE, UNLIKE, DELETE, PUBLISH, DOWNLOAD_START, DOWNLOAD_RESUME, FULLSCREEN, PLAY, REPORT, SEARCH, FOLLOW
    }

    public EventType type;

    public String listCategoryID; // category where the video was viewed/selected

    public String source; // tag of where the video was viewed

    public VideoFreezeState freezeState; // used for fullscreen

    public VideoData video;

    public String title; // new title for an edit event

    public boolean firstTime; // used for play button

    public String query; // used for search text

    /**
     * Optional fields keep their defaults (null or false) unless the sender sets them.
     */
    public VideoButtonEvent(EventType type, VideoData video, String listCategoryID, String source) {
        this.type = type;
        this.video = video;
        this.listCategoryID = listCategoryID;
        this.source = source;
    }

}
