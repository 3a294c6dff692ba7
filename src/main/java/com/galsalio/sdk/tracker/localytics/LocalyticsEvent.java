package com.galsalio.sdk.tracker.localytics;

import android.text.TextUtils;

import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.utils.HashTagUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An event type plus a flat map of lowercase string parameters, built by the static factories and
 * chained add calls. The map is public and stays mutable after the factory returns.
 */
public class LocalyticsEvent {
	
	static final String TAG = DefaultLogger.makeLogTag(LocalyticsEvent.class);
	
	
	public final static String GALSALIO = "galsalio";
	public final static String PROFILE = "profile";
	public final static String ANIMOJI = "animoji";
	public final static String TEXT = "text";

	public enum EventType {
		APP_LAUNCH,
		APP_LAUNCH_FINISH, 
		APP_CLOSE,
		CREATE,
		SHARE, PUBLISH, LIKE, VIEW, SIGNUP, LOGIN,
		INVITE, FOLLOW,
		CHAT_MESSAGE,
		KEYBOARD_LAUNCH, KEYBOARD_SHARE,
		CHAT_CREATED,
		
		// Purchase Events
		PURCHASE,

		// Unlock story
		AD_INITIATED,
		UNLOCK_POPUP,
		CLICKOUT_STORYTILE, 
		UNLOCK_COMPLETED,
	};
	
	public enum LAUNCH_SOURCE { 
		DEFAULT,
		NOTIFICATION,
		URL
		}
	
	public enum PURCHASE_SOURCE {PACKAGE_DETAILS, STORY_POPUP};
	

    private EventType type;
	public Map<String,String> eventParams;
	
	/**
	 * Protected, so events normally come from the factories below. The parameter map starts empty.
	 */
	protected LocalyticsEvent(EventType type){
		this.type = type;
		this.eventParams = new HashMap<String, String>();
	}

    public EventType getEventType() {
        return this.type;
    }
	
	/**
	 * Adds a lower-cased parameter; empty values are skipped.
	 */
	public  LocalyticsEvent add(String key, String value){
		// A null value counts as empty and is skipped, so the key is left out rather than stored
		// empty. A null key throws. A repeated key replaces the earlier value. Lowercasing uses
		// Locale.US, so the names do not change with the device's language.
		if(!TextUtils.isEmpty(value)){
			eventParams.put(key.toLowerCase(Locale.US),value.toLowerCase(Locale.US));
		}
		return this;
	}

	/**
	 * Null or empty becomes "unknown", so bundle and story parameters are never dropped by add.
	 */
	private static String checkUnkown(String trackingName){
		return trackingName == null || trackingName.isEmpty() ? "unknown" : trackingName;
	}

	/**
	 * Only USER backgrounds report PHOTO; every other asset type reports PREMADE. Both reach the
	 * map lowercased.
	 */
	private static String backgroundType(VideoData video){
		return video.getBackgroundType() == AssetType.USER ? "PHOTO" : "PREMADE";
	}

	/**
	 * Generate a video creation event
	 * @param video
	 * @param isTitleSet
	 * @param fastCreation
	 * @return
	 */
	public static LocalyticsEvent CREATE(VideoData video,
			boolean isTitleSet, boolean fastCreation) {
        DefaultLogger.d(TAG, "Create Video , fast flow = "+fastCreation);
		// Only a featured flag of exactly 1 gives "yes". duration_recording is floored, e.g. 4.7
		// gives "4". effect_intensity is fxLevel times ten, floored, e.g. 0.75 gives "7".
		// fast_creation is "true" or "false", not yes or no.
		return new LocalyticsEvent(EventType.CREATE).addCreationData(video)
				.add("filter", video.getFilter())
				.add("story_featured", video.getStoryFeatured() == 1 ? "yes" : "no")
				.add("story_position", video.getStoryPosition() + "")
				.add("duration_recording", (int)Math.floor(video.getAudioDuration()) +"")
				.add("background", backgroundType(video))
				.add("has_title", isTitleSet ? "yes" : "no")
				.add("creation_source", video.getCreatorSource())
				.add("effect", "pitch")
				.add("fast_creation", String.valueOf(fastCreation))
				.add("effect_intensity",
						(int)Math.floor(video.getFxLevel()*10)+"");
	}
	
