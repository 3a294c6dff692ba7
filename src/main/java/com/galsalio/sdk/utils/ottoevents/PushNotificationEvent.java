package com.galsalio.sdk.utils.ottoevents;

/**
 * event device has been registered for push notifications
 */
public class PushNotificationEvent {
}
