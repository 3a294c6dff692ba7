/*
 * Wraps the video HTTP API: catalogue reads (categories, videos, tags, search, details, like
 * notifications), per-video actions (publish, unpublish, update, like, report, view/download/share
 * tracking) and push-notification events sent to a separate endpoint picked by the debug flag.
 * Most public methods build a RestRequestBuilder from the shared NetworkConfig, add query
 * parameters or a JSON body, send it and pass the outcome to a caller's listener. Failures become
 * null, a fail() result or a false flag, depending on the listener type. Many action methods share
 * the private send helper, which turns any reply into onVideoUpdated(videoId, success).
 * Fire-and-forget calls only log.
 */
package com.galsalio.sdk.content;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.parse.ParseUser;
import com.galsalio.sdk.chat.models.ChatMessage;
import com.galsalio.sdk.json.JSONParser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.models.video.VideosQueryResult;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.rest.RestRequestBuilder;
import com.galsalio.sdk.parse.notifications.NotificationData;
import com.galsalio.sdk.parse.notifications.NotificationQueryResult;
import com.galsalio.sdk.search.VideoTagSearch;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for the REST API
 * for video-related requests.
 */
public class VideoRestAPI {

    /**
     * Log tag used by every log call in this class, including those inside the anonymous
     * listeners.
     */
    protected final static String TAG = DefaultLogger.makeLogTag(VideoRestAPI.class);

    /**
     * Read on every request for base URLs, API keys, language and app identity; assigned once in
     * the constructor and never changed.
     */
    private final NetworkConfig mConfig;

    /**
     * Receives the raw tags JSON text unparsed, or null when the network call fails; every caller
     * in this class checks the listener for null first.
     */
    public interface IOnTagsListener {
        public void onTags(String json);
    }

    /**
     * Gets the parsed categories result, or null when the request fails.
     */
    public interface IOnVideoCategoriesListener {
        public void onVideoCategories(VideoCategoriesQueryResult result);
    }

    /**
     * Shared by getVideos and getVideosDetails; on failure they deliver VideosQueryResult.fail()
     * instead of null.
     */
    public interface IOnVideosListener {
        public void onVideos(VideosQueryResult result);
    }

    /**
     * Gets the matching video ids: an empty list when the server returns an empty array, null on a
     * network or parse failure, so callers can tell "no matches" from "failed".
     */
    public interface IOnVideosSearchResultsListener {
        public void onVideosSearchResults(List<String> videosId);
    }

    /**
     * Carries the video id with a success flag; send, like/unlike and pushLikeEvent all report
     * through it.
     */
    public interface IOnVideoUpdateListener {
        public void onVideoUpdated(String videoId, boolean success);
    }

    /**
     * Gets the parsed likes result, or NotificationQueryResult.fail() on error.
     */
    public interface IOnNotificationListener {
        public void onNotificationResults(NotificationQueryResult result);
    }