	/**
	 * story is built as bundle_story, e.g. bundle "Pets" with no story name gives "pets_unknown"
	 * after lowercasing.
	 */
	public LocalyticsEvent addCreationData(VideoData video){
		String bundleID = checkUnkown(video.getBundleNameForTracking());
		return this
				.add("bundle", bundleID)
				.add("story", bundleID + "_" + checkUnkown(video.getStoryNameForTracking()));
	}

    /**
     * Uses the same bundle and story keys as addCreationData, plus video_category, which is left
     * out when empty.
     */
    public LocalyticsEvent addVideoDataWithCategory(VideoData video, String videoCategory){
        String bundleID = checkUnkown(video.getBundleNameForTracking());
        return this
                .add("bundle", bundleID)
                .add("story", bundleID + "_" + checkUnkown(video.getStoryNameForTracking()))
                .add("video_category", videoCategory);
    }
	

	/**
	 * Generate a share event of the video
	 * @param video
	 * @param videoCategory
	 * @param sharingMethod
	 * @return
	 */
	public static LocalyticsEvent SHARE(VideoData video, String videoCategory,
			String sharingMethod) {
		// likes and tags are numbers turned into strings, so they are always present, even at
		// zero.
		return new LocalyticsEvent(EventType.SHARE).addVideoDataWithCategory(video, videoCategory)
				.add("background", backgroundType(video))
				.add("has_title", TextUtils.isEmpty(video.getTitle()) ? "no" : "yes")
				.add("likes", video.getNumLikes() + "")
				.add("share_method", sharingMethod)
				.add("tags", HashTagUtil.getNumHashTags(video.getTags()) +"")
				.add("background", backgroundType(video));
	}

	/**
	 * Generate a publish event of the video
	 * @param video
	 * @param videoCategory
	 * @return
	 */
	public static LocalyticsEvent PUBLISH(VideoData video, String videoCategory)
	{
		// Duration and intensity are floored the same way as in CREATE. Here has_title comes from
		// the video's title, not from a caller flag.
		return new LocalyticsEvent(EventType.PUBLISH).addCreationData(video).
				add("filter", video.getFilter())
				.add("creation_source", video.getCreatorSource())
				.add("duration_recording", (int)Math.floor(video.getAudioDuration())+"")
				.add("effect", "pitch")
				.add("effect_intensity",
						(int)Math.floor(video.getFxLevel()*10) +"")
				.add("background", backgroundType(video))
				.add("has_title", TextUtils.isEmpty(video.getTitle()) ? "no" : "yes")
				.add("creation_source", video.getCreatorSource())
				.add("tags", HashTagUtil.getNumHashTags(video.getTags()) +"")
				.add("publish_category",  videoCategory);
	}

	/**
	 * Generate a like event of the video
	 * @param video
	 * @param videoCategory
	 * @return
	 */
	public static LocalyticsEvent LIKE(VideoData video, String videoCategory)
	{
		// LIKE and VIEW send the same keys; only the event type differs.
		return new LocalyticsEvent(EventType.LIKE).addCreationData(video)
				.add("background", backgroundType(video))
				.add("has_title", TextUtils.isEmpty(video.getTitle()) ? "no" : "yes")
				.add("video_category", videoCategory)
				.add("likes", video.getNumLikes() + "")
				.add("tags", HashTagUtil.getNumHashTags(video.getTags()) + "");

	}


	/**
	 * Generate a view event of the video
	 * @param video
	 * @param videoCategory
	 * @return
	 */
	public static LocalyticsEvent VIEW(VideoData video, String videoCategory)
	{
		return new LocalyticsEvent(EventType.VIEW).addCreationData(video)
				.add("background", backgroundType(video))
				.add("has_title", TextUtils.isEmpty(video.getTitle()) ? "no" : "yes")
				.add("video_category", videoCategory)
				.add("likes", video.getNumLikes() + "")
				.add("tags", HashTagUtil.getNumHashTags(video.getTags()) + "");

	}

	/**
	 * Generate a signup event
	 * @param signUpOption
	 * @param signupSource
	 * @return
	 */
	public static LocalyticsEvent SIGN_UP(String signUpOption, String signupSource) {
		return new LocalyticsEvent(EventType.SIGNUP)
				.add("signup_method", signUpOption)
				.add("signup_source", signupSource);
	}


	/**
	 * Generate a login event
	 * @param loginOption
	 * @param loginSource
	 * @return
	 */
	public static LocalyticsEvent LOGIN(String loginOption, String loginSource) {
		// loginSource is lowercased before add, so it must not be null. login_method may be null
		// or empty and is then skipped.
		return new LocalyticsEvent(EventType.LOGIN)
				.add("login_method", loginOption)
				.add("login_source", loginSource.toLowerCase(Locale.US));
	}


