/*
 * Gathers what is needed to share a finished video and builds the result intent for it. The
 * constructor reads the video record; when it arrives, thumbnail bytes are generated from it. The
 * object counts as prepared once those bytes have arrived and the video has a webpage URL. A
 * listener set before that point is stored, and notifyIfPrepared fires it when either the
 * thumbnail arrives or onJobRendered is called. sendGmail is a standalone helper that opens a mail
 * compose screen.
 */
package com.galsalio.sdk.tasks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.photoeditor.ThumbGenerator;
import com.galsalio.sdk.utils.ShareUtils;

public class VideoSendPreparer implements VideoDatabaseHelper.VideoReadCallback, ThumbGenerator.ThumbGeneratorListener {

	private static final String TAG = "VideoSendPreparer";

	public interface Callbacks {
		public void onPrepared();
	}
	
	private VideoData video;
	private ThumbGenerator thumbGenerator;
	private byte[] thumbnailBytes;
	private Callbacks listener; 
	/**
	 * Set only by onThumbReady. A thumbnail error leaves it false, so the object is never prepared
	 * and a stored listener never fires.
	 */
	private boolean thumbLoaded = false;
	
	private GalsalioConfiguration config;

	public VideoSendPreparer(Context context, String videoId)
	{
    	config = GalsalioContext.getInstance().getConfiguration();
		thumbGenerator = new ThumbGenerator(context);
		thumbGenerator.setListener(this);
		// The thumbnail chain starts only when this read delivers the video through onVideo.
		VideoDatabaseHelper.getVideo(context, videoId, this);
	}
	
	@Override
	public void onVideo(final VideoData vi) {
		video = vi;
		thumbGenerator.generateThumbFileBytes(video);
	}
	
	@Override
	public void onThumbProgress(float percent) {
	}
	
	@Override
	public void onThumbGeneratorError(ErrorMessage error) {
		//generating thumbnail failed..
	}
	
	@Override
	public void onThumbGenerated(ThumbGenerator.ThumbGeneratorRequest request) {
		onThumbReady(request.thumbBytes);
	}
	
	private boolean isRendered(VideoData job)
	{
		return (job.getWebpageUrl() != null);
	}
	
	public boolean isPrepared() {
		// thumbLoaded is checked first, so video is read only after the thumbnail path, which
		// starts from onVideo, has run.
		return thumbLoaded && isRendered(video); 
	}
	
	public void setOnPreparedListener(Callbacks listener) {
		// When the object is already prepared the listener fires at once and is not stored;
		// otherwise it replaces any listener stored earlier.
		if (isPrepared())
			listener.onPrepared();
		else this.listener = listener;
	}
	
	public Intent buildSendIntent() {
		// Requires only thumbnail bytes, not a webpage URL, so the share URL extra may be null
		// when called before prepared.
		if (thumbnailBytes == null)
			return null;

		final String jobId	 		= video.getId();
		final String userId 		= config.getVUID();
		final String fileUrl 		= video.getRemoteFinalVideoUrl();

		Log.d(TAG, "returning result : jobId=" + jobId + " userId=" + userId + " preview=" + fileUrl + " thumb size=" + thumbnailBytes.length + " weburl=" + video.getWebpageUrl());
		final Intent resultIntent = new Intent("com.galsalio.intent.action.VIDEO_CREATED");
		resultIntent.putExtra("com.galsalio.intent.extra.THUMBNAIL", thumbnailBytes);
		resultIntent.putExtra("com.galsalio.intent.extra.SHARE_URL", video.getWebpageUrl());

		// Link params and the video URL are added only when present, so receivers must allow them
		// to be missing.
		if (video.getExtraData()!=null)
			resultIntent.putExtra("com.galsalio.intent.extra.LINK_PARAMS", video.getExtraData());

		if (fileUrl != null) {
			resultIntent.putExtra("com.galsalio.intent.extra.VIDEO_URL", fileUrl);
			Log.d(TAG, "Returning video link");
		}

		return resultIntent;
	}

	// thumb ready
	public void onThumbReady(byte[] imageBinary) {
		// Null bytes still mark the thumbnail as loaded, but buildSendIntent then returns null.
		thumbLoaded = true;
		thumbnailBytes = imageBinary;
		notifyIfPrepared();
	}

	// vid ready
	public void onJobRendered() {
		// Re-runs the prepared check, which reads the video's webpage URL again.
		notifyIfPrepared();
	}
	
	/**
	 * Fires the stored listener at most once, then clears it, and only once isPrepared holds.
	 */
	private void notifyIfPrepared() {
		if (listener != null && isPrepared()) {
			Log.i("VideoSendPreparer", "thumbnail has loaded; do deferred send");
			listener.onPrepared();
			listener = null;
		}
	}

	
	/** Opens the GMail compose screen, falling back to a chooser for a regular send intent
	 * if GMail is not installed.
	 *
	 * @param hostActivity  Activity used to start the mail screen
	 * @param subject  Mail subject
	 * @param message  Mail body
	 * @param recipients  Mail recipients
	 */
	public static void sendGmail(Activity hostActivity, String subject, String message, String[] recipients) {
		Intent sendIntent = new Intent();
		// An explicit component; if that activity is not installed, startActivity throws
		// ActivityNotFoundException and the catch falls back.
		sendIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);

		try {
			hostActivity.startActivity(sendIntent);
		} catch(ActivityNotFoundException e) {
			// No GMail installed, try falling back to a regular send prompt
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.setType("text/html");

			// Hint at available email clients
			String defaultEmailPackage = ShareUtils.getDefaultPackageForType("mail", hostActivity);
			// A null package leaves the intent unrestricted, so the chooser lists every matching
			// app. The chooser launch is outside the try, so it is not caught.
			sendIntent.setPackage(defaultEmailPackage);
			hostActivity.startActivity(Intent.createChooser(sendIntent, "Send mail"));
		}
	}

}
