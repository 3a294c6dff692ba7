/*
 * Event object whose only possible type is FOLLOW, kept in a package-private field.
 */
package com.galsalio.sdk.ui.video.events;

public class FollowUserEvent {
    public enum EventType {
        FOLLOW
    };

    EventType type;
    public FollowUserEvent(EventType type){
        this.type = type;
    }
}
