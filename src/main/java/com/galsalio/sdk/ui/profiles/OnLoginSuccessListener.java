/*
 * Callback that receives the Parse user after a login succeeds.
 */
package com.galsalio.sdk.ui.profiles;

import com.parse.ParseUser;

public interface OnLoginSuccessListener {
    void onLoginSuccess( ParseUser parseUser );
}
