/*
 * Records which share platform or link launched the app and, for clone links, copies the linked
 * video into the current job. checkReferralApp inspects the launch intent in order: a data string
 * containing "kakao", a kik ref parameter, a referrer extra, a target parameter, and Messenger
 * reply-flow metadata. Each match calls addReferral, which stores the referral and its ids,
 * updates share-app ordering and sends a referrer-launch tracking event. prepareCloneVideo uses
 * the stored intent and referral to build a VideoData from the link's query parameters, saves it
 * if it is new and clones it into the job. Other code reads the result through isUsingShareFlow,
 * isGalsalioInvited and the id getters, and resetReferral clears it.
 */
package com.galsalio.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ClonedBackground;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.share.SharingAppListSorting;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.video.VideoCloneHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which keeps track of which share platform
 * has led to a referral into the app.
 */
public class ReferralTracker { 

    private static  final   String  TAG    = DefaultLogger.makeLogTag(ReferralTracker.class);

    private ShareApp                        currentReferral = null;
    private Intent                          currentIntent;
    /**
     * Reset to INVALID on each checkReferralApp call and set only by prepareCloneVideo.
     */
    private VideoCloneHelper.CloneBundleStatus  cloneStatus = VideoCloneHelper.CloneBundleStatus.INVALID;
    private String                          bundleId;
    private String                          storyId;

    /**
     * Becomes true once addReferral has stored a referral; isUsingShareFlow checks it before
     * touching currentReferral.
     */
    public  boolean                         usesAppFlow     = false;
    public  boolean                         isCloning;
    public  String                          referralUsername;

