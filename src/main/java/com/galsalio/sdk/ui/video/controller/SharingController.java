/*
 * Builds and launches video shares to other apps, and records each share for tracking and for app
 * ordering. The static methods build the plain link intent and the MP4 file intent, and give both
 * to SharingAppListSorting to list or find target apps. doShare picks one of those intents by the
 * target's canSendFile flag, sends tracking events, reports published videos to the server, and
 * records the share with the sorter. It then routes to a per-app helper or launches the intent.
 * Every helper builds its text from ShareArguments, which formats the title, the webpage link and
 * the app link into string templates.
 */
package com.galsalio.sdk.ui.video.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.AppActionBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.kik.kikapi.KikArticleMessage;
import com.kik.kikapi.KikClient;
import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.share.SharingAppListSorting;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.utils.MaterialAnimations;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingController {

	private static final String TAG = DefaultLogger.makeLogTag(SharingController.class);
	
	/**
	 * Request code passed to startActivityForResult and to the Messenger share, so the hosting
	 * activity can tell share results apart in onActivityResult.
	 */
	public static final int REQUEST_SHARE = 123;
	public static final int REQUEST_PUBLISH = 794;
	public static final int REQUEST_UNPUBLISH = 795;
	
	private Context mContext;
	/**
	 * Set only by the Activity constructor. The Context constructor leaves it null, yet the share,
	 * clipboard and chat paths all call through it.
	 */
	private Activity mActivity;
	/**
	 * Kept per instance so notifyShare feeds share history into the same sorter that this
	 * controller built.
	 */
	private SharingAppListSorting mAppSorter;

	public SharingController(Activity inActivity) {
		mContext = inActivity;
		mActivity = inActivity;
		mAppSorter = new SharingAppListSorting(mContext);
	}

	public SharingController(Context inContext) {
		mContext = inContext;
		mAppSorter = new SharingAppListSorting(mContext);
	}

	/**
	 * Builds both candidate intents so the sorter can match apps that take a link, a file or both.
	 * A new sorter is created on each call, because this method is static and has no instance
	 * state.
	 */
	public static List<SharingAppInfo> getAppInfoList(Context context, VideoData currentVideo) {
		SharingAppListSorting mAppSorter = new SharingAppListSorting(context);
		List<SharingAppInfo> appInfoList = mAppSorter.getAppList(shareLinkIntent(context, currentVideo),
				shareFileIntent(context, currentVideo));
		return appInfoList;
	}

	/**
	 * Looks up one ShareApp's info from the same pair of link and file intents that getAppInfoList
	 * uses.
	 */
	public static SharingAppInfo getSharingApp(Context context,
	VideoData currentVideo, ShareApp app) {
		SharingAppListSorting mAppSorter = new SharingAppListSorting(context);
		return mAppSorter.getShareApp(shareLinkIntent(context, currentVideo),
				shareFileIntent(context, currentVideo), app);
	}

	/**
	 * Listed types have a fixed answer whatever canSendFile says. For example, TWITTER returns
	 * false even if it could take a file, and FACEBOOK returns true. Any other type falls back to
	 * the app's own canSendFile flag.
	 */
	public static boolean shareRequiresVideoDownloaded(SharingAppInfo shareInfo) {
		switch (shareInfo.getType()) {
		case SMS:
		case TWITTER:
		case CLIPBOARD:
		case KIK:
		case KAKAO:
			return false;
		case WHATSAPP:
		case YOUTUBE:
		case INSTAGRAM:
		case LINE:
		case VIBER:
		case GMAIL:
		case EMAIL:
		case FACEBOOK:
		case TUMBLR:
		case FACEBOOK_MESSENGER:
			return true;
		default:
			return shareInfo.canSendFile;
		}
	}

	/**
	 * The intent is always built from canSendFile, but only some branches launch it. INSTAGRAM and
	 * TWITTER rewrite its text first, while FACEBOOK, FACEBOOK_MESSENGER, CLIPBOARD, KIK and KAKAO
	 * use their own path and never start it.
	 */
	public void doShare(VideoData currentVideo, SharingAppInfo shareInfo, String addiVideoProps) {
		DefaultLogger.i(TAG, "doShare - type=" + shareInfo.getType() + " - file="
				+ shareInfo.canSendFile + "  link - " + shareInfo.canSendLink);
		Intent intent;
		// Loaded up front because both INSTAGRAM and TWITTER append the same tag string.
		String shareTwitterInstaTags = mContext.getResources().getString(
				R.string.share_instagram_twitter_tags);

		// The file path tracks a SHARE_FILE event and the link path tracks a SHARE_LINK event, and
		// both also send the same share event with addiVideoProps.
		if (shareInfo.canSendFile) {
			DefaultLogger.d(TAG, "doShare - share as file - " + currentVideo.getLocalUriStr());
			intent = shareFileIntent(mContext, currentVideo);
					GalsalioContext
							.tracker()
							.trackAdjust(
									AdjustEvent.SHARE_FILE(currentVideo,
											currentVideo.catStringID,
											shareInfo.getTrackingName()));
					GalsalioContext
							.tracker()
							.trackLocalytics(
									LocalyticsEvent.SHARE(currentVideo, addiVideoProps,
											shareInfo.getTrackingName()));
		} else {
			DefaultLogger.d(TAG, "doShare - share as link");
			intent = shareLinkIntent(mContext, currentVideo);
			GalsalioContext
					.tracker()
					.trackAdjust(
							AdjustEvent.SHARE_LINK(currentVideo,
									currentVideo.catStringID,
									shareInfo.getTrackingName()));
			GalsalioContext
			.tracker()
			.trackLocalytics(
					LocalyticsEvent.SHARE(currentVideo, addiVideoProps,
							shareInfo.getTrackingName()));
		}

		// The server is told of the share only for published videos; unpublished ones are tracked
		// by the local events alone.
		if (currentVideo.isPublished()) {
			/* Track video share in server only if the video
			 * is published 
			 */
			VideoRestAPI restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
			restApi.trackVideoShare(currentVideo.getId());
		}
		// Runs before dispatch, so the sorter counts the share even if the chosen path then fails,
		// such as when the Facebook dialog can't show.
		notifyShare(shareInfo);

		// Pins the intent to the chosen app's component, so the default branch opens that app
		// directly instead of a chooser.
		intent.setComponent(shareInfo.getComponent());

		switch (shareInfo.getType()) {
		case INSTAGRAM:
			shareWithHashtags(currentVideo, intent, shareTwitterInstaTags);
			break;
		case LINE:
			mActivity.startActivityForResult(intent, REQUEST_SHARE);
			break;
		case VIBER:
			mActivity.startActivityForResult(intent, REQUEST_SHARE);
			break;
		case FACEBOOK:
			shareWithFacebook(currentVideo);
			break;
		case FACEBOOK_MESSENGER:
			shareWithFacebookMsn(currentVideo);
			break;
		case TWITTER:
			shareWithHashtags(currentVideo, intent, shareTwitterInstaTags);
			break;
		case CLIPBOARD:
			copyToClipboard(currentVideo);
			break;
		case KIK:
			shareWithKik(currentVideo);
			break;
		case KAKAO:
			shareWithKakao(currentVideo);
			break;
		default:
			DefaultLogger.d(TAG,"Video url is ---- " + currentVideo.getLocalUriStr());
			mActivity.startActivityForResult(intent, REQUEST_SHARE);
			break;
		}
	}

	/**
	 * Same flow as the other doShare, except in the default branch. There the intent is started
	 * from the given Application instead of through startActivityForResult, so no REQUEST_SHARE
	 * result comes back.
	 */
	public void doShare(VideoData currentVideo, SharingAppInfo shareInfo, String addiVideoProps, Application application) {
		DefaultLogger.i(TAG, "doShare - type=" + shareInfo.getType() + " - file="
				+ shareInfo.canSendFile + "  link - " + shareInfo.canSendLink);
		Intent intent;
		String shareTwitterInstaTags = mContext.getResources().getString(
				R.string.share_instagram_twitter_tags);

		if (shareInfo.canSendFile) {
			DefaultLogger.d(TAG, "doShare - share as file - " + currentVideo.getLocalUriStr());
			intent = shareFileIntent(mContext, currentVideo);
			GalsalioContext
							.tracker()
							.trackAdjust(
									AdjustEvent.SHARE_FILE(currentVideo,
											currentVideo.catStringID,
											shareInfo.getTrackingName()));
					GalsalioContext
							.tracker()
							.trackLocalytics(
									LocalyticsEvent.SHARE(currentVideo, addiVideoProps,
											shareInfo.getTrackingName()));
		} else {
			DefaultLogger.d(TAG, "doShare - share as link");
			intent = shareLinkIntent(mContext, currentVideo);
			GalsalioContext
					.tracker()
					.trackAdjust(
							AdjustEvent.SHARE_LINK(currentVideo,
									currentVideo.catStringID,
									shareInfo.getTrackingName()));
			GalsalioContext
			.tracker()
			.trackLocalytics(
					LocalyticsEvent.SHARE(currentVideo, addiVideoProps,
							shareInfo.getTrackingName()));
		}

		if (currentVideo.isPublished()) {
			/* Track video share in server only if the video
			 * is published
			 */
			VideoRestAPI restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
			restApi.trackVideoShare(currentVideo.getId());
		}
		notifyShare(shareInfo);

		intent.setComponent(shareInfo.getComponent());

		switch (shareInfo.getType()) {
			case INSTAGRAM:
				shareWithHashtags(currentVideo, intent, shareTwitterInstaTags);
				break;
			case LINE:
				mActivity.startActivityForResult(intent, REQUEST_SHARE);
				break;
			case VIBER:
				mActivity.startActivityForResult(intent, REQUEST_SHARE);
				break;
			case FACEBOOK:
				shareWithFacebook(currentVideo);
				break;
			case FACEBOOK_MESSENGER:
				shareWithFacebookMsn(currentVideo);
				break;
			case TWITTER:
				shareWithHashtags(currentVideo, intent, shareTwitterInstaTags);
				break;
			case CLIPBOARD:
				copyToClipboard(currentVideo);
				break;
			case KIK:
				shareWithKik(currentVideo);
				break;
			case KAKAO:
				shareWithKakao(currentVideo);
				break;
			default:
				DefaultLogger.d(TAG,"Video url is ---- " + currentVideo.getLocalUriStr());
				// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
				// non-Activity context such as an Application.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				application.startActivity(intent);
				break;
		}
	}

	/**
	 * Shares the local video file with the title through the Facebook SDK dialog. If canShow
	 * rejects the content, for example when no suitable Facebook app is present, an error dialog
	 * appears instead.
	 */
	private void shareWithFacebook(VideoData currentVideo) {
		Uri videoFileUri = Uri.parse(currentVideo.getLocalUriStr());
		ShareVideo sv = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
		ShareVideoContent content = new ShareVideoContent.Builder().setVideo(sv).setContentTitle(currentVideo.getTitle()).build();
		ShareDialog shareDialog = new ShareDialog(mActivity);
		DefaultLogger.d(TAG, "shareWithFacebook - canShow=" + shareDialog.canShow(content));
		if (shareDialog.canShow(content)) {
			shareDialog.show(content);
		} else {
			ErrorMessage.VIDEO_SHARE_FAIL.getDialog(mActivity).show();
		}
	}

	private void shareWithFacebookMsn(VideoData currentVideo) {
		Uri videoFileUri = Uri.parse(currentVideo.getLocalUriStr());
		ShareVideo sv = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
		// Stays empty if the JSON build throws, so the Messenger share still goes ahead without
		// metadata.
		String metaData = "";
		try {
			JSONObject metaDataJson = new JSONObject();
			metaDataJson.put("bundleIdString", String.valueOf(currentVideo.getBundleNameForTracking()));
			metaDataJson.put("storyIdString", String.valueOf(currentVideo.getStoryNameForTracking()));
			metaData = metaDataJson.toString();
			DefaultLogger.d(TAG, "MetaData added - " + metaData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The Messenger params point at the local file with type video/mp4 and carry the bundle
		// and story tracking names as metadata.
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(videoFileUri, "video/mp4").setMetaData(metaData).build();
		MessengerUtils.shareToMessenger(mActivity,
				REQUEST_SHARE,
				shareToMessengerParams);
		// When the referral tracker reports an active Messenger share flow, the share is also
		// finished as a reply to Messenger, and the referral is reset so that later shares don't
		// reuse it.
		if(GalsalioContext.getInstance().getReferralTracker().isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER)){
			MessengerUtils.finishShareToMessenger(mActivity,
					shareToMessengerParams);
			GalsalioContext.getInstance().getReferralTracker().resetReferral();
		}
	}

	private void shareWithKik(VideoData currentVideo) {
		ShareArguments args = new ShareArguments(mContext, currentVideo);
		String storyName = args.shareLink.split(".clipshare.example/")[0].split("//")[1];
		String videoHash = args.shareLink.split(".clipshare.example/")[1];
		// Picks the link prefix from the production flag, so non-production builds point Kik
		// messages at the other host.
		String kikBuildKind = GalsalioContext.getInstance().getConfiguration().inProduction?"kik":"kikhq";
		String videoUrl = "http://"+kikBuildKind+".clipshare.example/#/?url=http://"+storyName+".clipshare.example/meta/"+videoHash;
		KikArticleMessage message = new KikArticleMessage(mContext, args.title, null /* description */, videoUrl, currentVideo.getThumbBackground());
		KikClient.getInstance().sendKikMessage(mContext, message);
	}

	/**
	 * Sends the title, thumbnail and webpage link through KakaoTalk, with an app button that opens
	 * the same link. A KakaoParameterException from any builder step is printed and the message is
	 * not sent.
	 */
	private void shareWithKakao(VideoData currentVideo) {
		ShareArguments args = new ShareArguments(mContext, currentVideo);
		try {
			final String videoTitle = currentVideo.getTitle();
			final String imageSrc = currentVideo.getThumbBackground();
			// Fixed image size passed to addImage along with the thumbnail URL.
			final int width = 140;
			final int height = 85;

			final KakaoLink kakaoLink = KakaoLink.getKakaoLink(mContext);
			final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder =
					kakaoLink.createKakaoTalkLinkMessageBuilder();

			kakaoTalkLinkMessageBuilder.addText(videoTitle);
			kakaoTalkLinkMessageBuilder.addImage(imageSrc, width, height);
			kakaoTalkLinkMessageBuilder.addWebLink(args.shareLink, args.shareLink);
			kakaoTalkLinkMessageBuilder.addAppButton(mContext.getResources()
					.getString(R.string.z2_video_tooltip_reply),
					new AppActionBuilder().setUrl(args.shareLink).build());

			final String linkContents = kakaoTalkLinkMessageBuilder.build();
			DefaultLogger.d(TAG, "Sending kakaoMessage -- " + linkContents);
			kakaoLink.sendMessage(linkContents, mContext);
		} catch (KakaoParameterException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Replaces the template EXTRA_TEXT with the title, a space, the link and the tag string joined
	 * together. No separator goes between the link and the tags.
	 */
	private void shareWithHashtags(VideoData currentVideo, Intent intent, String hashTags) {
		ShareArguments args = new ShareArguments(mContext, currentVideo);
		args.bodyText = currentVideo.getTitle() + " " + args.shareLink + hashTags;
		intent.putExtra(Intent.EXTRA_TEXT, args.bodyText);
		mActivity.startActivityForResult(intent, REQUEST_SHARE);
	}

	/**
	 * Tracks the copy as a CLIPBOARD link share and then copies. Unlike doShare, it never calls
	 * notifyShare or the server tracking.
	 */
	public void copyToCliboardWithTracking(VideoData currentVideo, String addiVideoProps) {
		GalsalioContext
		.tracker()
		.trackAdjust(
				AdjustEvent.SHARE_LINK(currentVideo,
						currentVideo.catStringID,
						ShareApp.CLIPBOARD.getTrackingName()));
		GalsalioContext
			.tracker()
			.trackLocalytics(
				LocalyticsEvent.SHARE(currentVideo, addiVideoProps,
					ShareApp.CLIPBOARD.getTrackingName()));

		copyToClipboard(currentVideo);
	}

	/**
	 * Tracks the share as a GALSALIO link share, then opens the invite-to-chat screen with the
	 * video's webpage URL as the message.
	 */
	public void shareToGalsalioChat(VideoData currentVideo, String addiVideoProps) {
		GalsalioContext
		.tracker()
		.trackAdjust(
				AdjustEvent.SHARE_LINK(currentVideo,
						currentVideo.catStringID,
						ShareApp.GALSALIO.getTrackingName()));
		GalsalioContext
		.tracker()
		.trackLocalytics(
			LocalyticsEvent.SHARE(currentVideo, addiVideoProps,
					ShareApp.GALSALIO.getTrackingName()));
		showInviteToChat(currentVideo);
	}

	private void showInviteToChat(VideoData currentVideo) {
		Intent inviteToChatIntent = GalsalioContext.getInstance().getNavController().getInviteToChatIntent(mActivity);
		inviteToChatIntent.putExtra("chat_message", currentVideo.getWebpageUrl());
		// Uses the helper's transition, so this path needs the Activity constructor.
		MaterialAnimations.launchActivityWithTransition(mActivity, inviteToChatIntent);
	}

	private void copyToClipboard(VideoData currentVideo) {
		ShareArguments args = new ShareArguments(mContext, currentVideo);
		// Gets the clipboard service through mActivity, but builds the toast from mContext. Both
		// refer to the same object when the Activity constructor was used.
		ClipboardManager mClipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip's label is the title and its text is only the share link, not the formatted
		// body.
		ClipData mClip = ClipData.newPlainText(args.title, args.shareLink);
		mClipboard.setPrimaryClip(mClip);
		Toast.makeText(mContext, mActivity.getResources().getString(R.string.galsalio_toast_copied_clipboard), Toast.LENGTH_LONG).show();
	}

	/**
	 * Text-only intent with the template subject and body. getAppInfoList also uses it to find
	 * apps that accept text/plain sends.
	 */
	public static Intent shareLinkIntent(Context context, VideoData currentVideo) {
		ShareArguments args = new ShareArguments(context, currentVideo);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, args.subject);
		intent.putExtra(Intent.EXTRA_TEXT, args.bodyText);
		return intent;
	}

	/**
	 * Carries the same subject and body as the link intent, plus the local video URI as
	 * EXTRA_STREAM, with type video/mp4 so that only apps taking MP4 streams match.
	 */
	public static Intent shareFileIntent(Context context, VideoData currentVideo) {
		ShareArguments args = new ShareArguments(context, currentVideo);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_SUBJECT, args.subject);
		intent.putExtra(Intent.EXTRA_TEXT, args.bodyText);
		intent.putExtra(Intent.EXTRA_STREAM, currentVideo.getLocalUri());
		return intent;
	}

	/**
	 * Build parameters for the share intent
	 */
	private static class ShareArguments {
		public String title;
		// url to the video data
		public String shareLink;
		// url to the app data
		public String appLink;
		public String subject;
		public String bodyHtml;
		public String bodyText;

		/**
		 * Both body templates get three format arguments in this order: title, shareLink, appLink.
		 * The lint suppression covers the format-argument check on these resources.
		 */
		@SuppressLint("StringFormatMatches")
		public ShareArguments(Context context, VideoData currentVideo) {
			this.shareLink = currentVideo.getWebpageUrl();
			this.appLink = "http://" + GalsalioConstants.APP_LINK;
			this.title = currentVideo.getTitle();

			bodyHtml = String.format(context.getResources().getString(R.string.share_template_file_text_html),
					title, shareLink, appLink);

			bodyText = String.format(context.getString(R.string.share_template_file_text),
					title, shareLink, appLink);

			subject = context.getString(R.string.share_template_link_subject);
		}
	}

	/**
	 * Public so that callers outside doShare can also feed a share into this controller's sorter.
	 */
	public void notifyShare(SharingAppInfo shareApp) {
		mAppSorter.notifyAppShared(shareApp);
	}
}
