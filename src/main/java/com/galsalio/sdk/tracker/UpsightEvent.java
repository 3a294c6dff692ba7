/*
 * Describes analytics events as a path of up to four levels (folder1, folder2, folder3, eventName)
 * plus an integer value, which toString joins for logging. Fixed events are static constants, and
 * the factory methods build a fresh instance whose path parts come from a VideoData, a CharBundle
 * or a plain string. Timing events work on one instance: startTimer records a start time, and
 * stopTimer rounds the elapsed time to whole seconds and passes it to addTimingSeconds, which
 * rewrites folder3 and eventName. The constants are single shared mutable objects, so timing or
 * changing one is seen by every caller that uses it.
 */
package com.galsalio.sdk.tracker;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;

/**
 * This class defines all Event names and the corresponding calls for the UpsightTracker system.
 */
public class UpsightEvent {

    /**
     * The three folders and eventName make up the event path from broad to narrow; any of them may
     * be null, and toString then prints "null" for that part.
     */
    public String folder1;
    public String folder2;
    public String folder3;
    public String eventName;

    // start_creation
    public static UpsightEvent START_CREATION_SLIDE_MENU = new UpsightEvent("start_creation", "slide_menu", null, "new");
    public static UpsightEvent START_CREATION_CLONE = new UpsightEvent("start_creation", "clone", null, "new");
    public static UpsightEvent START_CREATION_VIDEOLIST_FAB = new UpsightEvent("start_creation", "fab_create", null, "new");

    // app_speed (timing type)
    // if timing is used, folder3 is set to "seconds" and eventName is replaced with the timing in seconds
    public static UpsightEvent LAUNCH_TIME = new UpsightEvent("app_speed", "launch", "seconds", null);
    /**
     * These timing constants start with a null eventName, so their path is incomplete until
     * stopTimer or addTimingSeconds fills in the seconds.
     */
    public static UpsightEvent CREATE_TIME = new UpsightEvent("app_speed", "creation_preview", "seconds", null);
    public static UpsightEvent SAVE_TIME = new UpsightEvent("app_speed", "save", "seconds", null);

    /**
     * Set by startTimer and read by stopTimer; there is one start time per instance, so a shared
     * constant can hold only one running measurement at a time.
     */
    private long startTime;
    private boolean timerActive = false;

    // screen (screen name)
    public static UpsightEvent SCREEN_VIDEOLIST_PRIVATE = screenEvent("videolist_private");
    public static UpsightEvent SCREEN_VIDEOLIST_PUBLIC = screenEvent("videolist_public");
    /**
     * The share dialog events share folder2 and differ in folder3: null with "open" for showing
     * the dialog, and "select" with the chosen option.
     */
    public static UpsightEvent SCREEN_VIDEO_SHARE_DIALOG = new UpsightEvent("screen", "videolist_share_fork", null, "open");
    public static UpsightEvent SCREEN_VIDEO_SHARE_FILE = new UpsightEvent("screen", "videolist_share_fork", "select", "file");
    public static UpsightEvent SCREEN_VIDEO_SHARE_LINK = new UpsightEvent("screen", "videolist_share_fork", "select", "link");

    // navigation (nav method)
    public static UpsightEvent NAV_OPEN = new UpsightEvent("navigation", "slide_menu", null, "open");
    /**
     * navEvent files these under navigation/slide_menu/select, so they differ from NAV_OPEN, whose
     * folder3 is null and eventName is "open".
     */
    public static UpsightEvent NAV_VIDEOLIST = navEvent("videolist");
    public static UpsightEvent NAV_CAROUSEL = navEvent("carousel");
    public static UpsightEvent NAV_SHOP = navEvent("shop");
    public static UpsightEvent NAV_TUTORIAL = navEvent("tutorial");
    public static UpsightEvent NAV_SETTINGS = navEvent("settings");
    public static UpsightEvent NAV_SUPPORT = navEvent("support");
    public static UpsightEvent NAV_RATE = navEvent("rate_app");
    public static UpsightEvent NAV_FACEBOOK = navEvent("facebook");
    public static UpsightEvent NAV_TWITTER = navEvent("twitter");
    public static UpsightEvent NAV_GOOGLEPLUS = navEvent("google+");

    // alert (ok, cancel)
    public static UpsightEvent ALERT_DISCARD_OPEN = new UpsightEvent("alert", "alert_discard", null, "open");
    /**
     * Each alert has an open event with a null folder3, and select events that carry the button
     * that was chosen.
     */
    public static UpsightEvent ALERT_DISCARD_OK = new UpsightEvent("alert", "alert_discard", "select", "ok");
    public static UpsightEvent ALERT_DISCARD_CANCEL = new UpsightEvent("alert", "alert_discard", "select", "cancel");
    public static UpsightEvent ALERT_DELETE_OPEN = new UpsightEvent("alert", "alert_delete", null, "open");
    public static UpsightEvent ALERT_DELETE_OK = new UpsightEvent("alert", "alert_delete", "select", "ok");
    public static UpsightEvent ALERT_DELETE_CANCEL = new UpsightEvent("alert", "alert_delete", "select", "cancel");