    /**
     * Overwrites bundleId and storyId even with null. The username is set only for GALSALIO, so other
     * apps keep any earlier username.
     */
    public void addReferral(ShareApp app, Context context, String bundleId, String storyId, String galsalioReferralUsername) {
        this.currentReferral = app;
        this.usesAppFlow = true;
        this.isCloning = false;
        this.bundleId = bundleId;
        this.storyId = storyId;

        SharingAppListSorting appListSorting = new SharingAppListSorting(context);

        // Only KIK, KAKAO and FACEBOOK_MESSENGER change the share-app ordering; GALSALIO only
        // stores the username.
        switch (app) {
            case KIK:
                appListSorting.notifyAppShared(ShareApp.KIK);
                break;
            case KAKAO:
                appListSorting.notifyAppShared(ShareApp.KAKAO);
                break;
            case FACEBOOK_MESSENGER:
                appListSorting.notifyAppShared(ShareApp.FACEBOOK_MESSENGER);
                break;
            case GALSALIO:
                referralUsername = galsalioReferralUsername;
                break;
            default:
                break;
        }

        GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.REFERRER_LAUNCH(this));

    }

    public boolean isGalsalioInvited() {
        return referralUsername != null;
    }

    public void checkReferralApp(Activity activity, Intent intent) {
        if (intent != null) {

            String dataString = intent.getDataString();

            // The intent is kept so that prepareCloneVideo, which may be called later, reads the
            // URI of this same launch.
            currentIntent = intent;

            final Uri uri = intent.getData();

            cloneStatus = VideoCloneHelper.CloneBundleStatus.INVALID;

            if (dataString != null) {
                // This branch does not return, so a later check can replace the Kakao referral;
                // for example, a Kakao URI that also carries ref=kik ends up as KIK.
                if (dataString.contains("kakao")) { // Kakao
                    DefaultLogger.d(TAG, "App launched by Kakao with Intent = " + currentIntent);
                    addReferral(ShareApp.KAKAO, activity, null, null, null);
                }
            }

            if (uri != null) {

                final String uriRef = uri.getQueryParameter("ref");

                if (uriRef != null) {
                    if (uriRef.equals("kik")) {
                        DefaultLogger.d(TAG, "App launched by kik with Intent = " + currentIntent);
                        addReferral(ShareApp.KIK, activity, null, null, null);

                        // Clone video
                        if ("clone".equals(uri.getQueryParameter("target"))) {
                            prepareCloneVideo(activity);
                        }
                        // Returning here skips the target and Messenger checks.
                        return; // if we got this far then we know where the app was launched from, so go ahead and return
                    }
                }

                // An intent with a referrer extra ends the checks here without recording any
                // referral, and its target parameter is never examined.
                if(intent.getStringExtra("referrer") != null) {
                    DefaultLogger.d(TAG, "App launched by Galsalio Invite Referral = " + currentIntent);

                    intent.getStringExtra("referrer");
                    return;
                }

                // Clone video or profile link
                else if (uri.getQueryParameter("target") != null) {

                    final String target = uri.getQueryParameter("target");

                    // A clone link without a kik ref is recorded as a GALSALIO referral.
                    if (target.equals("clone")) {
                        // prepareCloneVideo switches on the current referral, so the referral has
                        // to be recorded first.
                        addReferral(ShareApp.GALSALIO, activity, null, null, null);
                        prepareCloneVideo(activity);
                        return;
                    }
                    else if (target.equals("profile") ||
                             target.equals("follow_invite")) {

                        final String linkUsername = uri.getQueryParameter("name");

                        // A profile or invite link with no name, or an empty one, records nothing
                        // but still ends the checks.
                        if (linkUsername != null && !linkUsername.isEmpty()) {
                            addReferral(ShareApp.GALSALIO, activity, null, null, linkUsername);
                        }

                        return;
                    }
                    else if (target.equals("os_keyboard_settings")) {

                        // Unlike the other targets, this one does not return, so the Messenger
                        // check below still runs.
                        launchKeyboardChooser(activity); // Target for users who are wanting to set up keyboards

                    }
                }
            }

            // Facebook Messenger - check if it was used
            if (MessengerUtils.getMessengerThreadParamsForIntent(currentIntent) != null) {
                DefaultLogger.d(TAG, "App launched by fbMessenger with Intent = " + currentIntent);

                // Parse back MetaData to get Bundle and Story ID Strings
                MessengerThreadParams fbMessengerTParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);

                // Only the reply-flow origin records a Messenger referral; other origins are
                // ignored.
                if (fbMessengerTParams.origin == MessengerThreadParams.Origin.REPLY_FLOW) {
                    String metaDataIncluded = fbMessengerTParams.metadata;
                    DefaultLogger.d(TAG, "MetaData included = " + metaDataIncluded);
                    if (metaDataIncluded == null) {
                        // A missing metadata string cannot be parsed as a JSON object, so it ends
                        // in the catch branch.
                        metaDataIncluded = "";
                    }

                    try {
                        final JSONObject json = new JSONObject(metaDataIncluded);
                        // getString throws if either key is absent, and the catch branch then
                        // records Messenger without ids.
                        addReferral(ShareApp.FACEBOOK_MESSENGER, activity, json.getString("bundleIdString"), json.getString("storyIdString"), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        addReferral(ShareApp.FACEBOOK_MESSENGER, activity, null, null, null);
                    }
                }
            }

            DefaultLogger.d(TAG, "ReferralTracker --- Current Referral = " + getCurrentReferral());
        }
    }

    /**
     * Attempts to clone the video referenced by the launch intent into the current job.
     */
    public VideoCloneHelper.CloneBundleStatus prepareCloneVideo(Context context) {

        // Needs an intent stored by checkReferralApp. Returns null if the context is not
        // initialized or if the model or URI is missing. Referrals other than KIK and GALSALIO
        // give INVALID.
        GalsalioContext galsalioContext = GalsalioContext.getInstance();
        ContentJSONModel model = galsalioContext.getContentModel();
        ShareApp referral = getCurrentReferral();
        final Uri uri = currentIntent.getData();

        if (GalsalioContext.isInitialized() && model != null && uri != null) {

            switch (referral) {
                case KIK: {

                    // Create VideoData and clone video
                    VideoData video = createVideoFromUri(uri);

                    if (video == null) {
                        cloneStatus = VideoCloneHelper.CloneBundleStatus.INVALID;
                        break;
                    }

                    // A database record is added only when none exists with this id, but cloning
                    // always uses the freshly built video.
                    VideoData originalVideo = VideoDatabaseHelper.getVideoSync(context, video.getId()); // Retrieve video from DB

                    if (originalVideo == null) {
                        VideoDatabaseHelper.addVideo(context, video, null);
                    }

                    cloneStatus = VideoCloneHelper.cloneVideoIntoJob(video);

                    break;
                }
                case GALSALIO:
                {
                    // Create VideoData and clone video
                    VideoData video = createVideoFromUri(uri);

                    if (video == null) {
                        cloneStatus = VideoCloneHelper.CloneBundleStatus.INVALID;
                        break;
                    }

                    VideoData originalVideo = VideoDatabaseHelper.getVideoSync(context, video.getId()); // Retrieve video from DB

                    if (originalVideo == null) {
                        VideoDatabaseHelper.addVideo(context, video, null);
                    }

                    cloneStatus = VideoCloneHelper.cloneVideoIntoJob(video);
                    break;
                }

                default:
                    cloneStatus = VideoCloneHelper.CloneBundleStatus.INVALID;
                    break;
            }

            return cloneStatus;
        } else {
            return null;
        }
    }

    public VideoCloneHelper.CloneBundleStatus getCloneStatus() { return cloneStatus; }

    private VideoData createVideoFromUri(Uri uri) {

        ContentJSONModel model = GalsalioContext.getInstance().getContentModel();

        // Get the bundle id of the selected video
        bundleId = uri.getQueryParameter("bundleId");

        // Get the story id of the selected video
        storyId = uri.getQueryParameter("storyId");

        // Get the video id of the selected video
        String videoId = uri.getQueryParameter("videoId");

        if (model == null || bundleId == null || storyId == null || videoId == null) {
            return null;
        }

        int storyIdInt;
        Integer bundleIdValue;
        try {
            // Both ids must be decimal integers; "12" parses to 12, while "abc" makes the method
            // return null.
            storyIdInt = Integer.valueOf(storyId);
            bundleIdValue = Integer.valueOf(bundleId);
        } catch (NumberFormatException e) {
            DefaultLogger.e(TAG, "Invalid bundleId or storyId in link");
            return null;
        }

        CharBundle bundle = model.getBundleById(bundleIdValue);
        if (bundle == null || bundle.getStoryById(storyIdInt) == null) {
            return null;
        }
        // The image URL is either the link's bgImgBase or the story's default stage image,
        // followed by the video id and ".jpg?bg=true"; a base B with video id v7 gives B +
        // "v7.jpg?bg=true".
        StringBuilder imageUrl = new StringBuilder();
        if (uri.getQueryParameter("bgImgBase") != null) {
            imageUrl.append(uri.getQueryParameter("bgImgBase"));
        } else {
            imageUrl.append(bundle.getStoryById(storyIdInt).getDefaultStage().stageImage);
        }
        imageUrl.append(videoId).append(".jpg?bg=true");
        ClonedBackground background = new ClonedBackground(imageUrl.toString());

        // Mutates the shared current job in GalsalioContext, so the background, bundle and story
        // are set on it before the VideoData is built from it.
        JobCreator jobData = GalsalioContext.getInstance().getJob();
        jobData.setBackground(background);
        jobData.setBundle(bundle);
        jobData.setStory(bundle.getStoryById(storyIdInt));

        return new VideoData(videoId, jobData);
    }

    /**
     * Leaves cloneStatus and the stored intent unchanged.
     */
    public void resetReferral() {
        this.currentReferral    = null;
        this.usesAppFlow        = false;
        this.storyId            = null;
        this.bundleId           = null;
        this.isCloning          = false;
        this.referralUsername   = null;
    }

    public ShareApp getCurrentReferral() { return currentReferral; }

    /**
     * If at any point the user gets launched
     * via a certain share app, this will return
     * true. Else, false.
     * @param app the app to check
     * @return true or false if we know where the user came from.
     */
    public boolean isUsingShareFlow(ShareApp app) {
        // Returns false until a referral has been recorded, since currentReferral is null before
        // then.
        return usesAppFlow ? currentReferral.equals(app) : false;
    }

    public String getBundleIdString() {
        return bundleId;
    }

    public String getStoryIdString() {
        return storyId;
    }

    private void launchKeyboardChooser(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        // NEW_TASK is added to the intent that opens the system input-method settings.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
