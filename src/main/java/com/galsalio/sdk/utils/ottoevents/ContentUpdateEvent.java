package com.galsalio.sdk.utils.ottoevents;

/**
 * content update event
 */
public class ContentUpdateEvent {
}