    /**
     * Calling this again before stopTimer restarts the measurement from the new wall-clock time.
     */
    public void startTimer(){
        timerActive = true;
        startTime = System.currentTimeMillis();
    }

    /**
     * Integer division truncates, so adding 500 ms first rounds half up. For example, 1499 ms
     * gives (1499+500)/1000 = 1 second, and 1500 ms gives 2 seconds. timerActive is not checked
     * here.
     */
    public void stopTimer(){
        final long stopTime = System.currentTimeMillis();
        final long diff = stopTime - startTime;
        final int round = 500; // round to the nearest whole second
        final int sec = (int) ((diff + round) / 1000L);

        addTimingSeconds(sec);
    }

    /**
     * True from startTimer until addTimingSeconds runs, which stopTimer always calls.
     */
    public boolean isTimerActive(){
        return timerActive;
    }

    public String timerId;
    private int type;
    /**
     * Holds the timing in seconds; it stays 0 for events that never go through addTimingSeconds
     * and is printed in brackets by toString.
     */
    public int value;

    /**
     * Protected, so outside the class and its subclasses, instances come only from the constants
     * and the static factories.
     */
    protected UpsightEvent(String folder1, String folder2, String folder3, String eventName) {
        this.folder1 = folder1;
        this.folder2 = folder2;
        this.folder3 = folder3;
        this.eventName = eventName;
    }


    /**
     * Replaces whatever folder3 and eventName were before, so the timing always ends up as the
     * last two path levels. For example, a value of 3 gives eventName "3" and value 3. Returns
     * this so that callers such as RECORD can chain it.
     */
    public UpsightEvent addTimingSeconds(int value){
        this.folder3 = "seconds";
        this.eventName = Integer.toString(value);
        this.value = value;
        timerActive = false;
        return this;
    }


    /**
     * A video counts as "public" only when it is published; anything else is reported as
     * "private".
     */
    private static String videoType(final VideoData video) {
        if( video.isPublished() ) {
            return "public";
        } else {
            return "private";
        }
    }

    /**
     * The checks run in order: a background created on the device wins before the default-stage
     * test, and anything that passes neither is reported as premade. The content model is read
     * from the GalsalioContext singleton on each call.
     */
    private static String backgroundType(final VideoData video) {
        if( video.isCreatedOnDevice() ) {
            return "background_photo";
        } else if (isDefaultBackground(GalsalioContext.getInstance().getContentModel(), video) ) {
            return "background_default";
        } else {
            return "background_premade";
        }
    }

    /**
     * The result is true only when a content model exists, the video is unpublished, its bundle
     * and story are both found, the story has a default stage, and the video's stage id equals
     * that stage's id by ==. Every other case yields false.
     */
    private static boolean isDefaultBackground(final ContentJSONModel model, final VideoData video) {
        final boolean default_bg;

        // Published videos skip the lookup entirely, so backgroundType reports them as premade
        // unless they were created on the device.
        if( null!=model && !video.isPublished() ) {
            final CharBundle b = model.getBundleById(video.getBundleId());
            if( null!=b ) {
                final CharStory s = b.getStoryById(video.getStoryId());
                if( null!=s ) {
                    final BGStage st = s.getDefaultStage();
                    if( null!=st && video.getStageId()==st.getStageId() ) {
                        default_bg = true;
                    } else {
                        default_bg = false;
                    }
                } else {
                    default_bg = false;
                }
            } else {
                default_bg = false;
            }
        } else {
            default_bg = false;
        }
        return default_bg;
    }


    /**
     * For example, SCREEN_VIDEOLIST_PRIVATE prints as "screen/videolist_private/null/open (0)".
     */
    @Override
    public String toString() {
        return String.format("%s/%s/%s/%s (%d)",
                             this.folder1,
                             this.folder2,
                             this.folder3,
                             this.eventName,
                             this.value );
    }


    /**
     * Builds the path purchase/<bundle tracking name or "unknown">/null/<type>; bundle must be
     * non-null because its method is called directly.
     */
    protected static UpsightEvent purchaseEvent(final String type, final CharBundle bundle) {
        final UpsightEvent event = new UpsightEvent("purchase",
                                                    checkUnkown(bundle.getNameForTracking()),
                                                    null,
                                                    type);
        return event;
    }

