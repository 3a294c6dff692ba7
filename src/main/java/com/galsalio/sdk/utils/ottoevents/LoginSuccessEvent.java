package com.galsalio.sdk.utils.ottoevents;

/**
 * event indicating that a login has been successfully completed
 */
public class LoginSuccessEvent {

}
