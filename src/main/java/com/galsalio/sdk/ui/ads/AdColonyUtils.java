/*
 * Static AdColony identifiers and MAX_AD_FAIL_COUNT, the retry limit that InterstitialAdActivity
 * compares its failed-load count against.
 */
package com.galsalio.sdk.ui.ads;

import com.galsalio.sdk.logging.DefaultLogger;

public class AdColonyUtils {
    private static final String TAG = DefaultLogger.makeLogTag(AdColonyUtils.class);
    private static AdColonyUtils mAdColonyUtils = null;
    public static String AdColonyAdZoneId;
    public static final String ADNETWORK_NAME = "adcolony";
    public static final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    public static final String STAGE_ZONE_ID = "YOUR_ADCOLONY_STAGE_ZONE_ID";
    public static final String PRODUCTION_ZONE_ID = "YOUR_ADCOLONY_PRODUCTION_ZONE_ID";

    /**
     * InterstitialAdActivity cancels only when its count exceeds this, so with 2 it gives up on
     * the third failed load.
     */
    public static final int MAX_AD_FAIL_COUNT = 2;

}
