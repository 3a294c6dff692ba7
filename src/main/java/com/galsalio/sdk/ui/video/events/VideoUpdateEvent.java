package com.galsalio.sdk.ui.video.events;

import com.galsalio.sdk.models.VideoData;

/**
 * Class defining video update events used as OTTO busevent with message-object 'video' to transfer certain videodata from one fragment to another
 *
 */
public class VideoUpdateEvent {

    public enum EventType {
        EDITED, LIKED, UNLIKED, DELETED, PUBLISHED, SHARED, UPDATED
    }

    public EventType type;
    public VideoData video;
    /**
     * Defaults to false. Only posters reporting a write or share result set it, so DELETED events
     * arrive with false.
     */
    public boolean success;


    public VideoUpdateEvent(EventType type, VideoData video) {
        this.type = type;
        this.video = video;
    }
}
