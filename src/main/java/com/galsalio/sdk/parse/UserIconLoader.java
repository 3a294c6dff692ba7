/*
 * Resolves a profile-picture URL for either the signed-in user or another user and passes it to an
 * OnUserIconListener. getUserIcon picks the ParseUser. loadUserIcon then tries the sources in a
 * fixed order: a stored profilePicture file, then a linked Facebook account, then a linked Twitter
 * account. The Parse, Facebook and Twitter lookups complete asynchronously and end in onIconLoaded
 * or onIconLoadFailed. Those two record the outcome in static fields shared by every instance
 * before calling the listener. getPrivateUserIcon answers from that static cache while its flag is
 * set, and reloadIcon and needsReload let callers clear or inspect the flag.
 */
package com.galsalio.sdk.parse;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.network.http.HttpUriRequestTask;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIconLoader {

    public static final String TAG = DefaultLogger.makeLogTag(UserIconLoader.class);

    /**
     * Process-wide cache: the PRIVATE pair is for the signed-in user and the EXTERNAL pair for
     * another user. They are written only by onIconLoaded, onIconLoadFailed and reloadIcon.
     */
    private static String PRIVATE_PIC;
    private static String EXTERNAL_PIC;
    private static boolean IS_PRIVATE_PIC_LOADED;
    private static boolean IS_EXTERNAL_PIC_LOADED;

    /**
     * The Facebook and Twitter paths read this field when their callbacks complete, whereas
     * getParseUserIcon copies it before fetching. It decides which cache pair a result is written
     * to.
     */
    private boolean mIsExternalUser;
    private ParseUser mParseUser;

    /**
     * A null user or a null username fails at once without touching the cache. If an external user
     * has no ParseUser, the listener is never called.
     */
    public void getUserIcon(GalsalioUser user, boolean isExternalUser, final OnUserIconListener listener) {
        mIsExternalUser = isExternalUser;

        if (user != null && user.getUsername() != null) {

            if(!mIsExternalUser){
                // This path ignores the passed user's Parse object and uses the current ParseUser,
                // so it can be served from the private cache.
                mParseUser = ParseUser.getCurrentUser();
                getPrivateUserIcon(mParseUser,listener);
            }else{
                mParseUser = user.getParseUser();
                if(mParseUser != null){
                    loadUserIcon(mParseUser, listener);
                }
            }
        } else{
            listener.onIcon(null, false);
        }
    }

    public void getPrivateUserIcon(ParseUser user, final OnUserIconListener listener){
        // While the flag is set, the listener is answered synchronously from PRIVATE_PIC. A null
        // cached URL is reported as failure.
        if(IS_PRIVATE_PIC_LOADED){
            if(PRIVATE_PIC == null){
                listener.onIcon(null, false);
            }else{
                listener.onIcon(PRIVATE_PIC,true);
            }
        }else {
            loadUserIcon(user, listener);
        }
    }

    /**
     * The order of the branches is the precedence. A user with a stored profilePicture who is also
     * linked to Facebook gets the stored file, and Twitter is tried only when there is no Facebook
     * link.
     */
    private void loadUserIcon(ParseUser user, final OnUserIconListener listener){
        DefaultLogger.d(TAG, "getUserIcon - " + user);

        if (user == null) {
            onIconLoadFailed(mIsExternalUser, listener);

        } else if (user.has("profilePicture")) {
            getParseUserIcon(user, listener);

        } else if(ParseFacebookUtils.isLinked(user)) {
            getFacebookUserIcon(user, listener);

        } else if(ParseTwitterUtils.isLinked(user)) {
            getTwitterUserIcon(user, listener);

        } else {
            onIconLoadFailed(mIsExternalUser, listener);
        }
    }

    /**
     * Asks the Graph API for only the id field, using the current access token rather than the
     * user argument. A response error is only logged. A null json or a missing id leaves id null,
     * which getFacebookUserIconById reports as failure.
     */
    private void getFacebookUserIcon(final ParseUser user, final OnUserIconListener listener){
        DefaultLogger.d(TAG, "getFacebookUserIcon");

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json, GraphResponse response) {
                        DefaultLogger.d(TAG, "getFacebookUserIcon - graph response");
                        if(response.getError() != null){
                            DefaultLogger.e(TAG, "getFacebookUserIcon - error - " + response.getError());
                        }
                        String id = null;
                        if (json != null) {
                            try {
                                id = json.getString("id");
                            } catch (JSONException e) {
                                DefaultLogger.e(TAG, e);
                            }
                        }
                        getFacebookUserIconById(user, id, listener);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void getFacebookUserIconById(ParseUser user, String id, OnUserIconListener listener){
        DefaultLogger.d(TAG, "getFacebookUserIconById - " + id);

        if (id == null) {
            onIconLoadFailed(mIsExternalUser, listener);
        } else {
            // The URL is the Graph host, the user id and a picture path requesting the large size.
            String pictureUrl = "https://graph.facebook.com/" + id + "/picture?type=large";
            onIconLoaded(mIsExternalUser, listener, pictureUrl);
        }
    }

    /**
     * Builds a users/show request from the linked Twitter session's id and screen name, not from
     * the user argument. It signs the request with that session and sends it through
     * HttpUriRequestTask.
     */
    private void getTwitterUserIcon(ParseUser user, final OnUserIconListener listener){
        DefaultLogger.d(TAG, "getTwitterUserIcon");

        String twitterId = ParseTwitterUtils.getTwitter().getUserId();
        String twitterName = ParseTwitterUtils.getTwitter().getScreenName();
        String url = "https://api.twitter.com/1.1/users/show.json?user_id="
                + twitterId
                + "&screen_name="
                + twitterName;

        HttpGet verifyGet = new HttpGet(url);
        ParseTwitterUtils.getTwitter().signRequest(verifyGet);
        HttpUriRequestTask.OnHttpResponseListener httpListener = new HttpUriRequestTask.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String response) {

                String url = null;
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    url = responseJSON.getString("profile_image_url");
                }
                catch (JSONException | NullPointerException jse) {
                    DefaultLogger.e(TAG, jse);
                }
                if(url == null) {
                    onIconLoadFailed(mIsExternalUser, listener);
                }else{
                    // This swaps every size suffix in the URL, so a name ending in "_normal.png"
                    // becomes "_bigger.png".
                    url = url.replace("_normal", "_bigger");
                    onIconLoaded(mIsExternalUser, listener, url);
                }
            }
        };
        HttpUriRequestTask httpRequest = new HttpUriRequestTask(httpListener);
        httpRequest.execute(verifyGet);
    }

    /**
     * Refreshes the user from the server before reading profilePicture. A fetch error, a null
     * object, a missing file or a file without a URL all fail.
     */
    private void getParseUserIcon(ParseUser user, final OnUserIconListener listener){

        DefaultLogger.d(TAG, "getParseUserIcon - " + user);
        final boolean isExternalUser = mIsExternalUser;

        user.fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    ParseFile iconFile = object.getParseFile("profilePicture");
                    DefaultLogger.d(TAG, "getParseUserIcon iconFile=" + iconFile);
                    if (iconFile != null && iconFile.getUrl() !=null) {
                        onIconLoaded(isExternalUser, listener, iconFile.getUrl());
                    } else {
                        DefaultLogger.e(TAG, "getParseUserIcon: icon missing");
                        onIconLoadFailed(isExternalUser, listener);
                    }
                } else {
                    DefaultLogger.e(TAG, "getParseUserIcon: Error " + e);
                    onIconLoadFailed(isExternalUser, listener);
                }
            }
        });
    }

    /**
     * Sets the matching flag and URL, then reports success. Every shown caller passes a non-null
     * URL.
     */
    private void onIconLoaded(boolean isExternalUser, OnUserIconListener listener, String icon){
        DefaultLogger.d(TAG, "onIconLoaded - " + icon);

        if(isExternalUser){
            IS_EXTERNAL_PIC_LOADED = true;
            EXTERNAL_PIC = icon;
        }else {
            IS_PRIVATE_PIC_LOADED = true;
            PRIVATE_PIC = icon;
        }

        listener.onIcon(icon, true);
    }


    /**
     * Only the flag is cleared; the old URL stays in the field but is no longer served, because
     * getPrivateUserIcon checks the flag first.
     */
    private void onIconLoadFailed(boolean isExternalUser, OnUserIconListener listener){
        DefaultLogger.e(TAG,"onIconLoadFailed");
        if(isExternalUser){

            IS_EXTERNAL_PIC_LOADED = false;

        }else{

            IS_PRIVATE_PIC_LOADED = false;
        }
        listener.onIcon(null, false);
    }

    /**
     * true marks the private icon stale so the next getPrivateUserIcon reloads it. false marks it
     * loaded, so the cached value is served even if it is null. The external cache is untouched.
     */
    public void reloadIcon(boolean doReload){
        IS_PRIVATE_PIC_LOADED = !doReload;
    }

    public static boolean needsReload() {
        return !IS_PRIVATE_PIC_LOADED;
    }

    /**
     * icon is null whenever success is false, and non-null whenever success is true.
     */
    public interface OnUserIconListener {
        void onIcon(String icon, boolean success);
    }

}
