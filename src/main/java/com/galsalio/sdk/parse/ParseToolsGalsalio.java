/*
 * Static helpers that read and write a Parse user profile and related Parse rows. They cover the
 * installation's user tag, a user's video id list and published-video metadata, follow links,
 * owned bundles and ordered story ids, and a profile picture. Follow links live in two places that
 * updateFollower keeps in step: the follower's own "following" map, and a row in the Follower
 * table holding a "followers" map for the followed user. Most writes change a ParseUser in memory
 * and then call saveInBackground, reporting through the log or a ParseActionCallback. Query and
 * fetch helpers block the calling thread. A single static CachedVideoIds entry, filled by
 * getVideoIds, is kept in step by addVideoToParseUser and removeVideoFromParseUser.
 */
package com.galsalio.sdk.parse;

import android.content.Context;
import android.text.TextUtils;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.VideoMetaInfo;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.video.ServerVideoData;
import com.galsalio.sdk.models.video.VideosQueryResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseToolsGalsalio {
    public static final String TAG = DefaultLogger.makeLogTag(ParseToolsGalsalio.class);

    // USER AND INSTALLATION
    public static final String INSTALLATION_ID = "parseInstallationId";
    /**
     * Key used twice: on the installation it holds the signed-in username, and on a Follower table
     * row it holds the username of the user being followed.
     */
    public static final String FIELD_USER = "user";
    public static final String FIELD_INSTALLATION_UUID = "uuid";

    // GalsalioPicUpload
    public static final String FIELD_PIC = "profilePicture";

    // TABLE
    public static final String FIELD_TABLE_FOLLOWER = "Follower";
    public static final String FIELD_UNAME = "username";
    /**
     * Plain array of video id strings, in the order they were added.
     */
    public static final String FIELD_VIDEOS = "videoIDs";
    public static final String FIELD_FACEBOOK_ID = "fbId";

    /**
     * List of story id strings; updateOrderedStories puts the most recently added story ids at
     * index 0.
     */
    public static final String FIELD_ORDERED_STORIES = "orderedStories";
    /**
     * Map of bundle id string to the time in milliseconds, as a string, when the bundle was first
     * recorded as owned.
     */
    public static final String FIELD_OWNED_BUNDLES = "ownedBundles";
    public static final String FIELD_OWNED_VOUCHERS = "ownedVouchers";

    /**
     * Array of objects holding "videoId" and a timeStamp string; readers call getString on both
     * keys, so every entry needs both.
     */
    public static final String FIELD_PUBLISHED_VIDEOS = "publishedVideos";
    /**
     * Map on a Follower row from follower username to the millisecond time string of when the
     * follow was recorded.
     */
    public static final String FIELD_FOLLOWERS = "followers";
    /**
     * Map on a user from followed username to the millisecond time string of when the follow was
     * recorded.
     */
    public static final String FIELD_FOLLOWING = "following";
    public static final String FIELD_TIMESTAMP = "timeStamp";
    /**
     * Array on the user; addUUIDIfNecessary writes it only while the field is absent.
     */
    public static final String FIELD_UUID = "UUIDs";

    /**
     * Tags the current installation with the signed-in username. Returns false, with nothing
     * changed, when no user is signed in; true means only that the background save was started,
     * not that it succeeded.
     */
    public static boolean saveUsernameInParseInstallation() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) return false;

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(FIELD_USER, user.getUsername());
        installation.saveInBackground();
        return true;
    }

    /**
     * Mirror of saveUsernameInParseInstallation that clears the installation's user tag; the
     * result has the same meaning.
     */
    public static boolean removeUsernameInParseInstallation() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) return false;

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove(FIELD_USER);
        installation.saveInBackground();
        return true;
    }

    /**
     * @param user  the ParseUser to update
     * @param video the video to add
     */
    public static void addVideoToParseUser(final ParseUser user, final VideoData video) {
        if (user == null) {
            DefaultLogger.w(TAG, "addVideoToParseUser: User not logged in, cannot update users's video list");
            return;
        }

        try {
            // add videoId to cached list
            if (mCachedIds != null) {
                // The cache changes only when it belongs to this user. Its list is the same object
                // getVideoIds returned, so earlier callers see the new id at once, before the save
                // completes.
                mCachedIds.add(user, video.getId());
            }

            // add video to parse user
            user.addUnique(FIELD_VIDEOS, video.getId());

            JSONObject videoMetaInfo = new JSONObject();
            videoMetaInfo.put("videoId", video.getId());
            // The publish date is turned into a string by concatenation, which matches the
            // getString reads of timeStamp elsewhere.
            videoMetaInfo.put(FIELD_TIMESTAMP, video.getPublishDate() + "");

            // getJSONArray gives null when the field is absent, so the first published video
            // starts a new array.
            JSONArray userVideos = user.getJSONArray(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS);
            if (userVideos == null) {
                userVideos = new JSONArray();
            }
            userVideos.put(videoMetaInfo);
            // The array is put back so the new or extended array is what the save below writes.
            user.put(FIELD_PUBLISHED_VIDEOS, userVideos);

            user.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        DefaultLogger.e(TAG, "addVideoToParseUser: error - " + e);
                    } else {
                        DefaultLogger.d(TAG, "addVideoToParseUser: videoId has been saved - " + video.getId());
                    }
                }
            });

        } catch (Exception e) {
            DefaultLogger.e(TAG, "addVideoToParseUser: Error adding video - " + e);
        }
    }

    /**
     * For simple data caching to reduce number of parse queries
     */
    private static CachedVideoIds mCachedIds;

    /**
     * Cache entry that matches users by username rather than by object identity, so a fresh
     * ParseUser instance for the same account still hits.
     */
    private static class CachedVideoIds {
        public String currentUser;
        public List<String> userVideoIds;

        /**
         * Keeps the given list reference without copying it, so the caller of getVideoIds and the
         * cache share one mutable list.
         */
        private CachedVideoIds(ParseUser user, List<String> userVideoIds) {
            currentUser = user.getUsername();
            this.userVideoIds = userVideoIds;
        }

        /**
         * False for a null user, so add and remove do nothing without a user.
         */
        public boolean isUser(ParseUser user) {
            return ((user != null) && (user.getUsername().equals(currentUser)));
        }

        /**
         * Ignored when the user is not the cached one, leaving the cache for another user
         * untouched. No duplicate check is made.
         */
        public void add(ParseUser user, String videoId) {
            if (isUser(user)) {
                userVideoIds.add(videoId);
            }
        }

        /**
         * List.remove(Object) drops only the first matching id.
         */
        public void remove(ParseUser user, String videoId) {
            if (isUser(user)) {
                userVideoIds.remove(videoId);
            }
        }
    }

    /**
     * @param user  the ParseUser to update
     * @param video the video to remove
     */
    public static void removeVideoFromParseUser(final ParseUser user, final VideoData video) {
        if (user == null) {
            DefaultLogger.w(TAG, "removeVideoFromParseUser: User not logged in, cannot update users's video list");
            return;
        }

        try {
            // remove videoId from cached list
            if (mCachedIds != null) {
                mCachedIds.remove(user, video.getId());
            }

            // remove video from parse user
            user.removeAll(FIELD_VIDEOS, Arrays.asList(video.getId()));
            JSONArray userPubVideos = user.getJSONArray(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS);
            // The LinkedHashMap keyed by videoId rebuilds the list in first-seen order and
            // collapses repeats, with a later entry's timestamp replacing an earlier one. Example:
            // [A@1, B@2, A@3] becomes {A:3, B:2}; removing B writes [A@3].
            Map<String, VideoMetaInfo> videoIds = new LinkedHashMap<String, VideoMetaInfo>(4);
            if (userPubVideos != null) {
                for (int i = 0; i < userPubVideos.length(); i++) {
                    JSONObject viObj = userPubVideos.getJSONObject(i);
                    // An entry missing either key throws a JSONException that ends the whole
                    // method in the catch below. By then the cache and FIELD_VIDEOS have already
                    // been changed in memory, but no save has been started.
                    VideoMetaInfo videoMetaInfo = new VideoMetaInfo(viObj.getString(ParseToolsGalsalio.FIELD_TIMESTAMP), viObj.getString("videoId"));
                    videoIds.put(videoMetaInfo.videoId, videoMetaInfo);
                }
                videoIds.remove(video.getId());
            }

            // When publishedVideos was absent, the map is empty and an empty array is written.
            List<VideoMetaInfo> vList = new ArrayList<VideoMetaInfo>(videoIds.values());
            JSONArray videoArray = new JSONArray();
            for (int i = 0; i < vList.size(); i++) {
                JSONObject videoMetaInfo = new JSONObject();
                videoMetaInfo.put("videoId", vList.get(i).videoId);
                videoMetaInfo.put(FIELD_TIMESTAMP, vList.get(i).timeStamp);
                videoArray.put(videoMetaInfo);
            }

            user.put(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS, videoArray);
            user.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        DefaultLogger.e(TAG, "removeVideoFromParseUser: error - " + e);
                    } else {
                        DefaultLogger.d(TAG, "removeVideoFromParseUser: videoId has been removed - " + video.getId());
                    }
                }
            });

        } catch (Exception e) {
            DefaultLogger.e(TAG, "removeVideoFromParseUser: Error removing video - " + e);
        }
    }

    /**
     * Two-stage upload: the file is saved first, and only on success is it attached to the user
     * and the user saved. The user must be non-null by the time the callback runs. The file name
     * is fixed whatever the byte format.
     */
    public static void uploadParseUserIcon(final ParseUser user, byte[] inputData) {
        final ParseFile iconPicture = new ParseFile("profilePic.png", inputData);
        iconPicture.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    user.put(FIELD_PIC, iconPicture);
                    user.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                DefaultLogger.d(TAG, "Icon picture was uploaded and attached successfully to Parse User");
                            } else {
                                // A failed user save is only printed; the uploaded file stays on
                                // the server without being attached.
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    DefaultLogger.d(TAG, "Icon picture could NOT be uploaded to Parse");
                    e.printStackTrace();
                }
            }

        });
    }

    // Calls parse to get the parse object User associated with the username
    public static ParseUser getExternalParseUser(String username) {
        ParseUser other = null;
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo(FIELD_UNAME, username);
        try {
            List<ParseUser> list = query.find();
            if (list.size() == 1) {
                other = list.get(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return other;
    }

    // Calls parse to get the parse User objects associated with the usernames
    public static List<ParseUser> getExternalParseUsers(List<String> usernames) {
        List<ParseUser> others = null;
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn(FIELD_UNAME, usernames);
        try {
            others = query.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return others;
    }

    /**
     * Asynchronous form that hands the whole result list to the callback, with no exactly-one
     * filter.
     */
    public static void getExternalParseUser(FindCallback<ParseUser> c, String username) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo(FIELD_UNAME, username);
        query.findInBackground(c);
    }

    /**
     * Blocking. It returns the users whose fbId is in the list, or null when the query throws.
     */
    public static List<ParseUser> getFacebookParseUsers(List<String> facebookIds) {
		List<ParseUser> others = null;
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn(FIELD_FACEBOOK_ID, facebookIds);
        try {
            others = query.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return others;
		
	}

    /**
     * Cleans the input by trimming it and removing every non-word character (anything but letters,
     * digits and underscore), so "jo.hn " becomes "john". This also keeps regex metacharacters out
     * of whereMatches. If nothing is left, onActionFailed runs at once and no query is made.
     */
    public static void getSuggestedParseUsers(String username, final ParseFindCallback callback) {
        String searchWord;
        if (TextUtils.isEmpty(username))
            searchWord = "";
        else
            searchWord = username.trim().replaceAll("\\W", "");


        if (!TextUtils.isEmpty(searchWord)) {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Case-insensitive regex match, so the term can appear anywhere in the username.
            query.whereMatches(FIELD_UNAME, searchWord, "i");

            // Final copy so the anonymous callback can capture the cleaned term for sorting.
            final String s = searchWord;
            query.findInBackground(new FindCallback<ParseUser>() {
                // When the query succeeds but gives a null list, neither callback method runs.
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if (callback != null && objects != null) {
                            List<GalsalioUser> users = new ArrayList<GalsalioUser>(4);

                            for (int i = 0; i < objects.size(); i++) {
                                ParseUser puser = objects.get(i);
                                // Each result is rebuilt from its username alone; users whose type
                                // comes out as PRIVATE_LOGGED_USER are left out of the results.
                                GalsalioUser suser = new GalsalioUser(puser.getUsername());
                                if (suser.getType() != GalsalioUser.UserType.PRIVATE_LOGGED_USER) {
                                    users.add(suser);
                                }
                            }

                            // Puts usernames that start with the term first, each group sorted
                            // alphabetically. For the term "an", [bran, anna, andy] becomes [andy,
                            // anna, bran].
                            SearchResultsPrioritizer comparator = new SearchResultsPrioritizer(s);
                            Collections.sort(users, comparator);

                            callback.onActionSuccess(users);
                        }
                    } else if (callback != null) {
                        callback.onActionFailed();
                    }
                }
            });

        } else if (callback != null) {
            callback.onActionFailed();
        }
    }

    /**
     * returns a list of video id's from parse, and update the user videoIds local if found in parse
     *
     * @param parseUser the @ParseUser whose property we want
     * @return the list of video ids from parse
     */
    public static List<String> getVideoIds(ParseUser parseUser) {
        List<String> videoIds;

        if (parseUser == null)
            videoIds = new ArrayList<String>();
        else if ((mCachedIds != null) && (mCachedIds.isUser(parseUser)))
            videoIds = mCachedIds.userVideoIds;
        else {
            videoIds = getVideoIdsFromParse(parseUser);
            mCachedIds = new CachedVideoIds(parseUser, videoIds);
        }

        return videoIds;
    }

    /**
     * Blocking. fetchIfNeeded loads the user only when its data is not yet available. Ids come
     * back in stored order. On an error the ids read so far are kept, and the failure is only
     * logged.
     */
    public static List<String> getVideoIdsFromParse(ParseUser parseUser) {
        List<String> videoIds = new ArrayList<String>();

        if (parseUser != null) {
            try {
                parseUser.fetchIfNeeded();
                JSONArray pVideos = parseUser.getJSONArray(ParseToolsGalsalio.FIELD_VIDEOS);
                if (pVideos != null) {
                    for (int i = 0; i < pVideos.length(); i++) {
                        videoIds.add(pVideos.getString(i));
                    }
                }
            } catch (Exception e) {
                DefaultLogger.e(TAG, "getVideoIds: Error - " + e);
			}
		}
		return videoIds;
	}

    /**
     * returns a list of user following from parse
     *
     * @param parseUser the @ParseUser whose property we want
     * @return the following map, or null if no user is given
     */
    public static Map<String, Object> getFollowingUsers(ParseUser parseUser) {
        Map<String, Object> fUsers = null;

        if (parseUser == null)
            fUsers = null;
        else {
            fUsers = new HashMap<String, Object>();
            try {
                parseUser.fetchIfNeeded();
                if (parseUser.getMap(ParseToolsGalsalio.FIELD_FOLLOWING) != null)
                    fUsers = parseUser.getMap(ParseToolsGalsalio.FIELD_FOLLOWING);
            } catch (ParseException e) {
                DefaultLogger.e(TAG, "getFollowingFromParse: Error - " + e);
            }
        }

        return fUsers;
    }

    /**
     * returns the Follower record of a user from parse, merging duplicate records
     *
     * @param parseUser the username whose followers we want
     * @return the Follower object, or null on error
     */
    public static ParseObject getUserFollowers(String parseUser, boolean mergeAndWrite) {
        ParseObject pFollowers = null;
        if (parseUser == null || parseUser.isEmpty()) {
            return pFollowers;
        }
        pFollowers = new ParseObject(FIELD_TABLE_FOLLOWER);
        try {
            // Get follower list for given username
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(FIELD_TABLE_FOLLOWER);
            query.whereEqualTo(FIELD_USER, parseUser);
            List<ParseObject> pFollowerList = query.find();
            // Rows after the first are duplicates for the same username and are folded into it.
            if (pFollowerList != null && pFollowerList.size() > 0) {
                // Assign first result from parse as our base object
                pFollowers = pFollowerList.get(0);

                // Add/Update followers map of the remaining follower list to the first object list
                Map<String, Object> fUsers = null;
                if (pFollowers.getMap(FIELD_FOLLOWERS) != null)
                    fUsers = pFollowers.getMap(FIELD_FOLLOWERS);
                else
                    fUsers = new HashMap<String, Object>();

                for (int i = 1; i < pFollowerList.size(); i++) {
                    ParseObject pUserFollower = pFollowerList.get(i);
                    if (pUserFollower.getMap(FIELD_FOLLOWERS) != null)
                        fUsers.putAll(pUserFollower.getMap(FIELD_FOLLOWERS));
                }

                // Update our first result
                pFollowers.put(FIELD_FOLLOWERS, fUsers);
                // Delete refs to follower list and write based on consolidation of records in method call
                if (mergeAndWrite) {
                    // With mergeAndWrite set, rows 2 to n are deleted in the background. This is
                    // only safe because the caller then saves the merged first row; otherwise
                    // their followers would be lost.
                    List<ParseObject> dList = new ArrayList<ParseObject>(4);
                    for (int i = 1; i < pFollowerList.size(); i++) {
                        dList.add(pFollowerList.get(i));
                    }
                    if (dList.size() > 0) {
                        ParseObject.deleteAllInBackground(dList, new DeleteCallback() {
                            public void done(ParseException e) {
                                DefaultLogger.e(TAG, "getUserFollowers: Error - " + e);
                            }
                        });
                    }
                }
            }
        } catch (ParseException e) {
            DefaultLogger.e(TAG, "getFollowingFromParse: Error -  " + e);
            // Treated like "no row yet", so the caller can still create one.
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
                pFollowers = new ParseObject(FIELD_TABLE_FOLLOWER);
            else
                pFollowers = null;
        }

        return pFollowers;
    }

    /**
     * Read-only view (no duplicate deletion). It never returns null: when there is no row, no map
     * or an error, it returns an empty map.
     */
    public static Map<String, Object> getUserFollowersMap(String parseUser) {
        Map<String, Object> myFollowersMap = null;

        ParseObject pFollowing = getUserFollowers(parseUser, false);
        if ((pFollowing != null) && (pFollowing.getMap(FIELD_FOLLOWERS) != null)) {
            myFollowersMap = pFollowing.getMap(FIELD_FOLLOWERS);
        } else {
            // User has not been found or has no followers list in Parse
            myFollowersMap = new HashMap<String, Object>(4);
        }
        return myFollowersMap;
    }

    /**
     * Reads the following map of the user found by a blocking lookup on username. It gives an
     * empty map when no single user matches or the field is missing.
     */
    public static Map<String, Object> getUserFollowingMap(String username) {
        Map<String, Object> myFollowersMap = null;

        ParseObject pFollowing = getExternalParseUser(username);
        if ((pFollowing != null) && (pFollowing.getMap(FIELD_FOLLOWING) != null)) {
            myFollowersMap = pFollowing.getMap(FIELD_FOLLOWING);
        } else {
            // User has not been found or has no following list in Parse
            myFollowersMap = new HashMap<String, Object>(4);
        }
        return myFollowersMap;
    }

    /**
     * @param parseUser the @ParseUser to update
     */
    public static void addUUIDIfNecessary(final ParseUser parseUser, final String uuid) {
        if (parseUser == null) {
            DefaultLogger.w(TAG, "addUUIDIfNecessary: User not logged in, cannot update user");
            return;
        }

        try {
            DefaultLogger.d(TAG, "addUUIDIfNecessary: updating...  " + uuid);
            if (!parseUser.has(FIELD_UUID)) {
                parseUser.addUnique(FIELD_UUID, uuid);
                parseUser.saveInBackground();
            }

            DefaultLogger.d(TAG, "addUUIDIfNecessary: uuid updated : " + uuid);
        } catch (Exception e) {
            DefaultLogger.e(TAG, "addUUIDIfNecessary: Error updating uid - " + e);
        }
    }

    /**
     * @param u        the following user @GalsalioUser
     * @param followed the followed username
     */
    public static void updateFollower(final GalsalioUser u, final String followed, final boolean unfollow, final ParseActionCallback callback) {
        if ((u == null) || (u.getUsername() == null) || (u.getUsername().equals(followed))) {
            DefaultLogger.w(TAG, "User not logged in or user following himself, cannot update Parse table");
            return;
        }

        try {
            DefaultLogger.d(TAG, "following user " + followed + " : updating...  ");

            // A null Parse user leads to an exception at getMap below; it is caught at the end and
            // reported as false.
            final ParseUser me = u.getParseUser();

            // Update/Create Follower record for user being followed
            final ParseObject pUserFollowers = ParseToolsGalsalio.getUserFollowers(followed, true);
            // Null means the Follower query failed with an error other than OBJECT_NOT_FOUND, so
            // nothing is written.
            if (pUserFollowers == null) {
                if (callback != null)
                    callback.onActionCompleted(false);
            } else {
                // Get followers map or new map if one does not exist
                Map<String, Object> fUsers = null;
                if (pUserFollowers.getMap(FIELD_FOLLOWERS) != null)
                    fUsers = pUserFollowers.getMap(FIELD_FOLLOWERS);
                else
                    fUsers = new HashMap<String, Object>();

                // Update user record for the "me" user to add to following map or remove it based on an unfollow
                Map<String, Object> fMeUsers = me.getMap(ParseToolsGalsalio.FIELD_FOLLOWING);
                // An unfollow removes the link from both maps. The follower's map is put back only
                // when it held the key.
                if (unfollow) {
                    if ((fMeUsers != null) && (fMeUsers.containsKey(followed))) {
                        fMeUsers.remove(followed);
                        me.put(ParseToolsGalsalio.FIELD_FOLLOWING, fMeUsers);
                    }
                    if (fUsers.containsKey(u.getUsername())) {
                        fUsers.remove(u.getUsername());
                    }
                } else {
                    // Follow times are the current millisecond time as a string, written only when
                    // the key is absent, so an existing follow keeps its first time.
                    if (fMeUsers == null) {
                        fMeUsers = new HashMap<String, Object>(4);
                        fMeUsers.put(followed, String.valueOf(System.currentTimeMillis()));
                        me.put(ParseToolsGalsalio.FIELD_FOLLOWING, fMeUsers);
                    } else if (!fMeUsers.containsKey(followed)) {
                        fMeUsers.put(followed, String.valueOf(System.currentTimeMillis()));
                        me.put(ParseToolsGalsalio.FIELD_FOLLOWING, fMeUsers);
                    }

                    // Update Follower list for "followed" user by adding the me user
                    if (!fUsers.containsKey(u.getUsername())) {
                        fUsers.put(u.getUsername(), String.valueOf(System.currentTimeMillis()));
                    }
                }

                //Write changes to parse :)
                pUserFollowers.put(FIELD_FOLLOWERS, fUsers);
                // Setting the user field every time gives a new row from getUserFollowers its
                // owner.
                pUserFollowers.put(FIELD_USER, followed);

                // The follower is saved first; if that save fails, the Follower row is not saved,
                // and the callback reports false.
                me.saveInBackground(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            DefaultLogger.d(TAG, "Update of following user table " + followed + " : succeeded!! ");
                            pUserFollowers.saveInBackground(new SaveCallback() {

                                @Override
                                public void done(ParseException e1) {
                                    if (e1 == null) {
                                        DefaultLogger.d(TAG, "Update of follower in Follower table " + followed + " : succeeded ");
                                        if (callback != null)
                                            callback.onActionCompleted(true);
                                    } else {
                                        DefaultLogger.d(TAG, "Update of follower in Follower table " + followed + " : failed ");
                                        e1.printStackTrace();
                                        if (callback != null)
                                            callback.onActionCompleted(false);
                                    }
                                }
                            });
                        } else {
                            DefaultLogger.d(TAG, "following user " + followed + " : failed " + e.getMessage());
                            if (callback != null)
                                callback.onActionCompleted(false);
                        }
                    }
                });
            }

        } catch (Exception e) {
            DefaultLogger.e(TAG, "Error updating following user - " + e);
            if (callback != null)
                callback.onActionCompleted(false);
        }
    }

    /**
     * Blocking: it reads the following map, queries those users, then collects video ids. From
     * each user it takes up to 5 ids from the end of FIELD_VIDEOS with timestamp "0", then all
     * published entries, which replace matching ids with real timestamps. For a null user it
     * returns an empty HashMap.
     */
    public static Map<String, VideoMetaInfo> getFollowersVideoIds(ParseUser parseUser) {
        Map<String, VideoMetaInfo> videoIds;

        if (parseUser == null)
            videoIds = new HashMap<String, VideoMetaInfo>(4);
        else {
            videoIds = new LinkedHashMap<String, VideoMetaInfo>(4);
            Map<String, Object> userFollowings = getFollowingUsers(parseUser);
            if ((userFollowings != null) && (userFollowings.size() > 0)) {
                List<String> usersList = new ArrayList<String>(userFollowings.keySet());
                List<ParseUser> others = ParseToolsGalsalio.getExternalParseUsers(usersList);
                if ((others != null) && (others.size() > 0)) {
                    for (ParseUser user : others) {
                        try {
                            JSONArray userVideos = user.getJSONArray(ParseToolsGalsalio.FIELD_VIDEOS);
                            if (userVideos != null) {
                                int videoCount = 0;
                                // Counting down from the end takes the last 5 ids stored, newest
                                // first when ids were appended in order.
                                for (int i = (userVideos.length() - 1); i >= 0; i--) {
                                    VideoMetaInfo videoMetaInfo = new VideoMetaInfo("0", userVideos.getString(i));
                                    videoIds.put(videoMetaInfo.videoId, videoMetaInfo);
                                    videoCount++;
                                    if (videoCount >= 5)
                                        break;
                                }
                            }

                            userVideos = user.getJSONArray(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS);
                            if (userVideos != null) {
                                for (int i = 0; i < userVideos.length(); i++) {
                                    JSONObject viObj = userVideos.getJSONObject(i);
                                    // The LinkedHashMap keeps each id in its first position while
                                    // the timestamp is updated. With videos [v1..v7] and published
                                    // [{v7,t7},{v8,t8}], the order is v7,v6,v5,v4,v3,v8, and v7
                                    // gets t7.
                                    VideoMetaInfo videoMetaInfo = new VideoMetaInfo(viObj.getString(ParseToolsGalsalio.FIELD_TIMESTAMP), viObj.getString("videoId"));
                                    videoIds.put(videoMetaInfo.videoId, videoMetaInfo);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return videoIds;
    }

    // migrates videos from complete id's to ids with timestamps
    public static void migrateVideos(final ParseUser user, VideoRestAPI restApi, final ParseActionCallback callback) {
        if (user != null) {
            try {
                JSONArray userPubVideos = user.getJSONArray(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS);
                JSONArray userVideos = user.getJSONArray(ParseToolsGalsalio.FIELD_VIDEOS);

                // Migration runs when publishedVideos is missing or empty, or when FIELD_VIDEOS
                // exists and the two lengths differ. For example, 3 ids against 2 published
                // entries triggers it; matching lengths report true at once.
                if ((userPubVideos == null) ||
                        ((userPubVideos != null) && (userPubVideos.length() == 0) ||
                                ((userVideos != null) && (userPubVideos != null) && (userVideos.length() != userPubVideos.length())))) {

                    List<String> videoIds = new ArrayList<String>(4);
                    if (userVideos != null) {
                        // Ids are collected newest first by reading from the end of the array.
                        for (int i = (userVideos.length() - 1); i >= 0; i--) {
                            videoIds.add(userVideos.getString(i));
                        }
                    }
                    if (videoIds.size() > 0) {
                        // The callback reports the save below, or false when the REST call fails or
                        // returns no videos. No callback runs when there are no ids.
                        restApi.getVideosDetails(videoIds, new VideoRestAPI.IOnVideosListener() {

                            @Override
                            public void onVideos(VideosQueryResult result) {
                                if ((result != null) && result.success) {
                                    DefaultLogger.i(TAG, "migrateVideos search success  count=" + result.getVideos().length);
                                    if (result.getVideos().length > 0) {
                                        List<ServerVideoData> videos = Arrays.asList(result.getVideos());
                                        try {
                                            JSONArray videoArray = new JSONArray();
                                            for (int i = 0; i < videos.size(); i++) {
                                                ServerVideoData video = videos.get(i);

                                                JSONObject videoMetaInfo = new JSONObject();
                                                videoMetaInfo.put("videoId", video.getId());
                                                videoMetaInfo.put(ParseToolsGalsalio.FIELD_TIMESTAMP, video.getPublishDate() + "");

                                                videoArray.put(videoMetaInfo);
                                            }

                                            // The server results replace the whole published list,
                                            // in the order the server returned them.
                                            user.put(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS, videoArray);
                                            user.saveInBackground(new SaveCallback() {

                                                @Override
                                                public void done(ParseException e) {
                                                    if (e != null) {
                                                        DefaultLogger.e(TAG, "migrateVideos: error - " + e);
                                                        if (callback != null)
                                                            callback.onActionCompleted(false);
                                                    } else {
                                                        DefaultLogger.d(TAG, "migrateVideos: done");
                                                        if (callback != null)
                                                            callback.onActionCompleted(true);
                                                    }
                                                }
                                            });
                                            // Returning here prevents the false callback below
                                            // after a save has been started.
                                            return;

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (callback != null)
                                    callback.onActionCompleted(false);
                            }
                        });
                    }
                } else if (callback != null) {
                    // already migrated
                    callback.onActionCompleted(true);
                }
            } catch (JSONException e) {
                // A JSONException while reading the user's arrays is only printed, and no callback
                // runs.
                e.printStackTrace();
            }

        }
    }

    /**
     * Syncs owned bundles and ordered stories and saves once. First it adds locally owned bundles
     * to the owned map. A bundle then counts as covered when any story already in the ordered list
     * belongs to it. Each uncovered owned bundle has all its stories appended. Example: ordered
     * [10], story 10 in bundle 2, owned {2, 5}, bundle 5 stories 20 and 21: the ordered list
     * becomes [10, 20, 21].
     */
    public static void migrateOwnedBundlesAndStories(final GalsalioUser galsalioUser, final ContentJSONModel model, final Context context,
                                                     final ParseActionCallback callback) {
        // galsalioUser is used before any null check, so it must be non-null.
        final ParseUser meParse = galsalioUser.getParseUser();

        if ((meParse != null) && (model != null)) {
            Map<String, Object> ownedBundles = galsalioUser.getOwnedBundles();
            Map<String, Boolean> coveredBundles = new HashMap<String, Boolean>(4);

            ArrayList<String> orderedStoryIds = galsalioUser.getOrderedStories();
            // Runs first so that bundles it adds are included in the coverage pass below.
            mergeParseData(ownedBundles, context, galsalioUser, model);

            // Move through stories to pull bundle from local model and then check if bundle is owned
            // Purpose is to build up coveredBundles structure so that we can later add the remaining owned bundle stories
            // to the ordered stories.
            for (String storyId : orderedStoryIds) {
                // Story and bundle ids must be numeric strings; a NumberFormatException from
                // Integer.valueOf leaves this method uncaught.
                CharStory st = model.getStory(Integer.valueOf(storyId));
                if (st != null) {
                    String bundleId = String.valueOf(st.getBundleId());
                    if (ownedBundles.containsKey(bundleId)) {
                        coveredBundles.put(bundleId, true);
                    }
                }
            }

            // Move through the bundles and add any stories that have yet to be covered.
            for (String bundleId : ownedBundles.keySet()) {
                if (!coveredBundles.containsKey(bundleId)) {
                    CharBundle b = model.getBundle(Integer.valueOf(bundleId));
                    if (b != null) {
                        for (CharStory s : b.getStories()) {
                            orderedStoryIds.add(String.valueOf(s.storyId));
                        }
                    }
                }
            }

            // The maps and list are the user's own instances, changed in place before being put
            // back for the save.
            meParse.put(FIELD_OWNED_BUNDLES, ownedBundles);
            meParse.put(FIELD_ORDERED_STORIES, orderedStoryIds);

            meParse.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (callback == null) {
                        return;
                    }
                    if (e == null) {
                        callback.onActionCompleted(true);
                    } else {
                        callback.onActionCompleted(false);
                    }
                }
            });
        } else if (callback != null) {
            callback.onActionCompleted(false);
        }
    }

    /**
     * Updates the Parse User bundles and stories, given that the user has just added a new story
     * for some bundle.
     */
    public static void updateParseBundlesStories(final CharBundle bundle, final CharStory story, final GalsalioUser myGalsalioUser) {
        final ParseUser me = myGalsalioUser.getParseUser();

        updateOwnedBundles(String.valueOf(bundle.bundleId), myGalsalioUser);

        updateOrderedStories(bundle, story, myGalsalioUser);

        me.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null)
                    DefaultLogger.d(TAG, "Owned Bundle " + bundle.bundleId + " successfully updated on Parse");
            }
        });
    }

    /**
     * Adds the bundle with the current millisecond time only when it is absent, so the first time
     * it was owned is kept. Returns quietly without a user.
     */
    private static void updateOwnedBundles(String bundleId, GalsalioUser myGalsalioUser) {
        if ((myGalsalioUser == null) || (myGalsalioUser.getParseUser() == null)) {
            return;
        }

        ParseUser me = myGalsalioUser.getParseUser();

        Map<String, Object> ownedBundles = myGalsalioUser.getOwnedBundles();
        if (!ownedBundles.containsKey(bundleId)) {
            ownedBundles.put(bundleId, String.valueOf(System.currentTimeMillis()));
            me.put(FIELD_OWNED_BUNDLES, ownedBundles);
        }
    }

    /**
     * Puts the story ID at the front of the Parse orderedStories field in order to keep
     * track of order.
     *
     * @param bundle The story bundle, if the story is null, insert all stories for this bundle to the orderedStories
     */
    public static void updateOrderedStories(CharBundle bundle, CharStory story, GalsalioUser me) {
        boolean updateAll = story == null ? true : false;
        List<String> orderedStories = me.getOrderedStories();

        List<String> allBundleStories = new ArrayList<String>(bundle.getStories().size());

        if (updateAll) {
            for (CharStory cs : bundle.getStories()) {
                if (orderedStories.contains(String.valueOf(cs.storyId))) {
                    // Removing first keeps each id once when it moves to the front; remove(Object)
                    // drops only the first occurrence.
                    orderedStories.remove(String.valueOf(cs.storyId));
                }
                allBundleStories.add(String.valueOf(cs.storyId));
            }

            orderedStories.addAll(0, allBundleStories);
        } else {
            // Remove it from current position to put it back on the front
            if (orderedStories.contains(String.valueOf(story.storyId))) {
                orderedStories.remove(String.valueOf(story.storyId));
            }

            orderedStories.add(0, String.valueOf(story.storyId));
        }

        me.getParseUser().put(FIELD_ORDERED_STORIES, orderedStories);
    }


    /**
     * Replaces the whole ordered list with ids and saves. The callback gets false without a Parse
     * user, and otherwise reports the save result.
     */
    public static void updateOrderedStories(List<String> ids, GalsalioUser me, final ParseActionCallback callback) {
        ParseUser meParse = me.getParseUser();

        if (meParse == null) {
            if (callback != null) {
                callback.onActionCompleted(false);
            }
            return;
        }

        me.getParseUser().put(FIELD_ORDERED_STORIES, ids);
        meParse.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (callback == null) {
                    return;
                }
                if (e == null) {
                    callback.onActionCompleted(true);
                } else {
                    callback.onActionCompleted(false);
                }
            }
        });
    }

    /**
     * Changes parseOwnedBundles in place: a bundle that is owned locally, missing from the map and
     * not fixed-position is added with the current millisecond time. The opposite case, owned on
     * Parse but not locally, is only logged and nothing changes locally.
     */
    public static void mergeParseData(Map<String, Object> parseOwnedBundles,
                                      Context context, GalsalioUser galsalioUser, ContentJSONModel contentModel) {
        // Add locally owned bundles that are missing from the Parse ownedBundles map
        ContentUpdateManager helper = new ContentUpdateManager(context);
        for (CharBundle bundle : contentModel.bundles) {
            String bundleId = String.valueOf(bundle.bundleId);

            if (bundle.isOwned() && (!parseOwnedBundles.containsKey(bundleId))
                    && (!bundle.isFixedPosition())) {
                parseOwnedBundles.put(String.valueOf(bundle.bundleId),
                        String.valueOf(System.currentTimeMillis()));
                DefaultLogger.d(TAG, "Owned Bundle " + bundle.bundleId + " added to ownedBundles Map");
            } else if (!bundle.isOwned() && parseOwnedBundles.containsKey(bundleId)) {
                // Owned on Parse but not in our local db
                DefaultLogger.d(TAG, "Parse ownedBundle " + bundle.bundleId + " marked as Owned in our local db");
            }
        }
        // The helper is disposed only when the loop finishes without throwing.
        helper.dispose();
    }


    /**
     * Blocking fetch when needed. It returns null for a null user, a failed fetch or a missing
     * fbId.
     */
    public static String getUserFacebookId(ParseUser parseUser) {
        String fuId = null;

        if (parseUser != null) {
            try {
                parseUser.fetchIfNeeded();
                fuId = (String) parseUser.get(FIELD_FACEBOOK_ID);
            } catch (ParseException e) {
                DefaultLogger.e(TAG, "getUserFacebookId: Error - " + e);
            }
        }

        return fuId;
    }


    /**
     * @param parseUser the @ParseUser to update
     * @param fbu       the facebook user id
     */
    public static void updateUserFacebookId(final ParseUser parseUser, final String fbu) {
        if ((parseUser == null) || (TextUtils.isEmpty(fbu))) {
            return;
        }

        parseUser.put(FIELD_FACEBOOK_ID, fbu);
        parseUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    DefaultLogger.d(TAG, "updateUserFacebookId: success");
                } else {
                    DefaultLogger.e(TAG, "updateUserFacebookId: Error - " + e);
                }
            }
        });
    }


    /**
     * @param parseUser the @ParseUser to update
     * @param videoIds  the list of video ids to update with
     */
    public static void updateVideosToParseUser(final ParseUser parseUser, final List<VideoMetaInfo> videoIds, final ParseActionCallback callback) {
        if (parseUser == null) {
            DefaultLogger.w(TAG, "updateVideoToParseUser: User not logged in, cannot update users's video list");
            return;
        }

        try {
            JSONArray userVideos = parseUser.getJSONArray(FIELD_VIDEOS);
            if (userVideos == null) {
                userVideos = new JSONArray();
            }

            List<String> currVideoList = new ArrayList<String>(4);
            for (int i = 0; i < userVideos.length(); i++) {
                // Elements are compared as strings through toString.
                currVideoList.add(userVideos.get(i).toString());
            }

            JSONArray userMigratedVideos = parseUser.getJSONArray(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS);
            if (userMigratedVideos == null) {
                userMigratedVideos = new JSONArray();
            }

            // Maps already-published ids to their timestamps, so only ids not yet published get a
            // new entry.
            Map<String, String> currVideoMap = new HashMap<String, String>(4);
            for (int i = 0; i < userMigratedVideos.length(); i++) {
                JSONObject videoMetaInfoObj = (JSONObject) userMigratedVideos.get(i);
                currVideoMap.put(videoMetaInfoObj.getString("videoId"), videoMetaInfoObj.getString(FIELD_TIMESTAMP));
            }


            // add video  not already in list
            if ((videoIds != null) && (videoIds.size() > 0)) {
                for (int i = 0; i < videoIds.size(); i++) {
                    VideoMetaInfo videoMetaInfo = videoIds.get(i);

                    if (videoMetaInfo != null) {
                        if (!currVideoList.contains(videoMetaInfo.videoId)) {
                            userVideos.put(videoMetaInfo.videoId);
                        }

                        if (!currVideoMap.containsKey(videoMetaInfo.videoId)) {
                            JSONObject videoMetaInfoObj = new JSONObject();
                            videoMetaInfoObj.put("videoId", videoMetaInfo.videoId);
                            // Stored as a string, matching the getString reads elsewhere.
                            videoMetaInfoObj.put(FIELD_TIMESTAMP, videoMetaInfo.timeStamp + "");
                            userMigratedVideos.put(videoMetaInfoObj);
                        }

                    }
                }
            }

            parseUser.put(FIELD_VIDEOS, userVideos);
            parseUser.put(ParseToolsGalsalio.FIELD_PUBLISHED_VIDEOS, userMigratedVideos);

            parseUser.saveInBackground(new SaveCallback() {

                /**
                 * The first argument will be <code>null</code> if the save succeeded, or an exception if the save failed.
                 *
                 * @param e The exception raised by the save, or <code>null</code> if it succeeded.
                 */
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        DefaultLogger.e(TAG, "updateVideoToParseUser: error - " + e);
                        if (callback != null) {
                            callback.onActionCompleted(false);
                        }
                    } else {
                        DefaultLogger.d(TAG, "updateVideoToParseUser: success");
                        if (callback != null) {
                            callback.onActionCompleted(true);
                        }
                    }
                }
            });

        } catch (Exception e) {
            DefaultLogger.e(TAG, "updateVideoToParseUser: error updating videos - " + e);
            if (callback != null) {
                callback.onActionCompleted(false);
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns all bytes; an empty stream gives
     * an empty array. The stream is left open for the caller to close.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;

        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Orders search results by whether the username starts with the term, then alphabetically,
     * ignoring case as the query does.
     */
    private static class SearchResultsPrioritizer implements Comparator<GalsalioUser> {
        private String mPrioritizedSearchTerm;

        public SearchResultsPrioritizer(String priorityWord) {
            // The term is lowercased once here; usernames are lowercased on each compare.
            mPrioritizedSearchTerm = priorityWord.toLowerCase();
        }

        @Override
        public int compare(GalsalioUser lhs, GalsalioUser rhs) {
            String lhsUName = lhs.getUsername().toLowerCase();
            String rhsUName = rhs.getUsername().toLowerCase();

            if (lhsUName.startsWith(mPrioritizedSearchTerm) &&
                    rhsUName.startsWith(mPrioritizedSearchTerm)) {
                return lhsUName.compareTo(rhsUName);
            } else if (lhsUName.startsWith(mPrioritizedSearchTerm)) {
                return -1;
            } else if (rhsUName.startsWith(mPrioritizedSearchTerm)) {
                return 1;
            } else {
                return lhsUName.compareTo(rhsUName);
            }
        }
    }

    /**
     * Receives true only when the whole operation, including any background save, succeeded.
     */
    public interface ParseActionCallback {
        void onActionCompleted(boolean result);
    }

    /**
     * onActionSuccess gets the filtered, sorted user list; onActionFailed runs for an empty term
     * or a query error.
     */
    public interface ParseFindCallback {
        void onActionSuccess(List<GalsalioUser> users);

        void onActionFailed();
    }

}
