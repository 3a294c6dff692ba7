package com.galsalio.sdk.utils.ottoevents;

/**
 * event used to refresh video listviews
 */
public class RefreshVideolistEvent {

    /**
     * Inidcates the type of videolist
     */
    public enum VideolistCategory {
        PRIVATE,         // private videos or drafts
        USER_PUBLISHED, // videos that the user published
        COMMUNITY,       // published videos from the community
    }

    /**
     * Set once in the constructor with no setter; null if constructed with null.
     */
    private VideolistCategory mType;

    public RefreshVideolistEvent( VideolistCategory type ) {
        mType = type;
    }

    public VideolistCategory getType() {
        return mType;
    }
}
