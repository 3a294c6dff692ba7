package com.galsalio.sdk.ui.video.events;

/**
 * Broadcast to every video item handler on the bus.
 */
public class VideoFocusEvent {
    public enum EventType {
        SCROLL, STOP_PLAYBACK, STOP_MUSIC_APPS, UNFOCUS, CATEGORY_LOAD_FAIL
    }
    // Unfocus event contract:
    // A video item should set itself to be unfocused when it begins playback of its video.
    // Similarly, it should respond by setting itself to be unfocused if some other video receives focus.
    public EventType type;

    // include handler for determining what isn't included in the broadcast
    public VideoItemEventHandler.VideoItemEventHandlerCallback except;
    /**
     * Set to true by VideoItemEventHandler.setFocused.
     */
    public boolean targetUserOpts = false;

    public VideoFocusEvent(EventType type){
        this.type = type;
    }

    /**
     * except is compared by reference, so it must be the very callback object the receiving
     * handler holds.
     */
    public VideoFocusEvent(EventType type, VideoItemEventHandler.VideoItemEventHandlerCallback callback){
        this.type = type;
        this.except = callback;
    }

    public VideoFocusEvent(EventType type, VideoItemEventHandler.VideoItemEventHandlerCallback callback, boolean targetsUserOpts){
        this.type = type;
        this.except = callback;
        this.targetUserOpts = targetsUserOpts;
    }
}
