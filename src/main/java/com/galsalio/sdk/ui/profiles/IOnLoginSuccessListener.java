/*
 * Callback that receives the signed-in ParseUser once login succeeds.
 */
package com.galsalio.sdk.ui.profiles;

import com.parse.ParseUser;

/**
 * Login success
 */
public interface IOnLoginSuccessListener {
    void onLoginSuccess(ParseUser user);
}