    /**
     * The caller's type becomes folder1, then the bundle and story tracking names (each defaulting
     * to "unknown"), and the background classification becomes eventName; video must be non-null.
     */
    protected static UpsightEvent videoEvent(final String type, final VideoData video) {
        final UpsightEvent event = new UpsightEvent(type,
                                                    checkUnkown(video.getBundleNameForTracking()),
                                                    checkUnkown(video.getStoryNameForTracking()),
                                                    backgroundType(video));
        return event;
    }

    /**
     * Both null and empty names collapse to the same "unknown" label.
     */
    private static String checkUnkown(final String value) {
        return ( null==value || value.isEmpty() ) ? "unknown" : value;
    }

    /**
     * Unlike the SCREEN_ constants, each call returns a new instance, so timing or changing it
     * affects only that caller.
     */
    public static UpsightEvent screenEvent(final String screenName) {
        final UpsightEvent event = new UpsightEvent("screen",
                                                    screenName,
                                                    null,
                                                    "open");
        return event;
    }

    protected static UpsightEvent navEvent(final String method) {
        final UpsightEvent event = new UpsightEvent("navigation",
                                                    "slide_menu",
                                                    "select",
                                                    method);
        return event;
    }


    /**
     * Reports a named switch state, for example SWITCH("x", true) gives switch/x/null/on.
     */
    public static UpsightEvent SWITCH(final String name, final boolean onOff) {
        final UpsightEvent event = new UpsightEvent("switch",
                                                    name,
                                                    null,
                                                    (onOff ? "on" : "off"));
        return event;
    }


    // share (format type)
    public static UpsightEvent SHARE_LINK(final VideoData video,
                                          final String formatType) {
        // The path is share/<public or private>/<formatType>/link; SHARE_FILE differs only in its
        // final "file" level.
        final UpsightEvent event = new UpsightEvent("share",
                                                    videoType(video),
                                                    formatType,
                                                    "link");
        return event;
    }

    public static UpsightEvent SHARE_FILE(final VideoData video,
                                          final String formatType) {
        final UpsightEvent event = new UpsightEvent("share",
                                                    videoType(video),
                                                    formatType,
                                                    "file");
        return event;
    }

    // view (view type)
    public static UpsightEvent VIEW(final VideoData video) {
        // A view event records only whether the video is published, with no bundle or story
        // details.
        final UpsightEvent event = new UpsightEvent("view",
                                                    videoType(video),
                                                    null,
                                                    "view_started");
        return event;
    }

    public static UpsightEvent CREATION_PREVIEW(final VideoData video) {
        // Produces creation_preview/<bundle>/<story>/<background type>; CREATION_SAVE differs only
        // in folder1.
        return videoEvent("creation_preview", video);
    }

    public static UpsightEvent CREATION_SAVE(final VideoData video) {
        return videoEvent("creation_save", video);
    }

    // purchase
    public static UpsightEvent PURCHASE_COMPLETE(final CharBundle bundle) {
        // The four purchase factories differ only in the final path level passed to purchaseEvent.
        return purchaseEvent("purchase_complete", bundle);
    }

    public static UpsightEvent PURCHASE_CANCEL(final CharBundle bundle) {
        return purchaseEvent("purchase_cancel", bundle);
    }

    public static UpsightEvent PURCHASE_AUTO(final CharBundle bundle) {
        return purchaseEvent("purchase_auto", bundle);
    }

    public static UpsightEvent PURCHASE_RESTORE(final CharBundle bundle) {
        return purchaseEvent("purchase_restore", bundle);
    }

    public static UpsightEvent LIKE(final VideoData video) {
        // backgroundType is still computed inside videoEvent, but its result is replaced here, so
        // a like event's path ends in "like".
        final UpsightEvent event = videoEvent("like", video);
        event.eventName = "like"; // override
        return event;
    }

    public static UpsightEvent RECORD(int length) {
        final UpsightEvent event = new UpsightEvent("record",
                                                    "finished",
                                                    "seconds",
                                                    null);
        // addTimingSeconds sets folder3 to "seconds" again and fills eventName, so length 12 gives
        // record/finished/seconds/12 (12).
        return event.addTimingSeconds(length);
    }

    public static UpsightEvent DOWNLOAD(final VideoData video) {
        return videoEvent("download", video);
    }

    public static UpsightEvent CLONE(final VideoData video) {
        // Like VIEW, this records only the published state of the source video.
        final UpsightEvent event = new UpsightEvent("clone",
                                                    videoType(video),
                                                    null,
                                                    "clone");
        return event;
    }

    //alert error
    public static UpsightEvent ALERT_ERROR(final String msg) {
        // msg is appended to the "error_" prefix; a null msg gives "error_null" through Java
        // string concatenation.
        final UpsightEvent event = new UpsightEvent("alert",
                                                    "error_"+msg,
                                                    null,
                                                    "open");
        return event;
    }

}
