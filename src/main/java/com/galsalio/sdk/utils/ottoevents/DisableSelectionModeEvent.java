package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating that a fragment no longer needs to have selection mode in place
 */
public class DisableSelectionModeEvent {
}
