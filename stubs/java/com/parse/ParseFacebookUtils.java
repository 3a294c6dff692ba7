// Stand-in for ParseFacebookUtils (Facebook sign-in service; not rebuilt). With no Facebook token
// it signs nobody in and answers with an error. With a token a caller has set
// (AccessToken.setCurrentAccessToken) it hands the token to the Parse server as "facebook" auth
// data, and the server decides.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked(AUTH_TYPE);
    }

    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, LogInCallback callback) {
        return logInInBackground(AccessToken.getCurrentAccessToken(), callback);
    }

    public static Task<ParseUser> logInInBackground(AccessToken accessToken, final LogInCallback callback) {
        Task<ParseUser> task;
        if (accessToken == null) {
            task = Task.forError(new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is not available"));
        } else {
            Map<String, String> authData = new HashMap<>();
            authData.put("id", accessToken.getUserId());
            authData.put("access_token", accessToken.getToken());
            task = ParseUser.logInWithInBackground(AUTH_TYPE, authData);
        }
        return task.continueWith(new Continuation<ParseUser, ParseUser>() {
            @Override
            public ParseUser then(Task<ParseUser> t) {
                if (callback != null) {
                    Exception e = t.getError();
                    ParseException pe = e == null ? null : e instanceof ParseException ? (ParseException) e
                            : new ParseException(e);
                    callback.done(t.getResult(), pe);
                }
                return t.getResult();
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
