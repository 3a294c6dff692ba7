package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating that a user has been clicked
 */
public class UsernameClickedEvent {

    public String mUsername = "";

    public UsernameClickedEvent(String userName) {
        // Null keeps the empty default, so the constructor never leaves mUsername null.
        if (userName != null) {
            mUsername = userName;
        }
    }

    public String getUsername() {
        return mUsername;
    }
}
