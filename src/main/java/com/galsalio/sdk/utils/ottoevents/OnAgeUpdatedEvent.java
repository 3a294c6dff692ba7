package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating to the ui that the age has been updated
 */
public class OnAgeUpdatedEvent {
}
