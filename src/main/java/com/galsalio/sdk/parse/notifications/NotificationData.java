/*
 * Base type for user notifications, holding a numeric type code and a time string. The
 * constructors accept source data but keep none of it, so each subclass must assign type and time
 * in its own constructor.
 */
package com.galsalio.sdk.parse.notifications;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoLikerInfo;

public class NotificationData {

    /**
     * Stays 0 unless a subclass constructor assigns LIKE_NOTIFICATION_TYPE or
     * FOLLOW_NOTIFICATION_TYPE.
     */
    protected int type;

    public static final String TAG = DefaultLogger.makeLogTag(NotificationData.class);

    public String time;

    public static final String LIKE_NOTIFICATION_STRING = "like";
    public static final int LIKE_NOTIFICATION_TYPE = 1;
    public static final String FOLLOW_NOTIFICATION_STRING = "follow";
    public static final int FOLLOW_NOTIFICATION_TYPE = 2;

    public NotificationData(String VideoID, ServerNotificationData.Liker liker) {
    }

    public NotificationData(VideoLikerInfo videoLikerInfo) {

    }

    public NotificationData(String VideoID, String anonymousTime, int total) {
    }

    public NotificationData(String followerUsername) {
    }

    public int getNotificationType() {
        return type;
    }
}
