// Stand-in for the Facebook SDK's LoginManager (sign-in service; not rebuilt). It signs nobody in:
// a log-in succeeds only with a token a caller has set through AccessToken.setCurrentAccessToken,
// otherwise it reports an error. The answer arrives on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final AccessToken token = AccessToken.getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (token != null) {
                    target.onSuccess(new LoginResult(token));
                } else {
                    target.onError(new FacebookException("Facebook sign-in is not available"));
                }
            }
        });
    }
}
