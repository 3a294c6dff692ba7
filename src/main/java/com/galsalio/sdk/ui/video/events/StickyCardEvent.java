/*
 * Pairs a sticky card id with an event type, of which REMOVE is the only value.
 */
package com.galsalio.sdk.ui.video.events;

public class StickyCardEvent {
    public enum EventType {
        REMOVE
    }

    public EventType type;
    public String id;
    public StickyCardEvent( EventType mType, String mID ){
        type = mType;
        id = mID;
    }
}
