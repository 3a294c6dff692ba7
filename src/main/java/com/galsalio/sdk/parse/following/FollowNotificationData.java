/*
 * Follow notification that carries the follower's username and a time string. The constructor sets
 * the inherited type to FOLLOW_NOTIFICATION_TYPE, so getNotificationType distinguishes it from
 * like notifications.
 */
package com.galsalio.sdk.parse.following;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.parse.notifications.NotificationData;

public class FollowNotificationData extends NotificationData {

    public static final String TAG = DefaultLogger.makeLogTag(FollowNotificationData.class);

    private String mFollowerName;

    public FollowNotificationData(String followerUsername, String time) {
        super(followerUsername);
        type=FOLLOW_NOTIFICATION_TYPE;
        mFollowerName = followerUsername;
        this.time = time;
    }

    public String getFollowerName() {
        return mFollowerName;
    }


}