	/**
	 * Generate an invite event of the given {@link GalsalioConstants.InviteType}
	 * @param inviteType
	 * @param sharingApp
	 * @return
	 */
	public static LocalyticsEvent INVITE(GalsalioConstants.InviteType inviteType, String sharingApp) {
		// inviteType must not be null; its enum name is sent lowercased.
		return new LocalyticsEvent(EventType.INVITE)
				.add("invite_type", 
						inviteType.name().toLowerCase(Locale.US))
				.add("url_method", sharingApp);
	}


	public static LocalyticsEvent FOLLOW(String followType) {
		return new LocalyticsEvent(EventType.FOLLOW)
				.add("follow_source", followType);
	}


	/**
	 * Tracks an event when a user sent a message.
	 * @param message_type
	 */
	public static LocalyticsEvent CHAT_MESSAGE(String message_type) {
		return new LocalyticsEvent(EventType.CHAT_MESSAGE)
				.add("message_type", message_type);
	}
	
	/**
	 * Tracks an event when the keyboard is launched.
	 */
	public static LocalyticsEvent KEYBOARD_LAUNCH() {
		return new LocalyticsEvent(EventType.KEYBOARD_LAUNCH);
	}
	
	/**
	 * Tracks an event when something is shared from the keyboard.
	 * @param type
	 */
	public static LocalyticsEvent KEYBOARD_SHARE(String type) {
		return new LocalyticsEvent(EventType.KEYBOARD_SHARE).add("type",type);
	}
	


	public static LocalyticsEvent APP_LAUNCH(String appSource) {
		return new LocalyticsEvent(EventType.APP_LAUNCH)
		.add("launch_source", appSource);
	}


	public static LocalyticsEvent APP_LAUNCH_FINISH() {
		return new LocalyticsEvent(EventType.APP_LAUNCH_FINISH);
	}
	
	public static LocalyticsEvent APP_CLOSE() {
		return new LocalyticsEvent(EventType.APP_CLOSE);
	}


	public static LocalyticsEvent CHAT_CREATED(String initSource) {
		return new LocalyticsEvent(EventType.CHAT_CREATED)
		.add("initiation_source", initSource);
	}
	
	
	/**
	 * Generate a purchase event of a package   
	 * @param bundle
	 * @param purchaseSource
	 * @return  
	 */
	public static LocalyticsEvent PURCHASE(CharBundle bundle, String purchaseSource) {
		// bundle must not be null. A missing tracking name is sent as "unknown".
		String bundleID = checkUnkown(bundle.getNameForTracking());
		return new LocalyticsEvent(EventType.PURCHASE)
							 .add("source", purchaseSource)
							 .add("bundle", bundleID);
	}
	


	/**
	 * Ad initiation
	 * @param network
	 * @param zone
	 * @return
	 */
	public static LocalyticsEvent AD_INITIATED(String network, String zone) {
		return new LocalyticsEvent(EventType.AD_INITIATED)
		.add("network", network)
		.add("zone_id", zone);
	}
	
	
	public static LocalyticsEvent UNLOCK_POPUP(CharBundle bundle, CharStory charStory) {
		String bundleID = checkUnkown(bundle.getNameForTracking());
		// The story key uses the same bundle_story format as addCreationData. task is left out
		// when taskName is empty.
		return new LocalyticsEvent(EventType.UNLOCK_POPUP)
		  .add("story", bundleID + "_" + checkUnkown(charStory.getNameForTracking()))
		  .add("task", charStory.taskName);
	}
	
	public static LocalyticsEvent CLICKOUT_STORYTILE(String url) {
		return new LocalyticsEvent(EventType.CLICKOUT_STORYTILE)
		.add("url", url);
	}
	
	
	/**
	 * bundle and charStory must not be null. network and value are sent lowercased and skipped
	 * when empty.
	 */
	public static LocalyticsEvent UNLOCK_COMPLETED(CharBundle bundle, CharStory charStory,  String network, String value) {
		String bundleID = checkUnkown(bundle.getNameForTracking());
		return new LocalyticsEvent(EventType.UNLOCK_COMPLETED)
		.add("story", bundleID + "_" + checkUnkown(charStory.getNameForTracking()))
		.add("network", network)
		.add("value", value);
	}




}
