/*
 * Builds analytics events for the Adjust tracker, each an event name with an ordered map of string
 * parameters. Fixed events are shared static instances, and the static factories build a new
 * instance per call, mostly through private helpers that add the common video, story, bundle or
 * purchase parameters. Parameters go in through add, which drops null or empty values, so helpers
 * wrap tracking names in unknown() to keep the bundle and story keys present. The three timing
 * constants are shared objects: a caller runs startTimer, then stopTimer or addTimingSeconds,
 * which writes the "seconds" parameter and value and clears the active flag.
 */
package com.galsalio.sdk.tracker;

import android.text.TextUtils;

import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.share.ShareApp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The events sent to the Adjust tracker: a name plus string parameters, made by the static
 * factories, and the shared timing events (LAUNCH_TIME, CREATE_TIME, SAVE_TIME) that carry a
 * "seconds" parameter once timed.
 */
public class AdjustEvent {

    public final String eventName;
    /**
     * Insertion-ordered, so toString lists parameters in the order the factories add them; putting
     * an existing key again replaces its value but keeps its place.
     */
    public final Map<String, String> params = new LinkedHashMap<String, String>();

    /** Set by the caller to tie a running timer to one item (SAVE_TIME: the video id). */
    public String timerId;
    /**
     * Last duration recorded by addTimingSeconds, in seconds; stays 0.0 until then.
     */
    public double value;
    private long startTime;
    /**
     * True from startTimer until addTimingSeconds records a duration, whether that duration comes
     * from stopTimer or from a direct call.
     */
    private boolean timerActive = false;

    // start_creation
    public static final AdjustEvent START_CREATION_SLIDE_MENU = new AdjustEvent("start_creation").add("source", "slide_menu");
    public static final AdjustEvent START_CREATION_CLONE = new AdjustEvent("start_creation").add("source", "clone");
    public static final AdjustEvent START_CREATION_VIDEOLIST_FAB = new AdjustEvent("start_creation").add("source", "fab_create");

    // app speed (timing)
    public static final AdjustEvent LAUNCH_TIME = new AdjustEvent("launch_time");
    public static final AdjustEvent CREATE_TIME = new AdjustEvent("creation_preview_time");
    public static final AdjustEvent SAVE_TIME = new AdjustEvent("save_time");

    // screens
    public static final AdjustEvent SCREEN_SHOP = screen("shop");
    public static final AdjustEvent SCREEN_CAROUSEL = screen("carousel");
    public static final AdjustEvent SCREEN_VIDEO_SHARE_DIALOG = screen("videolist_share_fork");
    public static final AdjustEvent SCREEN_VIDEO_SHARE_FILE = screen("videolist_share_fork").add("select", "file");
    public static final AdjustEvent SCREEN_VIDEO_SHARE_LINK = screen("videolist_share_fork").add("select", "link");
    public static final AdjustEvent SCREEN_VIDEO_SHARE_CUSTOM = screen("videolist_share_fork").add("select", "custom");

    // navigation
    public static final AdjustEvent NAV_MY_FEED = nav("my_feed");
    public static final AdjustEvent NAV_DISCOVER = nav("discover");
    public static final AdjustEvent NAV_CREATOR = nav("creator");
    public static final AdjustEvent NAV_NOTIFICATIONS = nav("notifications");
    public static final AdjustEvent NAV_USER_PROFILE = nav("user_profile");

    // follow from a notification
    public static final AdjustEvent FOLLOW_PROFILE = FOLLOW("notification");
    public static final AdjustEvent UNFOLLOW_PROFILE = UNFOLLOW("notification");

