/*
 * Records which sharing app launched the app by inspecting the launch intent. Kakao is detected
 * when the data string contains "kakao", and Kik when the ref query parameter is "kik", with
 * target=clone also marking a clone request. Facebook Messenger is detected from a reply-flow
 * thread whose JSON metadata may carry bundle and story ids. Each detection goes through
 * addReferral, which updates the sharing-app ordering and sends a tracking event.
 * prepareCloneVideo later reads the stored Kik intent to set up the current job, and resetReferral
 * clears the referral state.
 */
package com.galsalio.sdk.tracker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ClonedBackground;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.share.SharingAppListSorting;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralTracker {

    private static final String TAG = "ReferralTracker";

    private ShareApp currentReferral = null;
    private boolean usesAppFlow = false;
    private Context mContext = null;
    private Intent currentIntent;
    private String bundleId;
    private String storyId;

    /**
     * Set to true only by a Kik launch whose target parameter is "clone".
     */
    public boolean isCloning;

    /**
     * Result codes returned by prepareCloneVideo.
     */
    public static int CLONE_SUCCESS = 1;
    public static int CLONE_NEEDS_PURCHASE = 2;
    public static int CLONE_ERROR = -1;

    /**
     * Resets isCloning to false, so callers that want cloning must set it after this call. Of the
     * referral apps, only Kik, Kakao and Messenger are counted by the sharing sorter.
     */
    public void addReferral(ShareApp app, Context ctx, String bundleId, String storyId) {

        currentReferral = app;
        usesAppFlow = true;
        isCloning = false;
        this.bundleId = bundleId;
        this.storyId = storyId;

        mContext = ctx;
        SharingAppListSorting sharingSorter = new SharingAppListSorting(mContext);

        switch (app) {
            case KIK: sharingSorter.notifyAppShared(ShareApp.KIK);break;
            case KAKAO: sharingSorter.notifyAppShared(ShareApp.KAKAO);break;
            case FACEBOOK_MESSENGER: sharingSorter.notifyAppShared(ShareApp.FACEBOOK_MESSENGER);break;
            default: break;
        }

        // Sent after the fields are set, because the event is built from this tracker.
        GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.REFERRER_LAUNCH(this));
    }

    /**
     * The checks run in order and each match calls addReferral again. For example, an intent
     * matching both Kakao and Kik ends with KIK as the current referral, and Messenger, checked
     * last, overrides both.
     */
    public void checkReferralApp(Context mainContext, Intent launchIntent) {

        String intentURI = launchIntent.getDataString();
        String fbMetaData = null;
        currentIntent = launchIntent;

        Uri uri = launchIntent.getData();

        if(currentIntent != null) {
            if (intentURI != null && intentURI.contains("kakao")) {
                Log.d(TAG, "App launched by Kakao with Intent = " + currentIntent);

                addReferral(ShareApp.KAKAO, mainContext, null, null);
            }

            if (uri != null) {
                String launchedFrom = uri.getQueryParameter("ref");

                if (launchedFrom != null && launchedFrom.equals("kik")) {
                    Log.d(TAG, "App launched by kik with Intent = " + currentIntent);

                    addReferral(ShareApp.KIK, mainContext, null, null);

                    String clone = uri.getQueryParameter("target");
                    // Must follow addReferral, which would otherwise reset isCloning back to
                    // false.
                    if ("clone".equals(clone)) {
                        isCloning = true;
                    }

                }
            }
        }

        if ( currentIntent != null && MessengerUtils.getMessengerThreadParamsForIntent(currentIntent) != null) {
            Log.d(TAG, "App launched by fbMessenger with Intent = " + currentIntent);

            MessengerThreadParams fbMsnParams = MessengerUtils.getMessengerThreadParamsForIntent(currentIntent);
            MessengerThreadParams.Origin threadOrigin = fbMsnParams.origin;

            // Only replies started from a Messenger thread count as a referral.
            if (threadOrigin == MessengerThreadParams.Origin.REPLY_FLOW) {
                fbMetaData = fbMsnParams.metadata;
                Log.d(TAG, "MetaData included = " + fbMetaData);

                // Needs to be handled below
                if (fbMetaData == null) {
                    // An empty string makes new JSONObject throw JSONException, so missing
                    // metadata takes the catch path and records Messenger without ids.
                    fbMetaData = "";
                }

                try {
                    JSONObject jObject = new JSONObject(fbMetaData);

                    // getString throws JSONException when a key is absent, which also leads to the
                    // id-less referral in the catch.
                    String bundleId = jObject.getString("bundleIdString");
                    String storyId = jObject.getString("storyIdString");


                    addReferral(ShareApp.FACEBOOK_MESSENGER, mainContext, bundleId, storyId);

                } catch (JSONException e) {
                    e.printStackTrace();

                    addReferral(ShareApp.FACEBOOK_MESSENGER, mainContext, null, null);
                }
            }
        }

        Log.d(TAG, "ReferralTracker --- Current Referral = " + getCurrentReferral());
    }

    /**
     * Must run after checkReferralApp has stored an intent and found a referral. Switching on a
     * null referral throws NullPointerException. Only a Kik referral with an initialized context
     * and a loaded content model can succeed.
     */
    public int prepareCloneVideo() {

        GalsalioContext galsalioContext = GalsalioContext.getInstance();
        ContentJSONModel contentModel = galsalioContext.getContentModel();

        ShareApp referralApp = getCurrentReferral();
        Uri uri = currentIntent.getData();

        switch (referralApp) {
            case KIK:

                // When this check fails, control falls through to default and returns CLONE_ERROR.
                if (GalsalioContext.isInitialized() && contentModel != null) {

                    int bundleIdInt;
                    int storyIdInt;
                    try {
                        // A missing parameter reaches Integer.valueOf as null and also throws
                        // NumberFormatException, so it is reported as CLONE_ERROR.
                        bundleIdInt = Integer.valueOf(uri.getQueryParameter("bundleId"));
                        storyIdInt = Integer.valueOf(uri.getQueryParameter("storyId"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "cloneVideo - invalid bundle or story id");
                        return ReferralTracker.CLONE_ERROR;
                    }
                    String videoUUID = uri.getQueryParameter("videoId");

                    new VideoData(videoUUID, galsalioContext.getJob());

                    CharBundle bundle = GalsalioContext.getInstance().getContentModel().getBundleById(bundleIdInt);
                    if (bundle != null && bundle.isOwned()) {
                        Log.d(TAG, "cloneVideo - clone now and go to creator screen");

                        // Uses bgImgBase when present, otherwise the story's default stage image.
                        // For example, base "B" and videoId "v1" give "Bv1.jpg?bg=true".
                        String backgroundUrlBase = (uri.getQueryParameter("bgImgBase") != null ? uri.getQueryParameter("bgImgBase") : bundle.getStoryById(storyIdInt).getDefaultStage().stageImage);
                        String full_Url = backgroundUrlBase + uri.getQueryParameter("videoId") + ".jpg?bg=true";
                        ClonedBackground bg = new ClonedBackground(full_Url);

                        galsalioContext.getJob().setBackground(bg);
                        galsalioContext.getJob().setBundle(bundle);
                        galsalioContext.getJob().setStory(bundle.getStoryById(storyIdInt));

                        return ReferralTracker.CLONE_SUCCESS;
                    } else if (bundle != null && GalsalioContext.getInstance().getContentModel().isBundleAssignedToCategory(bundle.getId())) {
                        Log.d(TAG, "cloneVideo - bundle not owned - going to shop, and defer cloning until bundle is purchased");
                        return ReferralTracker.CLONE_NEEDS_PURCHASE;
                    } else {
                        Log.e(TAG, "cloneVideo - bundle not found");
                        return ReferralTracker.CLONE_ERROR;
                    }
                }
            default:
                return ReferralTracker.CLONE_ERROR;
        }
    }

    /**
     * Leaves currentIntent and mContext in place, so prepareCloneVideo still has an intent to read
     * afterwards.
     */
    public void resetReferral() {
        currentReferral = null;
        usesAppFlow = false;

        storyId = null;
        bundleId = null;
        isCloning = false;
    }

    public ShareApp getCurrentReferral() {
        return currentReferral;
    }

    public boolean isUsingAppFlow() {
        return usesAppFlow;
    }

    /**
     * currentReferral is non-null whenever usesAppFlow is true, since both are set by addReferral
     * and cleared by resetReferral. The short-circuit avoids dereferencing null.
     */
    public boolean isUsingShareFlow(ShareApp appToUse) {
        return (usesAppFlow && currentReferral.equals(appToUse) ? true : false);
    }

    public String getBundleIdString() {
        return bundleId;
    }

    public String getStoryIdString() {
        return storyId;
    }

}
