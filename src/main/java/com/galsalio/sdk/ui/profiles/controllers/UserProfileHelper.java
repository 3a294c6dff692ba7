/*
 * Groups small profile helpers: picking a source label from the referral tracker, logging the user
 * out, and an interface for logout click callbacks.
 */
package com.galsalio.sdk.ui.profiles.controllers;

import com.parse.ParseUser;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.parse.ParseToolsGalsalio;

public class UserProfileHelper {

    static final String TAG = "UserProfileHelper";

    /**
     * Gives "INVITED_WELCOME" when the referral tracker reports a Galsalio invite, otherwise
     * "PROFILE".
     */
    public String getSourceExtra() {
        String from = "PROFILE";
        if (GalsalioContext.getInstance().getReferralTracker().isGalsalioInvited()) {
            from = "INVITED_WELCOME";
        }
        return from;
    }

    /**
     * Calls ParseUser.logOut only after the username is removed from the Parse installation. If
     * that removal returns false, or anything throws, logOut is not reached and false is returned;
     * a thrown exception is logged.
     */
    public boolean logUserOut() {
        boolean success = false;
        try {
            if (ParseToolsGalsalio.removeUsernameInParseInstallation()) {
                ParseUser.logOut();
                success = true;
            }
        } catch (Exception ex) {
            DefaultLogger.e(TAG, ex);
        }
        return success;
    }

    public interface IOnUserLogOutInterface {
        void onLogOutClicked();
    }
}
