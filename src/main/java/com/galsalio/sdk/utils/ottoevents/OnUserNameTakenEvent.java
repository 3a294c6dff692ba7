package com.galsalio.sdk.utils.ottoevents;

/**
 * event to announce to the ui that a username is already in use
 */
public class OnUserNameTakenEvent {
    public String takenName;

    /**
     * Stored as given, so takenName may be null.
     */
    public OnUserNameTakenEvent(String takenName) {
        this.takenName = takenName;
    }
}