    /**
     * The config must be non-null with a non-null restApiUrl, because it is read right away. Only
     * when that URL contains "apphq" does the constructor replace the process-wide
     * HttpsURLConnection defaults. That change affects every later HttpsURLConnection in the app,
     * not just this instance.
     */
    public VideoRestAPI(NetworkConfig config) {
        mConfig = config;

        if (mConfig.restApiUrl.contains("apphq")) {
            try {
                // Initialising with a null KeyStore loads the platform's default trust store; the
                // first manager it returns is cast to X509TrustManager and used as the delegate.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                // The current default verifier is captured before it is replaced, so the new
                // verifier below calls the previous one rather than itself.
                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                // The wrapper forwards every trust decision and the accepted-issuer list unchanged
                // to the platform default manager captured above.
                TrustManager[] byPassTrustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            X509Certificate[] myTrustedAnchors = defaultTrustManager.getAcceptedIssuers();
                            return myTrustedAnchors;
                        }
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            defaultTrustManager.checkClientTrusted(certs, authType);
                        }
                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            defaultTrustManager.checkServerTrusted(certs, authType);
                        }
                    }
                };

                // Install the trust manager
                SSLContext sc = SSLContext.getInstance("SSL");
                // No key managers are given (null), so the context only does server verification
                // through the wrapper, with a fresh SecureRandom.
                sc.init(null, byPassTrustManagers, new SecureRandom());
                // Process-wide: every HttpsURLConnection opened afterwards uses sockets from this
                // context.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                // Installs a verifier that defers each hostname check to the verifier captured
                // before the replacement.
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(final String hostname, final SSLSession session) {
                        return defaultVerifier.verify(hostname, session);
                    }
                });
            }
            catch (Exception e) {
                // Any setup exception is only logged and construction continues; steps that
                // finished before the throw stay in effect.
                DefaultLogger.e(TAG, e);
            }
        }
    }

    /**
     * Sends paging plus app identity, locale and country code; "version" and "appversion" both
     * carry mConfig.appVersion. The listener is called without a null check, so it must not be
     * null.
     */
    public void getVideoCategories(int page, int size, final IOnVideoCategoriesListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/categories");
        req.addParameter("page", page);
        req.addParameter("size", size);
        req.addParameter("version", mConfig.appVersion);
        req.addParameter("appversion", mConfig.appVersion);
        req.addParameter("appname", mConfig.appName);
        req.addParameter("platform", mConfig.appPlatform);
        req.addParameter("locale", mConfig.locale);
        req.addParameter("mcc", mConfig.mobileCountryCode);

        req.sendForJson(
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject json) {
                    // A successful reply is parsed straight into the typed result and passed on
                    // without further checks.
                    VideoCategoriesQueryResult result = JSONParser.parse(json, VideoCategoriesQueryResult.class);
                    listener.onVideoCategories(result);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    DefaultLogger.e(TAG, "getVideoCategories API call failed - " + error.toString());
                    listener.onVideoCategories(null);
                }
            }
        );
    }

    /**
     * Fetches one page of videos for a category and age, in the configured language. The category
     * id is stamped on both the success and the failure result, so a listener shared by several
     * category loads can tell which request each reply belongs to.
     */
    public void getVideos(final String categoryId, int page, int size, int age, final IOnVideosListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos");
        req.addParameter("lang", mConfig.lang);
        req.addParameter("catId", categoryId);
        req.addParameter("page", page);
        req.addParameter("size", size);
        req.addParameter("age", age);

        req.sendForJson(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject json) {
                        VideosQueryResult result = JSONParser.parse(json, VideosQueryResult.class);
                        result.categoryId = categoryId;
                        listener.onVideos(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DefaultLogger.e(TAG, "getVideos API call failed - " + error.toString());
                        // On failure the listener still gets a result object, built by fail(),
                        // rather than null.
                        VideosQueryResult result = VideosQueryResult.fail();
                        result.categoryId = categoryId;
                        listener.onVideos(result);
                    }
                }
        );
    }

    /**
     * Unlike getStoryTags, "since" is always sent, including when it is 0. The reply string is
     * forwarded as-is, for the listener to parse.
     */
    public void getTags(long since, String categoryId, final IOnTagsListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/tags");
        req.addParameter("lang", mConfig.lang);
        req.addParameter("since", Long.toString(since));
        req.addParameter("catId", categoryId);

        req.send(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) listener.onTags(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DefaultLogger.e(TAG, "getTags API error - " + error.toString());
                if (listener != null) listener.onTags(null);
            }
        });
    }

    /**
     * Ignores since and categoryId and makes no network call: tags come from
     * VideoTagSearch.getTestData on a background thread. They are wrapped as {"tags":[...]} and
     * delivered on the main thread, because AsyncTask runs onPostExecute there.
     */
    public void getTagsTest(long since, String categoryId, final IOnTagsListener listener, Context ctx) {

        TagTestTask task = new TagTestTask(ctx, listener);
        task.execute();
    }

    /**
     * A non-static inner class, so each task holds a reference to this API object as well as to
     * the Context until it finishes.
     */
    private class TagTestTask extends AsyncTask<Void, Void, String> {

        private Context mContext;
        private IOnTagsListener mListener;

        private TagTestTask(Context ctx, IOnTagsListener listener) {
            mContext = ctx;
            mListener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread; the List is turned into the JSON string handed to
            // onPostExecute.
            return toJsonStr(VideoTagSearch.getTestData(mContext));
        }

        /**
         * For example, ["a","b"] becomes {"tags":["a","b"]}. If put throws, the preset empty-array
         * string is returned instead, so the listener always gets a string, never null.
         */
        private String toJsonStr(List<String> tagArr) {
            String str = "{\"tags\":[]}"; // <-- empty result
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("tags", new JSONArray(tagArr));
                str = jsonObj.toString();
            }
            catch (JSONException ignore) { }
            return str;
        }

        @Override
        protected void onPostExecute(String tagInfo) {
            // The listener is optional; a null listener drops the result silently.
            if (mListener != null) mListener.onTags(tagInfo);
        }
    }

    /**
     * The path starts with a slash, unlike the other relative paths here. "since" is added only
     * when positive, so since=0 or a negative value omits the parameter entirely. The error log
     * reuses the getTags wording.
     */
    public void getStoryTags(long since, String storyId, final IOnTagsListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "/videos/story/tags");
        req.addParameter("lang", mConfig.lang);
        if (since > 0) {
            req.addParameter("since", Long.toString(since));
        }
        req.addParameter("storyId", storyId);

        req.send(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) listener.onTags(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DefaultLogger.e(TAG, "getTags API error - " + error.toString());
                if (listener != null) listener.onTags(null);
            }
        });
    }

    /**
     * Tags are comma-joined, so ["t1","t2"] is sent as "t1,t2". catId is added only when
     * TextUtils.isEmpty is false, which skips both null and "". The listener is called without a
     * null check.
     */
    public void getSearchResultVideosID(final String categoryId, List<String> tagsID, int age, final IOnVideosSearchResultsListener listener) {
        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/search", true);
        // TextUtils.join iterates tagsID, so a null list throws here before any request is built.
        final String tags = TextUtils.join(",",tagsID);
        req.addParameter("tags", tags);
        req.addParameter("lang", mConfig.lang);
        req.addParameter("age", age);
        if (!TextUtils.isEmpty(categoryId)) {
            req.addParameter("catId", categoryId);
        }

        req.sendForJson(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                List<String> videoIds = null;
                try {
                    videoIds = new ArrayList<String>();
                    // A reply without a "videoIds" array throws JSONException; the list then falls
                    // back to null rather than a partial list.
                    JSONArray videosIDArray = json.getJSONArray("videoIds");
                    for ( int i = 0; i<videosIDArray.length();i++ ) {
                        videoIds.add(videosIDArray.getString(i));
                    }
                } catch (JSONException e) {
                    DefaultLogger.e(TAG, "Unable to parse video JSON");
                    videoIds = null;
                }
                listener.onVideosSearchResults(videoIds);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                DefaultLogger.e(TAG, "getSearchResultVideosId API call failed");
                listener.onVideosSearchResults(null);
            }
        });
    }

    /**
     * Ids are comma-joined into one parameter, for example ["v1","v2"] becomes "v1,v2". Unlike
     * getVideos, no category id is set on the result, and failure delivers fail().
     */
    public void getVideosDetails(List<String> videosID, final IOnVideosListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/details", true);
        req.addParameter("videoIds", TextUtils.join(",",videosID));
        req.sendForJson(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject json) {
                        VideosQueryResult result = JSONParser.parse(json, VideosQueryResult.class);
                        listener.onVideos(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DefaultLogger.e(TAG, "getSearchResultVideoDetails API call failed");
                        listener.onVideos(VideosQueryResult.fail());
                    }
                }
        );

    }

    /**
     * The base URL comes from localizedRestApi, so a video with its own REST URL is published
     * there. The reply goes through send, which reports video.getId() with a success flag.
     */
    public void publishVideo(final VideoData video, String categoryId, String userName, final IOnVideoUpdateListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(localizedRestApi(video), "publish", true);
        req.addParameter("uuid", mConfig.userId);
        req.addParameter("euuid", mConfig.encodedUserId);
        req.addParameter("user", userName);
        req.addParameter("videoId", video.getId());
        req.addParameter("catId", categoryId);
        req.addParameter("appName", mConfig.appName);
        req.addParameter("appVersion", mConfig.appVersion);
        req.addParameter("platform", mConfig.appPlatform);

        send(req, video.getId(), listener);

    }

    /**
     * "user" and "euser" are sent together and only when userName is non-null; catId is omitted
     * when null. The outcome is reported through send.
     */
    public void unpublishVideo(final VideoData video, String categoryId, String userName,String encUserName, final IOnVideoUpdateListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(localizedRestApi(video), "unpublish", true);
        req.addParameter("uuid", mConfig.userId);
        req.addParameter("euuid", mConfig.encodedUserId);
        if (userName != null) {
            req.addParameter("user", userName);
            req.addParameter("euser", encUserName);
        }
        req.addParameter("videoId", video.getId());
        if (categoryId != null) {
            req.addParameter("catId", categoryId);
        }
        req.addParameter("appName", mConfig.appName);
        req.addParameter("appVersion", mConfig.appVersion);
        req.addParameter("platform", mConfig.appPlatform);


        send(req, video.getId(), listener);

    }

    /**
     * Title and tags are sent only when non-null. Location is always sent, as "" when the video
     * has none. The user comes from the video, not from a parameter, and encUserName is sent only
     * alongside it.
     */
    public void update(final VideoData video, String encUserName, String title, String tags, final IOnVideoUpdateListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(localizedRestApi(video), "update", true);
        req.addParameter("uuid", mConfig.userId);
        req.addParameter("euuid", mConfig.encodedUserId);
        req.addParameter("videoId", video.getId());
        if (title != null) {
            req.addParameter("title", title);
        }
        if (tags != null) {
            req.addParameter("tags", tags);
        }
        String location = video.getLocation();
        if (location == null) {
            location = "";
        }
        req.addParameter("location", location);
        req.addParameter("language", mConfig.lang);
        req.addParameter("appName", mConfig.appName);
        req.addParameter("appVersion", mConfig.appVersion);
        req.addParameter("platform", mConfig.appPlatform);
        if (video.getUserName() != null) {
            req.addParameter("user", video.getUserName());
            req.addParameter("euser", encUserName);
        }

        send(req, video.getId(), listener);

    }

    /**
     * Appends the URI-encoded name and a random "&purge=" value to reqUrl, which must already end
     * with the parameter prefix. For example, a prefix ending in "user=" and the name "a b" give
     * "...user=a%20b&purge=N". N is drawn from [0, 99999) by a Random seeded with the current
     * time.
     */
    public void purgeProfilePicture(String userName, String reqUrl) {
        final String username = Uri.encode(userName);
        int rand_hash = new Random(System.currentTimeMillis()).nextInt(99999);
        String urlReq = reqUrl + username + "&purge=" + String.valueOf(rand_hash);
        DefaultLogger.d(TAG, "Purging userProfilePicture -- " + urlReq);

        // A plain GET to the full URL built above; both the reply and any error are only logged,
        // and there is no listener.
        RestRequestBuilder req = new RestRequestBuilder(urlReq, Request.Method.GET);
        req.send(new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                DefaultLogger.d(TAG, "Purging response - " + s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DefaultLogger.e(TAG, "Purging error response - " + error.getMessage());
            }
        });
    }

    /**
     * Uses the video's own REST URL when it has one. Otherwise it falls back to the configured
     * base plus "/videos", so publish becomes <restApiUrl>/videos/publish.
     */
    private String localizedRestApi(final VideoData video) {
        String api = video.getRestApiUrl();
        if (api == null) {
            api = mConfig.restApiUrl + "/videos";
        }
        return api;
    }

    /**
     * Debug builds use the pnsHqUrl endpoint; all push calls below go through this choice.
     */
    private String pnsRestApiUrl() {
        return mConfig.isDebug ? mConfig.pnsHqUrl : mConfig.pnsUrl;
    }

    /**
     * Sends a like push event with the PNS key header and a JSON body. "user" is optional, and a
     * null title is sent as a single space. The listener is called without a null check; if
     * building the body throws, nothing is sent and the listener is never called.
     */
    public void pushLikeEvent(final VideoData video, String username, final IOnVideoUpdateListener listener) {
        RestRequestBuilder req = new RestRequestBuilder(pnsRestApiUrl(), "like", true);
        req.addHeader("X-Galsalio-PNS-API-Key", mConfig.pnsApiKey);

        JSONObject jsonObj = new JSONObject();
        try {
            if (username != null) {
                jsonObj.put("user", username);
            }
            // The same debug flag that picks the endpoint also labels the event "dev" or "prod".
            String env = mConfig.isDebug ? "dev" : "prod";
            jsonObj.put("videoId", video.getId());
            jsonObj.put("creator", video.getUserName());
            jsonObj.put("env", env);
            jsonObj.put("language", video.getLanguage());
            String videoTitle = video.getTitle();
            if (videoTitle == null) {
                jsonObj.put("videoTitle", " ");
            } else {
                jsonObj.put("videoTitle", video.getTitle());
            }
            req.setJsonBody(jsonObj);
            req.sendForJson(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject json) {
                    listener.onVideoUpdated(video.getId(), true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    listener.onVideoUpdated(video.getId(), false);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently, sending nothing, if either name is null; the builder made above is then
     * discarded. The body maps the user argument to "follower" and the follower argument to
     * "following". The outcome is only logged.
     */
    public void pushFollowEvent(String user, String follower) {
        RestRequestBuilder req = new RestRequestBuilder(pnsRestApiUrl(), "follow", true);
        req.addHeader("X-Galsalio-PNS-API-Key", mConfig.pnsApiKey);

        JSONObject jsonObj = new JSONObject();
        try {
            if (user == null || follower == null) {
                return;
            }
            jsonObj.put("follower", user);
            jsonObj.put("following", follower);
            String env = mConfig.isDebug ? "dev" : "prod";
            jsonObj.put("env", env);
            jsonObj.put("language", mConfig.lang);
            req.setJsonBody(jsonObj);
            req.sendForJson(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject json) {
                    DefaultLogger.d(TAG, "Follow PN was sent successfully");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    DefaultLogger.e(TAG, "Follow PN failed -- " + error.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a sender, a message and at least one recipient; otherwise it returns without sending.
     * Recipients go as a JSON array, with the message type and text taken from chatMsg.
     */
    public void pushChatEvent(String user, ChatMessage chatMsg, List<String> usernames) {
        RestRequestBuilder req = new RestRequestBuilder(pnsRestApiUrl(), "chat", true);
        req.addHeader("X-Galsalio-PNS-API-Key", mConfig.pnsApiKey);

        JSONObject jsonObj = new JSONObject();
        try {
            if (user == null || chatMsg == null || usernames == null || usernames.size() == 0) {
                return;
            }
            JSONArray jsonUsernames = new JSONArray(usernames);
            jsonObj.put("recipients", jsonUsernames);
            jsonObj.put("sender", user);
            jsonObj.put("type", chatMsg.getMsgType());
            jsonObj.put("message", chatMsg.getMsg());
            String env = mConfig.isDebug ? "dev" : "prod";
            jsonObj.put("env", env);
            jsonObj.put("language", mConfig.lang);
            req.setJsonBody(jsonObj);
            req.sendForJson(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject json) {
                    DefaultLogger.d(TAG, "Chat PN was sent successfully");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    DefaultLogger.e(TAG, "Chat PN failed -- " + error.getMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the user argument's null-ness is checked. The "user" field actually sent is the Parse
     * current user's name, and is left out when nobody is logged in. The body holds env, type and
     * that name; results are only logged.
     */
    public void openPN(ParseUser user, String typePN, final NotificationData notif, final VideoData video) {
        RestRequestBuilder req = new RestRequestBuilder(pnsRestApiUrl(), "open", true);
        req.addHeader("X-Galsalio-PNS-API-Key", mConfig.pnsApiKey);
        String userName = null;

        JSONObject jsonObj = new JSONObject();
        try {
            if (typePN == null || user == null) {
                return;
            }
            if (mConfig.isDebug) {
                jsonObj.put("env", "dev");
            } else {
                jsonObj.put("env", "prod");
            }
            jsonObj.put("type", typePN);
            // getCurrentUser is called again on the next line rather than reused.
            if (ParseUser.getCurrentUser() != null) {
                userName = ParseUser.getCurrentUser().getUsername();
                jsonObj.put("user", userName);
            }

            req.setJsonBody(jsonObj);
            req.sendForJson(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject json) {
                    DefaultLogger.d(TAG, "open PNS API call succeeded: "+json.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    DefaultLogger.e(TAG, "opn PNS API call failed");
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ============================================================
    // Likes
    // ============================================================

    public void getNotifications(List<String> videosId,long notifSince, final IOnNotificationListener listener) {

        // Fetches likes for the comma-joined video ids; the listener is called without a null
        // check and gets fail() on error.
        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/likes", true);
        req.addParameter("videoIds", TextUtils.join(",",videosId));
        // Zero means "no lower bound" and omits the parameter; otherwise one past the given value
        // is sent, so notifSince=1000 goes out as since=1001.
        if (notifSince != 0) {
            req.addParameter("since",String.valueOf(notifSince + 1));
        }

        req.sendForJson(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject json) {
                        NotificationQueryResult result =
                                JSONParser.parse(json, NotificationQueryResult.class);
                        listener.onNotificationResults(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        DefaultLogger.e(TAG, "getSearchResultVideoDetails API call failed");
                        listener.onNotificationResults(NotificationQueryResult.fail());
                    }
                }
        );

    }

    /**
     * With a user name, it posts a JSON body {"user": name} with the REST API key header and
     * reports through the listener, which must then be non-null. Without one, it falls back to the
     * shared send helper, which accepts a null listener. A JSONException in the named branch sends
     * nothing and never calls the listener.
     */
    public void likeVideo(final String videoId, String userName, final IOnVideoUpdateListener listener) {
        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/"+videoId+"/like", true);
        if (userName != null) {
            try {
                req.addHeader("X-Galsalio-REST-API-Key", mConfig.restApiKey);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("user", userName);
                req.setJsonBody(jsonObj);
                req.sendForJson(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject json) {
                        listener.onVideoUpdated(videoId, true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        listener.onVideoUpdated(videoId, false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            send(req, videoId, listener);
        }
    }

    /**
     * Anonymous unlike with no callback; the null user name routes it through send, which
     * tolerates the null listener.
     */
    public void unlikeVideo(final String videoId) {
        unlikeVideo(videoId, null, null);
    }

    public void unlikeVideo(final String videoId, String userName, final IOnVideoUpdateListener listener) {
        // Mirrors likeVideo's two branches, with the "unlike" path.
        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/"+videoId+"/unlike", true);
        if (userName != null) {
            try {
                req.addHeader("X-Galsalio-REST-API-Key", mConfig.restApiKey);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("user", userName);
                req.setJsonBody(jsonObj);
                req.sendForJson(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject json) {
                        listener.onVideoUpdated(videoId, true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        listener.onVideoUpdated(videoId, false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            send(req, videoId, listener);
        }
    }

    // ============================================================
    // report, view, download, share
    // ============================================================

    public void reportVideo(final String videoId) {
        // Report without a callback; the outcome is discarded.
        postCommand(videoId, "report", null);
    }

    public void reportVideo(final String videoId, final IOnVideoUpdateListener listener) {
        // The listener gets the usual success flag through send.
        postCommand(videoId, "report", listener);
    }

    public void trackVideoView(final String videoId) {
        // Tracking calls never pass a listener, so their outcome is ignored.
        postCommand(videoId, "view", null);
    }

    public void trackVideoDownload(final String videoId) {
        postCommand(videoId, "download", null);
    }

    public void trackVideoShare(final String videoId) {
        postCommand(videoId, "share", null);
    }

    /**
     * Builds the path "videos/<id>/<command>", so ("v1", "share") gives "videos/v1/share", and
     * sends it through the shared helper.
     */
    private void postCommand(final String videoId, String command, final IOnVideoUpdateListener listener) {

        RestRequestBuilder req = new RestRequestBuilder(mConfig.restApiUrl, "videos/" + videoId + "/" + command, true);

        send(req, videoId, listener);

    }

    /**
     * Any successful reply counts as success; its body is ignored. Errors print a stack trace and
     * report false. The listener may be null, in which case both outcomes are dropped.
     */
    private void send(RestRequestBuilder req, final String videoId, final IOnVideoUpdateListener listener) {
        req.send(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) listener.onVideoUpdated(videoId, true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (listener != null) listener.onVideoUpdated(videoId, false);
            }
        });
    }

}
