/*
 * Binds a like notification to a reusable list row. It shows who liked and a thumbnail of the
 * liked video. The thumbnail comes from the in-memory video cache when present. Otherwise it shows
 * a placeholder colour while NotificationDataHelper looks the video up in the local database.
 * boundVideoID records the video the row shows now, so a late lookup result for an earlier binding
 * is discarded. The name line shows a real username only for a logged-in liker with a non-empty
 * name. Otherwise it shows an anonymous text built from the liker count.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.cache.extra.LoadingCircularImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.notifications.LikeNotificationData;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.List;

/**
 * item view holder for a like notification
 * shows the liker's name and picture and the thumbnail of the liked video
 */
public class LikeNotificationListItemViewView extends NotificationListItemView {

    final String TAG = "LikeNotifListItemView";
    View view;

    ExtendedImageView videoThumbnail;
    /**
     * Video the row currently shows, compared in the database callbacks before any view is
     * changed.
     */
    String boundVideoID;

    /**
     * Fills the inherited actionInitiatorName and likerIcon fields that the base class helpers
     * use.
     */
    public LikeNotificationListItemViewView(Context context, View view1) {
        super(context, view1);
        view = view1;
        actionInitiatorName = (TextView) view1.findViewById(R.id.notification_action_initiator_name);
        likerIcon = (LoadingCircularImageView) view1.findViewById(R.id.liker_user_profile_imageView);

        videoThumbnail = (ExtendedImageView) view1.findViewById(R.id.video_thumbnail_imageView);
    }

    /**
     * notificationData must not be null, because its videoID is read before setGalsalioUser's null
     * check.
     */
    public void setNotificationItem(LikeNotificationData notificationData){

        setVideoThumbnail(notificationData.videoID);

        setGalsalioUser(notificationData);
    }

    /**
     * On null data the name and icon are not touched, so the row keeps whatever the previous
     * binding showed.
     */
    private void setGalsalioUser(final LikeNotificationData notificationData) {

        if (notificationData != null) {
            final GalsalioUser likerUser = new GalsalioUser(notificationData.user);
            setUserName(notificationData,likerUser);
            setLikerIcon(notificationData, likerUser);
        }
    }


    /**
     * Example: a liker who is not logged in, with totalLikers 3, gives "3 " followed by the
     * anonymous-users string. A count of 1 or 0 gives the single-anonymous-user string.
     */
    private void setUserName(final LikeNotificationData notificationData, final GalsalioUser likerUser) {

        String text = notificationData.user;

        // If the liker user is logged in ,let's show his username
        if (!(likerUser.isLoggedIn() && likerUser.getUsername() != null && !(likerUser.getUsername().isEmpty()))) {
            if (notificationData.totalLikers> 1) {
                text = String.valueOf(notificationData.totalLikers)
                        + " "
                        + context.getResources().getString(R.string.galsalio_like_notification_action_anonymous_users);
            } else {
                text = context.getResources()
                        .getString(R.string.galsalio_like_notification_action_single_anonymous_user);
            }

            // Cleared explicitly because the row is reused, and a listener from an earlier binding
            // to a logged-in user would otherwise stay active.
            actionInitiatorName.setOnClickListener(null);
        } else {
            actionInitiatorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUsername(likerUser);
                }
            });
        }
        actionInitiatorName.setText(getColouredText(text,likerUser));
    }


    /**
     * boundVideoID is written before any lookup starts, so the callbacks compare against the
     * latest binding.
     */
    private void setVideoThumbnail(final String videoID){
        boundVideoID = videoID;
        VideoDataCache videoDataCache = GalsalioContext.getInstance().getVideoCache();

        final VideoData videoData = videoDataCache.get(videoID);


        if (videoData != null) {
            Log.d(TAG, "Video Thumbnail has been set from the cached data");
            // The old image is cleared first so a recycled row does not keep the previous video's
            // thumbnail while the new URL loads.
            videoThumbnail.clearImage();
            videoThumbnail.setImageUrl(videoData.getThumbBackground());
        } else {
            videoThumbnail.clearImage();
            videoThumbnail.setBackgroundColor(context.getResources().getColor(R.color.neutral_medium_dark));
            // Query the local database for the video thumbnail, keeping the placeholder colour if it fails
            new NotificationDataHelper(context).getVideoThumbFromDB(videoID, new NotificationDataHelper.CallBack() {
                @Override
                public void onDownloadFinished(VideoData video) {
                    // Example: the row asked for video "a", then was rebound to "b" before the
                    // lookup finished; "a" differs from "b", so the result is dropped.
                    if (!TextUtils.equals(videoID, boundVideoID)) {
                        return;
                    }
                    // We loaded the video data from the local database
                    Log.d(TAG, "Video Thumbnail has been set from the Data base ");
                    videoThumbnail.setImageUrl(video.getThumbBackground());

                }

                @Override
                public void onDownloadFailed() {
                    if (!TextUtils.equals(videoID, boundVideoID)) {
                        return;
                    }
                    Log.d(TAG, "onDownLoad failed ,Video Thumbnail doesn't exist");
                    // Re-applies the placeholder colour set before the lookup.
                    videoThumbnail.setBackgroundColor(context.getResources().getColor(R.color.neutral_medium_dark));
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private void setLikerPhoto(String likerName) {

        // create a parse query to find liker user profile pic ,if that exist ..
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", likerName);
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> query, ParseException e) {
                if (e == null && query == null) {
                    Log.d("test", "The object was not found...");
                }
            }
        });

    }

    @SuppressWarnings("unused")
    private void getUserPhoto(ParseObject object) {

        ParseFile likerPhoto = (ParseFile) object.getParseFile("profilePicture");

        if (likerPhoto != null) {
            likerPhoto.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {
                }
            });
        }

    }
}
