/*
 * Builds and launches video shares to external apps, either as the video file or as a web link.
 * ShareArguments turns a VideoData into a title, a link and template text; the two intent builders
 * wrap that text in send intents, which the app sorter uses to list the apps that can take them.
 * doShare records tracking and the sorter's usage count, then picks a route by app type. The route
 * is a plain targeted intent, an intent with hashtags, a clipboard copy, or a call into the
 * Facebook, Messenger, Kik or Kakao SDKs.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.share.SharingAppListSorting;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingController {

	static final String TAG = "SharingController";
	/**
	 * Request code passed to startActivityForResult and to Messenger, so the hosting activity can
	 * tell share results from other results.
	 */
	public static final int REQUEST_SHARE = 123;

	private SharingAppListSorting appSorter;
	private Context mContext;
	private Activity activity;

	public SharingController(Activity activity) {
		this.mContext = activity;
		this.activity = activity;
		appSorter = new SharingAppListSorting(mContext);
	}

	/**
	 * Passes both a link intent and a file intent to the sorter, so each listed app can be flagged
	 * for link or file sharing.
	 */
	public List<SharingAppInfo> getAppInfoList(VideoData video) {
		List<SharingAppInfo> appInfoList = appSorter.getAppList(shareLinkIntent(video), shareFileIntent(video));
		return appInfoList;
	}

	/**
	 * Listed types are fixed: the first group needs the local file and the second group shares
	 * only a link. Any other type depends on whether the app can receive a file.
	 */
	public boolean shareRequiresVideoDownloaded(SharingAppInfo info) {

		switch (info.getType()) {
			case WHATSAPP:
			case YOUTUBE:
			case INSTAGRAM:
			case LINE:
			case VIBER:
			case GMAIL:
			case EMAIL:
			case FACEBOOK:
			case FACEBOOK_MESSENGER:
				return true;
			case SMS:
			case TWITTER:
			case CLIPBOARD:
			case KIK:
			case KAKAO:
				return false;
			default:
				return info.canSendFile;
		}
	}

	/**
	 * Shares the video through the chosen app, choosing between file and link by info.canSendFile,
	 * which shareAsLinkAfterDownloadFailed may have cleared beforehand.
	 */
	public void doShare(VideoData video, SharingAppInfo info) {

		Log.i(TAG, "doShare - type=" + info.getType() + " - " + "file=" + info.canSendFile + "  link - " +
				info.canSendLink);

		// Loaded on every share but used only by the Instagram and Twitter routes, where it is
		// appended to the text.
		String hashTags = mContext.getResources().getString(R.string.share_instagram_twitter_tags);
		Intent intent;
		if (info.canSendFile) {
			Log.d(TAG, "doShare - share as file - " + video.getLocalUriStr());
			intent = shareFileIntent(video);
			GalsalioContext.tracker().trackAdjust(AdjustEvent.SHARE_FILE(video, info.getTrackingName()));

		} else {
			Log.d(TAG, "doShare - share as link");
			intent = shareLinkIntent(video);
			GalsalioContext.tracker().trackAdjust(AdjustEvent.SHARE_LINK(video, info.getTrackingName()));
		}

		// Published and private videos are counted as different user actions.
		if (video.isPublished()) {
			GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.video_share, video.getId()));
		}
		else {
			GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.private_video_share, video.getId()));
		}

		// The server-side share count is sent only for published videos.
		if (video.isPublished()) {
			VideoRestAPI restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
			restApi.trackVideoShare(video.getId());
		}

		// Updates the sorter's record of this app before launching, so the next list can reflect
		// it.
		notifyShare(info);

		// Points the intent at the chosen app so no chooser is shown; the SDK-based routes below
		// ignore the intent.
		intent.setComponent(info.getComponent());

		switch (info.getType()) {
			case INSTAGRAM:
				shareWithHashtags(video, intent, hashTags);
				break;
			case LINE:
				activity.startActivityForResult(intent, REQUEST_SHARE);
				break;
			case VIBER:
				activity.startActivityForResult(intent, REQUEST_SHARE);
				break;
			case FACEBOOK:
				shareWithFacebook(video);
				break;
			case FACEBOOK_MESSENGER:
				shareWithFacebookMsn(video);
				break;
			case TWITTER:
				shareWithHashtags(video, intent, hashTags);
				break;
			case CLIPBOARD:
				copyToClipboard(video);
				break;
			case KIK:
				shareWithKik(video);
				break;
			case KAKAO:
				shareWithKakao(video);
				break;
			default:
				Log.d(TAG, "Video url is ---- " + video.getLocalUriStr());
				activity.startActivityForResult(intent, REQUEST_SHARE);
		}
	}


	/**
	 * Shares the downloaded file through the Facebook share dialog, so the local URI must already
	 * point at a finished download.
	 */
	private void shareWithFacebook(VideoData currentVideo) {
		Uri videoFileUri = Uri.parse(currentVideo.getLocalUriStr());
		ShareVideo sv = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
		ShareVideoContent content = new ShareVideoContent.Builder()
				.setVideo(sv).setContentTitle(currentVideo.getTitle()).build();
		ShareDialog shareDialog = new ShareDialog(activity);
		shareDialog.show(content);
	}

	/**
	 * Sends the local file to Messenger with a JSON metadata string holding the bundle and story
	 * tracking names. If building the JSON fails, the metadata falls back to an empty string.
	 */
	private void shareWithFacebookMsn(VideoData currentVideo) {

		Uri videoFileUri = Uri.parse(currentVideo.getLocalUriStr());
		new ShareVideo.Builder().setLocalUrl(videoFileUri).build();

		String metaData = "";
		try {
			JSONObject meta = new JSONObject();
			meta.put("bundleIdString", String.valueOf(currentVideo.getBundleNameForTracking()));
			meta.put("storyIdString", String.valueOf(currentVideo.getStoryNameForTracking()));
			metaData = meta.toString();
			Log.d(TAG, "MetaData added - " + metaData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(videoFileUri, "video/mp4")
				.setMetaData(metaData)
				.build();

		MessengerUtils.shareToMessenger(activity, REQUEST_SHARE, shareToMessengerParams);

		// When the referral tracker reports an active Messenger share flow, the share is finished
		// back to Messenger and the referral is cleared so it is not reused.
		if (GalsalioContext.getInstance().getReferralTracker().isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER)) {
			MessengerUtils.finishShareToMessenger(activity, shareToMessengerParams);
			GalsalioContext.getInstance().getReferralTracker().resetReferral();
		}
	}

	/**
	 * Rewrites the share link into a Kik article link. The text before the domain and after the
	 * scheme becomes isl, and the path after the domain becomes videoHash. For example, a host of
	 * abc and a path of xyz give isl abc and videoHash xyz. The new link uses the kik host in
	 * production and kikhq otherwise, and carries the meta path for that isl and hash as its url
	 * parameter.
	 */
	private void shareWithKik(VideoData currentVideo) {

		ShareArguments args = new ShareArguments(currentVideo);
		String isl = args.shareLink.split(".galsalio.com/")[0].split("//")[1];
		String videoHash = args.shareLink.split(".galsalio.com/")[1];

		String shareLink = "http://"
				   + (GalsalioContext.getInstance().getConfiguration().inProduction ? "kik" : "kikhq")
				   + ".galsalio.com/#/?url=http://" + isl + ".galsalio.com/meta/" + videoHash;
		KikArticleMessage message = new KikArticleMessage(mContext, args.title, null, shareLink, currentVideo.getThumbBackground());
		KikClient.getInstance().sendKikMessage(mContext, message);
	}

	/**
	 * Builds a KakaoTalk message with the title, a 140 by 85 thumbnail, a web link and an app
	 * button that opens the same link. If the Kakao SDK rejects a parameter, the exception is
	 * printed and nothing is sent.
	 */
	private void shareWithKakao(VideoData currentVideo) {

		ShareArguments args = new ShareArguments(currentVideo);

		try {

			String videoTitle = currentVideo.getTitle();
			String imageSrc = currentVideo.getThumbBackground();
			int width = 140;
			int height = 85;

			KakaoLink kakaoLink = KakaoLink.getKakaoLink(mContext);
			KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

			kakaoTalkLinkMessageBuilder.addText(videoTitle);
			kakaoTalkLinkMessageBuilder.addImage(imageSrc, width, height);
			kakaoTalkLinkMessageBuilder.addWebLink(args.shareLink, args.shareLink);
			kakaoTalkLinkMessageBuilder.addAppButton(mContext.getResources().getString(R.string.z2_video_tooltip_reply), new AppActionBuilder()
					.setUrl(args.shareLink).build());

			String linkContents = kakaoTalkLinkMessageBuilder.build();
			Log.d(TAG, "Sending kakaoMessage -- " + linkContents);

			kakaoLink.sendMessage(linkContents, mContext);

		} catch (KakaoParameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the intent's text with the title, the share link and the hashtags, ignoring the
	 * template body.
	 */
	private void shareWithHashtags(VideoData currentVideo, Intent intent, String extraText) {
		ShareArguments args = new ShareArguments(currentVideo);
		args.bodyText = currentVideo.getTitle() + " " + args.shareLink + extraText;
		intent.putExtra(android.content.Intent.EXTRA_TEXT, args.bodyText);
		activity.startActivityForResult(intent, REQUEST_SHARE);
	}

	/**
	 * Public entry for the copy-link button; it records a clipboard link share, which doShare does
	 * itself for the clipboard type.
	 */
	public void copyToCliboardWithTracking(VideoData video) {
		GalsalioContext.tracker().trackAdjust(AdjustEvent.SHARE_LINK(video, ShareApp.CLIPBOARD.getTrackingName()));
		copyToClipboard(video);
	}

	private void copyToClipboard(VideoData video) {
		ShareArguments args = new ShareArguments(video);
		Activity a = activity;
		Context c = mContext;

		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(c.CLIPBOARD_SERVICE);
		// Uses the title as the clip label and the share link as the copied text.
		ClipData clip = ClipData.newPlainText(args.title, args.shareLink);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(mContext, activity.getResources().getString(R.string.galsalio_toast_copied_clipboard), Toast.LENGTH_LONG).show();
	}

	/**
	 * Plain-text send intent carrying the template subject and body with the link. It has no
	 * attachment.
	 */
	public Intent shareLinkIntent(VideoData video) {
		ShareArguments args = new ShareArguments(video);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, args.subject);

		intent.putExtra(android.content.Intent.EXTRA_TEXT, args.bodyText);
		return intent;
	}

	/**
	 * Same text as the link intent plus the local video URI as the stream, typed as MP4 so only
	 * apps that accept video match it.
	 */
	public Intent shareFileIntent(VideoData video) {
		ShareArguments args = new ShareArguments(video);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, args.subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, args.bodyText);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, video.getLocalUri());
		return intent;
	}

	@SuppressLint("StringFormatMatches")
	private class ShareArguments {
		public String shareLink, appLink, title;
		public String bodyText, bodyHtml, subject;

		public ShareArguments(VideoData video) {
			shareLink = video.getWebpageUrl();
			appLink = "http://" + GalsalioConstants.APP_LINK;

			title = video.getTitle();
			// Both templates receive title, share link and app link in that order, so the resource
			// strings must expect three arguments in that order.
			bodyHtml = String.format(mContext.getResources().getString(R.string.share_template_file_text_html),
									 title, shareLink, appLink);
			bodyText = String.format(mContext.getString(R.string.share_template_file_text),
									 title, shareLink, appLink);
			subject = mContext.getString(R.string.share_template_link_subject);
		}
	}

	public void notifyShare(SharingAppInfo shareApp) {
		appSorter.notifyAppShared(shareApp);
	}

}
