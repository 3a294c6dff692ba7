/*
 * Defines an event type with no fields, so its instances carry no data.
 */
package com.galsalio.sdk.utils.ottoevents;

public class ResetMicrophoneEvent {
    public ResetMicrophoneEvent() {
    }
}
