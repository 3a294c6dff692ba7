package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating a user has logged in to the app and the context can be updated
 */
public class LoginEvent {
}
