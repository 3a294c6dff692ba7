package com.galsalio.sdk.intents;

/**
 * Custom intents to facilitate communication between app modules.
 */
public class GalsalioIntents {
    // prefix
    public static final String GALSALIO_PREFIX = "com.galsalio.intent";

    //=========    ACTIONS
    public static final String ACTION_FORCE_CLOSE = GALSALIO_PREFIX + ".action.FORCE_CLOSE";
    /**
     * All actions and extras derive from GALSALIO_PREFIX; changing it renames every intent string at
     * once.
     */
    public static final String ACTION_CLOSE_SERVICE = GALSALIO_PREFIX + ".action.CLOSE_SERVICE";
    public static final String ACTION_RELEASE_AUDIO = GALSALIO_PREFIX + ".action.RELEASE_AUDIO";


    //=========    EXTRAS

    public static final String EXTRA_JOB_ID = GALSALIO_PREFIX + ".extra.JOB_ID";

}
