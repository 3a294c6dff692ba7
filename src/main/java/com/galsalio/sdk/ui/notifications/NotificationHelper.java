/*
 * Shows and updates one status-bar notification for video downloads, driven by the download
 * service's listener callbacks. onDownloadStarted builds a new builder and posts it under a fixed
 * id. onDownloadProgress reuses that builder to move the progress bar. onDownloadComplete changes
 * the tap target and text and then drops the builder. onDownloadCancelled removes the
 * notification. The title of each started video is added to a list, which is shown as inbox lines
 * with the newest first and as the badge number.
 */
package com.galsalio.sdk.ui.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.galsalio.sdk.R;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.service.VideoDownloadService;
import com.galsalio.sdk.ui.video.VideoListActivity;

import java.util.ArrayList;

public class NotificationHelper implements VideoDownloadService.VideoNotificationListener {
	public static final String TAG = "Galsalio.Video.NotificationHelper";
	
	int curPercent = 0;
	
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder noteBuilder;
	private Context context;
	/**
	 * Titles of each video whose download started through this instance; nothing here clears the
	 * list, so the inbox lines and count keep growing across downloads.
	 */
	private ArrayList<String> downloadedVideos = new ArrayList<String>();

	/**
	 * Every callback uses this one id, so a new download replaces the same notification instead of
	 * adding another.
	 */
	private int notificationID = 111;

	public NotificationHelper(Context context) {
		super();
		this.context = context;
		mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDownloadStarted(VideoData video) {
		if (video == null)
			return;
		
		Log.i(TAG, "downloadStarted " + video);
		
		curPercent = 0;
		
		// build up story navigation stack
		Intent resultIntent = new Intent(context, VideoListActivity.class);
		resultIntent.putExtra("EXTRA_SCROLL_TO_VIDEO_ID", video.getId());
		
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(VideoListActivity.class);
	    stackBuilder.addNextIntent(resultIntent);
	    // Request code 0 with FLAG_UPDATE_CURRENT keeps one matching pending intent and replaces
	    // its extras with the latest video id.
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
	    // Sets a title for the Inbox style big view
	    downloadedVideos.add(video.getTitle());
	    inboxStyle.setBigContentTitle(context.getResources().getString(R.string.notification_big_content_title));

	    // Walks from the end so the newest title comes first; titles [A, B, C] give lines C, B, A.
	    for( int i = downloadedVideos.size(); i > 0; i--) {
	            inboxStyle.addLine(downloadedVideos.get(i-1));
	    }
	    
		// Maximum 100 matches the percent values later passed to onDownloadProgress; the number
		// badge is the count of listed titles.
		noteBuilder = new NotificationCompat.Builder(context)
		    .setContentTitle(video.getTitle())
		    .setContentText(context.getString(R.string.z2_video_download_notification))
		    .setContentIntent(resultPendingIntent)
		    .setSmallIcon(R.drawable.ic_stat_notify)
		    .setProgress(100, 0, false)
		    .setAutoCancel(true)
		    .setNumber(downloadedVideos.size())
		    .setStyle(inboxStyle); //Sets the Expanded view style for multiple notification objects
			
		mNotifyManager.notify(notificationID, noteBuilder.build());
		
		curPercent = 0;
	}

	@Override
	public void onDownloadProgress(VideoData video, int percentInt) {
		if (video == null)
			return;

		Log.i(TAG, "downloadProgress " + percentInt + "%");
		
		// Only the progress value changes; title, text, intent and style stay as set at start.
		noteBuilder.setProgress(100, percentInt, false);
		mNotifyManager.notify(notificationID, noteBuilder.build());
	}

	@Override
	public void onDownloadComplete(VideoData video) {
		if (video == null)
			return;
		
		Log.i(TAG, "downloadComplete " + video);
		
		// build up story navigation stack
		Intent resultIntent = new Intent(context, VideoListActivity.class);
		
		// The video's uri becomes the intent data, so the completed notification opens that video
		// rather than carrying the scroll extra used at start.
		Uri videoUri = GalsalioTable.Video.buildVideoUri(video.getId(), context);
		resultIntent.setData(videoUri);
		
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(VideoListActivity.class);
	    // A plain list intent sits beneath the result intent, so backing out of the opened video
	    // lands on the list.
	    stackBuilder.addNextIntent(new Intent(context, VideoListActivity.class));
	    stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		// Progress (0, 0) removes the bar from the notification.
		noteBuilder.setProgress(0, 0, false)
			.setContentIntent(resultPendingIntent)
			.setContentText(context.getString(R.string.z2_video_download_complete));
		
		mNotifyManager.notify(notificationID, noteBuilder.build());

		// For videos made on the device, the completion notice is posted and then removed straight
		// away.
		boolean isUserCreated = video.isCreatedOnDevice();
		if (isUserCreated)
			mNotifyManager.cancel(notificationID);
		
		// The next onDownloadStarted call builds a new builder.
		noteBuilder = null;
	}

	@Override
	public void onDownloadCancelled(VideoData video) {
		if (video == null)
			return;
		
		mNotifyManager.cancel(notificationID);
	}
}
