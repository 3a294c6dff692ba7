/*
 * Connects the signed-in Parse user to Facebook and loads that user's Facebook friends through the
 * Graph API. Both updateFacebookId and the login success path end in getFacebookIdInBackground,
 * which reads the id from a /me request and stores it on the user. Friend lists come from
 * queryMyFbFriends and go to an FBActionCallback, where a null list means a Graph error or a
 * cancelled or failed login. The CallbackManager made for a login is kept in a static field shared
 * by all callers.
 */
package com.galsalio.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBUtils {

    /**
     * Friend record filled from the friends response; galsalioUser is never set in this class.
     */
    public static class FBFriend {
        public String fbId;
        public String fbName;
        public String fbProfilePicUrl;
        public GalsalioUser galsalioUser;
    }

    public interface FBActionCallback {
        void onFriendsLoaded(List<FBFriend> result);
    }

    private static String TAG = "FBUtils";

    /**
     * Replaced by each linkWithFbUserIfNecessary call and null until the first one.
     */
    private static CallbackManager callbackManager;

    public static void updateFacebookId(ParseUser user) {
        // Nothing happens when there is no current Facebook token or when the user already has a
        // stored Facebook id.
        if (AccessToken.getCurrentAccessToken() != null) {
            String fbId = ParseToolsGalsalio.getUserFacebookId(user);

            if (TextUtils.isEmpty(fbId)) {
                // The Parse login result goes to facebookLoginCallbackV4, which then fetches and
                // stores the id.
                ParseFacebookUtils.logInInBackground(AccessToken.getCurrentAccessToken(), facebookLoginCallbackV4);
            }
        }
    }

    public static void getFacebookIdInBackground(final ParseUser user) {
        // Runs asynchronously; when the response carries no user object, nothing is stored.
        GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject fbUser, GraphResponse response) {
                        if (fbUser != null) {
                            String fbId = fbUser.optString("id");

                            // Update Galsalio user
                            ParseToolsGalsalio.updateUserFacebookId(user, fbId);
                        }
                    }
                }).executeAsync();
    }

    public static void getFacebookFriends(final FBActionCallback callback, final Activity activity, final boolean linkReq) {
        // The friends query runs when there is no Parse user or when a Facebook token exists. A
        // Parse user without a token triggers a Facebook login only if linkReq is set; otherwise
        // the callback is never called.
        if (ParseUser.getCurrentUser() == null || AccessToken.getCurrentAccessToken() != null) {
            queryMyFbFriends(callback);
        } else if (linkReq) {
            linkWithFbUserIfNecessary(callback, activity);
        }
    }


    /*
     * Once the Parse login with the current Facebook access token is done,
     * fetches the Facebook id and stores it on the user
     */
    private static LogInCallback facebookLoginCallbackV4 = new LogInCallback() {

        @Override
        public void done(final ParseUser user, final ParseException err) {
            // Runs whether or not err is set, and passes the user on as received.
            getFacebookIdInBackground(user);
        }
    };


    private static void queryMyFbFriends(final FBActionCallback callback) {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // On a Graph error the callback receives a null list.
                        if (null == response.getError()) {
                            final List<FBFriend> friendList = new ArrayList<FBFriend>(4);
                            try {
                                // Each entry needs an id. A missing id or data array raises
                                // JSONException, which is only printed, so the callback is not
                                // called in that case.
                                JSONArray data = response.getJSONObject().getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject fbUser = (JSONObject) data.get(i);
                                    if (fbUser != null) {
                                        FBFriend fbFriend = new FBFriend();
                                        fbFriend.fbId = fbUser.getString("id");
                                        fbFriend.fbName = fbUser.optString("name");
                                        // The picture address is built from the id alone, so no
                                        // extra request is made.
                                        fbFriend.fbProfilePicUrl = "https://graph.facebook.com/" + fbFriend.fbId + "/picture?type=small";
                                        friendList.add(fbFriend);
                                    }
                                }

                                // Cancel and error below use the same null check.
                                if (callback != null) {
                                    callback.onFriendsLoaded(friendList);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (callback != null) {
                            callback.onFriendsLoaded(null);
                        }
                    }
                }
        ).executeAsync();
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private static void linkWithFbUserIfNecessary(final FBActionCallback callback, Activity activity) {

        // A fresh manager is made for each attempt, and the activity's login result must be handed
        // to it for the callbacks below to run.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                DefaultLogger.d(TAG, "Successfully linked user with Facebook");
                // We now have a Facebook access token
                getFacebookIdInBackground(ParseUser.getCurrentUser());

                // Friends are queried right away with the new token, while the id fetch is still
                // running.
                queryMyFbFriends(callback);
            }

            @Override
            public void onCancel() {
                DefaultLogger.e("Facebook Login", "Facebook Login Cancelled");
                if (callback != null) {
                    callback.onFriendsLoaded(null);
                }
            }

            @Override
            public void onError(FacebookException error) {
                DefaultLogger.e("Facebook Login", "Facebook Login Error\n");
                if (callback != null) {
                    callback.onFriendsLoaded(null);
                }
                error.printStackTrace();
            }
        });
        // Only the user_friends read permission is requested; the outcome arrives at the callback
        // registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("user_friends"));
    }
}