    // alerts
    public static final AdjustEvent ALERT_LOGIN_OK = alert("alert_login", "ok");
    public static final AdjustEvent ALERT_LOGIN_CANCEL = alert("alert_login", "cancel");
    public static final AdjustEvent ALERT_DISCARD_OPEN = alert("alert_discard", "open");
    public static final AdjustEvent ALERT_DISCARD_OK = alert("alert_discard", "ok");
    public static final AdjustEvent ALERT_DISCARD_CANCEL = alert("alert_discard", "cancel");
    public static final AdjustEvent ALERT_DELETE_OPEN = alert("alert_delete", "open");
    public static final AdjustEvent ALERT_DELETE_OK = alert("alert_delete", "ok");
    public static final AdjustEvent ALERT_DELETE_CANCEL = alert("alert_delete", "cancel");

    /**
     * Protected, so events come from the constants and factories here or from a subclass; params
     * start empty.
     */
    protected AdjustEvent(String eventName) {
        this.eventName = eventName;
    }

    /** Adds a parameter; null or empty values are left out. */
    public AdjustEvent add(String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so optional arguments can be passed
        // straight in and their key simply goes missing; returning this lets calls chain.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
        return this;
    }

    // ------------------------------------------------------------ timing

    public void startTimer() {
        // Calling this again on a running timer restarts it from the new time.
        timerActive = true;
        startTime = System.currentTimeMillis();
    }

