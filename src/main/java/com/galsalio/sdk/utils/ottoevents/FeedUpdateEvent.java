package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating that there was an update and the feed should be refreshed
 */
public class FeedUpdateEvent {
}
