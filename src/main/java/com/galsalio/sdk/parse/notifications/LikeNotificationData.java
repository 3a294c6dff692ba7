/*
 * Like notification for one video, built from a server liker entry, a liker-info model or an
 * anonymous total. Each constructor sets LIKE_NOTIFICATION_TYPE and fills the video id, liker,
 * time and like count itself, because the parent constructors store nothing.
 */
package com.galsalio.sdk.parse.notifications;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoLikerInfo;

/**
 * A class to store the user notification data
 *
 */
public class LikeNotificationData extends NotificationData {

    public static final String TAG = DefaultLogger.makeLogTag(LikeNotificationData.class);


    public String user;
    public String videoID;

    public int totalLikers;

    public LikeNotificationData(String VideoID, ServerNotificationData.Liker liker) {
        super(VideoID, liker);
        type=LIKE_NOTIFICATION_TYPE;
        videoID = VideoID;
        user = liker.user;
        time =  liker.time;
        // One named liker counts as a single like.
        totalLikers=1;


    }

    public LikeNotificationData(VideoLikerInfo videoLikerInfo) {

        super(videoLikerInfo);

        type=LIKE_NOTIFICATION_TYPE;

        videoID = videoLikerInfo.videoId;
        user = videoLikerInfo.likerUname;
        // The numeric timestamp is turned into a string by concatenation, matching the String time
        // field.
        time =  videoLikerInfo.likedTimeStamp+"";
        totalLikers=1;
    }

    /**
     * Anonymous aggregate: there is no liker name, and the count is the supplied total.
     */
    public LikeNotificationData(String VideoID, String anonymousTime, int total) {
        super(VideoID, anonymousTime, total);
        type=LIKE_NOTIFICATION_TYPE;
        videoID = VideoID;
        user = null;
        time =  anonymousTime;
        totalLikers = total;
    }
}