    /** Stops the timer and records the time since startTimer, rounded to whole seconds. */
    public void stopTimer() {
        long diff = System.currentTimeMillis() - startTime;
        // Adding 500 before the integer division rounds half up: 1499 ms gives 1999 / 1000 = 1
        // second, and 1500 ms gives 2.
        addTimingSeconds((int) ((diff + 500) / 1000L));
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    /** Records a duration in seconds and ends the timer; returns this for chaining. */
    public AdjustEvent addTimingSeconds(double seconds) {
        this.value = seconds;
        // The value is a double, so String.valueOf writes 2.0 for two seconds, and a repeated call
        // overwrites the earlier "seconds" entry.
        params.put("seconds", String.valueOf(seconds));
        // Clearing the flag here rather than in stopTimer also ends the timer when a duration is
        // set directly.
        timerActive = false;
        return this;
    }

    @Override
    public String toString() {
        // Prints the name, then the map, e.g. launch_time {seconds=3.0}.
        return eventName + " " + params;
    }

    // ------------------------------------------------------------ helpers

    private static String unknown(String value) {
        // Keeps a key present when a tracking name is null or empty, because add would drop it.
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }

    private static String videoType(VideoData video) {
        // The parameter has only two values: published videos are public and all others private.
        return video.isPublished() ? "public" : "private";
    }

    private static AdjustEvent screen(String name) {
        return new AdjustEvent("screen").add("screen", name);
    }

    private static AdjustEvent nav(String target) {
        return new AdjustEvent("navigation").add("target", target);
    }

    private static AdjustEvent alert(String alert, String action) {
        return new AdjustEvent("alert").add("alert", alert).add("action", action);
    }

    /**
     * The video must not be null; video_id is left out when empty, while bundle and story always
     * appear, falling back to unknown.
     */
    private static AdjustEvent videoEvent(String name, VideoData video) {
        return new AdjustEvent(name)
                .add("video_id", video.getId())
                .add("video_type", videoType(video))
                .add("bundle", unknown(video.getBundleNameForTracking()))
                .add("story", unknown(video.getStoryNameForTracking()));
    }

    private static AdjustEvent storyEvent(String name, CharBundle bundle, CharStory story) {
        // Unlike videoEvent, this accepts a null bundle or story and writes unknown for it.
        return new AdjustEvent(name)
                .add("bundle", bundle == null ? "unknown" : unknown(bundle.getNameForTracking()))
                .add("story", story == null ? "unknown" : unknown(story.getNameForTracking()));
    }

    private static AdjustEvent purchaseEvent(String name, CharBundle bundle) {
        // The bundle must not be null; product_id is left out when empty.
        return new AdjustEvent(name)
                .add("bundle", unknown(bundle.getNameForTracking()))
                .add("product_id", bundle.productId);
    }

    // ------------------------------------------------------------ factories

    public static AdjustEvent LAUNCH(NetworkConfig config) {
        // Config fields that are null or empty are left out of the launch event.
        return new AdjustEvent("launch")
                .add("app_name", config.appName)
                .add("app_version", config.appVersion)
                .add("locale", config.locale)
                .add("mcc", config.mobileCountryCode);
    }

    /**
     * A null current referral leaves out the referrer key instead of failing; bundle and story ids
     * are left out when empty.
     */
    public static AdjustEvent REFERRER_LAUNCH(com.galsalio.sdk.controller.ReferralTracker referral) {
        return new AdjustEvent("referrer_launch")
                .add("referrer", referral.getCurrentReferral() == null ? null : referral.getCurrentReferral().getTrackingName())
                .add("bundle", referral.getBundleIdString())
                .add("story", referral.getStoryIdString());
    }

    /**
     * Same parameters as the overload above, for the ReferralTracker type of this package.
     */
    public static AdjustEvent REFERRER_LAUNCH(ReferralTracker referral) {
        return new AdjustEvent("referrer_launch")
                .add("referrer", referral.getCurrentReferral() == null ? null : referral.getCurrentReferral().getTrackingName())
                .add("bundle", referral.getBundleIdString())
                .add("story", referral.getStoryIdString());
    }

    public static AdjustEvent AGE_GATE(int age) {
        // String.valueOf never gives an empty string for an int, so age is always present.
        return new AdjustEvent("age_gate").add("age", String.valueOf(age));
    }

    public static AdjustEvent ALERT_ERROR(String errorCode) {
        // Concatenation turns a null code into error_null, so the alert key is always present,
        // with action open.
        return new AdjustEvent("alert").add("alert", "error_" + errorCode).add("action", "open");
    }

    public static AdjustEvent SCREEN_VIDEOLIST_PRIVATE() {
        return screen("videolist_private");
    }

    public static AdjustEvent SCREEN_VIDEOLIST_PUBLIC(String category) {
        // The category key is left out when null or empty.
        return screen("videolist_public").add("category", category);
    }

    public static AdjustEvent NAV_APP_INVITE(ShareApp app) {
        // app must not be null; its tracking name is the only parameter besides target.
        return nav("app_invite").add("app", app.getTrackingName());
    }

    public static AdjustEvent SIGN_UP(String method, String source) {
        return new AdjustEvent("sign_up").add("method", method).add("source", source);
    }

    public static AdjustEvent LOGIN(String method, String source) {
        return new AdjustEvent("login").add("method", method).add("source", source);
    }

    public static AdjustEvent FOLLOW(String source) {
        return new AdjustEvent("follow").add("source", source);
    }

    public static AdjustEvent UNFOLLOW(String source) {
        return new AdjustEvent("unfollow").add("source", source);
    }

    public static AdjustEvent SEARCH(String tags) {
        return new AdjustEvent("search").add("tags", tags);
    }

    public static AdjustEvent SEARCH_USER(String source) {
        return new AdjustEvent("search_user").add("source", source);
    }

    public static AdjustEvent FIND_FRIENDS_ACION(String action) {
        return new AdjustEvent("find_friends").add("action", action);
    }

    public static AdjustEvent FIND_FRIENDS_MYFEED_ACION(String action) {
        return new AdjustEvent("find_friends_myfeed").add("action", action);
    }

    public static AdjustEvent INVITE_SHARE_URL(String app) {
        return new AdjustEvent("invite_share_url").add("app", app);
    }

    public static AdjustEvent FILTER_SELECTED(String filterId) {
        return new AdjustEvent("filter_selected").add("filter", filterId);
    }

    public static AdjustEvent STORY_SELECTED(String filterId, CharBundle bundle, CharStory story) {
        // Parameter order is bundle, story, then filter; a null filterId leaves out the filter
        // key.
        return storyEvent("story_selected", bundle, story).add("filter", filterId);
    }

    public static AdjustEvent STORY_POPUP_DETAILS(CharBundle bundle, CharStory story) {
        return storyEvent("story_popup_details", bundle, story);
    }

    public static AdjustEvent STORY_POPUP_RECORD(CharBundle bundle, CharStory story, String filterId) {
        return storyEvent("story_popup_record", bundle, story).add("filter", filterId);
    }

    public static AdjustEvent STORY_POPUP_RELATED(CharBundle bundle, CharStory story, CharBundle relatedBundle, CharStory relatedStory) {
        // The related bundle and story use the same null and empty fallback to unknown as the main
        // pair.
        return storyEvent("story_popup_related", bundle, story)
                .add("related_bundle", relatedBundle == null ? "unknown" : unknown(relatedBundle.getNameForTracking()))
                .add("related_story", relatedStory == null ? "unknown" : unknown(relatedStory.getNameForTracking()));
    }

    public static AdjustEvent STORY_POPUP_RELATED_ID(int storyId, int relatedStoryId, String relatedStoryIds) {
        // The ids are ints, so both id keys are always present; the list string is left out when
        // empty.
        return new AdjustEvent("story_popup_related_id")
                .add("story_id", String.valueOf(storyId))
                .add("related_story_id", String.valueOf(relatedStoryId))
                .add("related_story_ids", relatedStoryIds);
    }

    public static AdjustEvent RECORD(int seconds) {
        // Goes through addTimingSeconds, so RECORD(5) carries seconds=5.0 and value 5.0 and never
        // has an active timer.
        return new AdjustEvent("record").addTimingSeconds(seconds);
    }

    public static AdjustEvent CREATION_PREVIEW(VideoData video) {
        return videoEvent("creation_preview", video);
    }

    public static AdjustEvent CREATION_SAVE(VideoData video) {
        return videoEvent("creation_save", video);
    }

    public static AdjustEvent PUBLISH(VideoData video, String categoryId) {
        // The video parameters come first and the category last; a null categoryId leaves it out.
        return videoEvent("publish", video).add("category", categoryId);
    }

    public static AdjustEvent VIEW(VideoData video, String category) {
        return videoEvent("view", video).add("category", category);
    }

    public static AdjustEvent LIKE(VideoData video, String category) {
        return videoEvent("like", video).add("category", category);
    }

    public static AdjustEvent CLONE(VideoData video, String category) {
        return videoEvent("clone", video).add("category", category);
    }

    public static AdjustEvent DOWNLOAD(VideoData video) {
        return videoEvent("download", video);
    }

    public static AdjustEvent SHARE_FILE(VideoData video, String category, String app) {
        // format tells file shares from link shares under the one share event name; category and
        // app are left out when null or empty.
        return videoEvent("share", video).add("format", "file").add("category", category).add("app", app);
    }

    public static AdjustEvent SHARE_FILE(VideoData video, String app) {
        // Passes a null category, so the event has no category key.
        return SHARE_FILE(video, null, app);
    }

    public static AdjustEvent SHARE_LINK(VideoData video, String category, String app) {
        return videoEvent("share", video).add("format", "link").add("category", category).add("app", app);
    }

    public static AdjustEvent SHARE_LINK(VideoData video, String app) {
        return SHARE_LINK(video, null, app);
    }

    public static AdjustEvent PURCHASE_INITIATED(CharBundle bundle) {
        // The three purchase events share the same bundle and product_id parameters and differ
        // only in name.
        return purchaseEvent("purchase_initiated", bundle);
    }

    public static AdjustEvent PURCHASE_COMPLETE(CharBundle bundle) {
        return purchaseEvent("purchase_complete", bundle);
    }

    public static AdjustEvent PURCHASE_CANCEL(CharBundle bundle) {
        return purchaseEvent("purchase_cancel", bundle);
    }

    public static AdjustEvent CLICKOUT(CharBundle bundle, String url) {
        // Adds the url after the purchase parameters; it is left out when null or empty.
        return purchaseEvent("clickout", bundle).add("url", url);
    }
}
