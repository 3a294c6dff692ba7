package com.galsalio.sdk.utils.ottoevents;

import android.net.Uri;

/**
 * event indicating that a certain header value wants to get updated
 */
public class UpdateHeaderEvent {

    /**
     * Indicates which value should be updated
     */
    public enum EventType {
        SET_LIKES,
        UPDATE_LIKE,
        SET_VIDEOS,
        UPDATE_VIDEOS,
        USER_ICON,
    }

    public EventType type;
    public int likesNum;
    public int videosNum;
    public Uri userIcon;

    /**
     * for: EventType.SET_LIKES, EventType.UPDATE_LIKE, EventType.UPDATE_VIDEOS, EventType.SET_VIDEOS
     */
    public UpdateHeaderEvent( EventType type, int updatedValue ) {
        this.type = type;
        // A null type throws NullPointerException; USER_ICON matches no case, so updatedValue is
        // dropped and both counts stay 0.
        switch (type) {
            case SET_LIKES:
            case UPDATE_LIKE:
                this.likesNum = updatedValue;
                break;
            case SET_VIDEOS:
            case UPDATE_VIDEOS:
                this.videosNum = updatedValue;
                break;
        }
    }

    /**
     * for: EventType.USER_ICON
     */
    public UpdateHeaderEvent(EventType type, Uri iconUrl) {
        // Type isn't checked against USER_ICON; likesNum and videosNum stay 0.
        this.type = type;
        this.userIcon = iconUrl;
    }
}
