package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating that there was a changed in follower settings, i.e. if a follower was added or removed
 */
public class FollowNotifEvent {

    public enum EventType {
        FOLLOW,
        UNFOLLOW,
    }

    public EventType type;
    public String username;

    /**
     * No null checks: type and username are stored exactly as given.
     */
    public FollowNotifEvent(EventType type, String username) {
        this.type = type;
        this.username = username;
    }
}
