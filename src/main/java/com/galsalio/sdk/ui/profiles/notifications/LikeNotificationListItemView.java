/*
 * Binds one like-notification row: it shows the liked video's thumbnail and the liker's name and
 * avatar, and links the name to a profile only for logged-in users. setNotificationItem drives
 * both steps. The thumbnail comes from the shared video cache when present, otherwise from an
 * asynchronous database lookup. Anonymous likers are shown as a localized count or a single-user
 * phrase instead of a name.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.cache.extra.LoadingCircularImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.notifications.LikeNotificationData;
import com.galsalio.sdk.video.loader.VideoDataCache;

public class LikeNotificationListItemView extends NotificationListItemView {


    /**
     * Log tag for the messages that report where the thumbnail came from.
     */
    final String TAG = "LikeNotifListItemView";
    
    
    
    ExtendedImageView videoThumbnail;
    
    View view;
    

    /**
     * Looks up the name, avatar and thumbnail views once; the name and avatar fields are held by
     * the base class.
     */
    public LikeNotificationListItemView(Activity activity, View view) {
        super(activity , view);
        this.view = view; 

        mActionInitiatorName = (TextView) view.findViewById(R.id.notification_action_initiator_name);
        mLikerIcon = (LoadingCircularImageView) view.findViewById(R.id.liker_user_profile_imageView);
        videoThumbnail = (ExtendedImageView) view.findViewById(R.id.video_thumbnail_imageView);
      
        
    }

    public void setNotificationItem(LikeNotificationData notificationData) {

        // Set video thumbnail
        setVideoThumbnail(notificationData.videoID);


        // Set liker Username and link it to profile page
        setGalsalioUser(notificationData);

    }



    /**
     * A null notification leaves the name and avatar as they were.
     */
    private void setGalsalioUser(LikeNotificationData notificationData) {

        if (notificationData != null) {
            // Set the liker user, to determine if the liker Username is a Galsalio user, that has a profile page
            final GalsalioUser likerUser = new GalsalioUser(notificationData.user);

            
            // Set liker Username and link it to profile page
            setUserName(notificationData, likerUser);

            // Set liker liker icon and link it to profile page
            setLikerIcon(notificationData, likerUser);
        }

    }

    private void setUserName(LikeNotificationData notificationData, final GalsalioUser likerUser) {

        String likerUserName = notificationData.user;

        // Only a logged-in user with a non-empty username gets a clickable name; anything else is
        // treated as anonymous.
        if(likerUser.isLoggedIn() && likerUser.getUsername() != null && !likerUser.getUsername().isEmpty()) {
            mActionInitiatorName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LikeNotificationListItemView.this.onUsername(likerUser);
                }
            });

        } else {
            // Anonymous. Set appropriate text
            if (notificationData.totalLikers > 1){
                // For example, a totalLikers of 3 gives "3 " followed by the anonymous-users
                // string; a count of 1 or less uses the single-user string.
                likerUserName =  String.valueOf(notificationData.totalLikers) + " " + mContext.getResources().getString(R.string.galsalio_like_notification_action_anonymous_users);
            } else {
                likerUserName =  mContext.getResources().getString(R.string.galsalio_like_notification_action_single_anonymous_user);
            }
            // Clearing the listener stops a recycled row from still opening the previous liker's
            // profile.
            mActionInitiatorName.setOnClickListener(null);
        }
        
        mActionInitiatorName.setText(getColouredText(likerUserName, likerUser));
    }
    
   

    
	private void setVideoThumbnail(final String videoID) {

        VideoDataCache mVideoCache = GalsalioContext.getInstance().getVideoCache();

        // A cache hit sets the thumbnail URL at once, without touching the database.
        VideoData cachedVideo = mVideoCache.get(videoID);

        if(cachedVideo != null)
        {

            DefaultLogger.d(TAG, "Video Thumbnail has been set from the cached data");

            videoThumbnail.clearImage();
            videoThumbnail.setImageUrl(cachedVideo.getThumbBackground());

        }
        else {
            // On a miss the old image is cleared and a solid placeholder colour is shown while the
            // database lookup runs.
            videoThumbnail.clearImage();
            videoThumbnail.setBackgroundColor(mContext.getResources().getColor(R.color.neutral_medium_dark)); // Set bg color
            NotificationDataHelper dataHelper = new NotificationDataHelper(mContext);

            // The lookup reports through a callback; on failure the placeholder colour is
            // reapplied and no image is set.
            dataHelper.getVideoThumbFromDB(videoID, new NotificationDataHelper.ICallBack() {
                @Override
                public void onDownloadFinished(VideoData video) {

                    DefaultLogger.d(TAG, "Video Thumbnail has been set from the Data base ");
                    videoThumbnail.setImageUrl(video.getThumbBackground());
                }

                @Override
                public void onDownloadFailed() {

                    DefaultLogger.d(TAG, "onDownLoad failed ,Video Thumbnail doesn't exist");
                    videoThumbnail.setBackgroundColor(mContext.getResources().getColor(R.color.neutral_medium_dark)); // Set bg color

                }
            });



        }

	}

}
