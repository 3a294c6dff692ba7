package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating to the ui that a popup should be openened
 */
public class StoryPopupReqEvent {

    /**
     * Public and mutable; the id is not validated.
     */
    public int storyId;

    public StoryPopupReqEvent(int storyId) {
        this.storyId = storyId;
    }
}
