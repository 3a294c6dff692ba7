/*
 * Result of a notification query: the like records are filled from the JSON "likes" property, and
 * a success flag defaults to true. fail() returns a result with success false and likes still
 * null, so callers should check success before iterating getLikes().
 */
package com.galsalio.sdk.parse.notifications;

import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

public class NotificationQueryResult {
    public static final String TAG = DefaultLogger.makeLogTag(NotificationQueryResult.class);

    @JsonProperty
    public ServerNotificationData[] likes;

    public boolean success = true;

    public ServerNotificationData[] getLikes() {
        return this.likes;
    }

    public static NotificationQueryResult fail() {
        NotificationQueryResult notificationQueryResult = new NotificationQueryResult();
        notificationQueryResult.success = false;
        return notificationQueryResult;
    }
}
