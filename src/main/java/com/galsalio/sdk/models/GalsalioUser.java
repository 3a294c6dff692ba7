/*
 * Holds one profile user as seen from the current signed-in Parse account, and reads that user's
 * stored profile fields. The constructor compares the given name with ParseUser.getCurrentUser()
 * and sorts it into one of three kinds: the signed-in name itself, another name, or no name. Only
 * the first kind gets a ParseUser right away. For the others, getParseUser looks one up by name
 * through ParseToolsGalsalio and caches it, and setParseUser switches the object to the current
 * account. The bundle, voucher and story getters read from whichever ParseUser is held at the
 * time.
 */
package com.galsalio.sdk.models;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.parse.ParseToolsGalsalio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for storing logged/visited profile user details
 */
public class GalsalioUser {
    public static final String TAG = DefaultLogger.makeLogTag(GalsalioUser.class);
    public static final String USER_ICON_BASE_URL_TAG = "USER_ICON_BASE_URL_TAG";

    /**
     * Only ANONYMOUS_USER counts as not logged in for isLoggedIn; the other two kinds differ only
     * in whether the name is the current account's.
     */
    public enum UserType {
        PRIVATE_LOGGED_USER,
        EXTERNAL_LOGGED_USER,
        ANONYMOUS_USER;
    }
    
    private UserType mUserType;
    private ParseUser mParseUser;
    /**
     * True for external and anonymous users, false once the object stands for the current account.
     */
    private boolean mIsExternal;
    /**
     * Details from parse object. The profile user ids that current user follows, read as a Map
     * from the parse object.
     */
    private Map<String, Object> mMyFollowersMap;

    // stores logged user's feed video ids and time stamp
    private Map<String, VideoMetaInfo> mMyfeedVideoIds;
    private String mUsername;

    public GalsalioUser(String userName) {
        // These defaults are overwritten below, and the name is kept as given, null included.
        this.mUserType = UserType.ANONYMOUS_USER;
        this.mUsername = "";

        mUsername = userName;
        if ((userName != null) && (!userName.isEmpty())) {
            // Example: with "ann" signed in, new GalsalioUser("ann") is PRIVATE_LOGGED_USER
            // holding the current ParseUser, while "bob" gives EXTERNAL_LOGGED_USER with no
            // ParseUser until getParseUser is called.
            if (ParseUser.getCurrentUser() != null
                    && userName.equals(ParseUser.getCurrentUser().getUsername())) {
                mIsExternal = false;
                mParseUser = ParseUser.getCurrentUser();
                mUserType = UserType.PRIVATE_LOGGED_USER;
            } else {
                mIsExternal = true;
                mUserType = UserType.EXTERNAL_LOGGED_USER;
            }
        } else {
            mIsExternal = true;
            mUserType = UserType.ANONYMOUS_USER;
        }
    }

    public String getProfilePictureUrl(String path) {
        String userIconUrl = path;
        if ((mUsername != null) && (!mUsername.isEmpty())) {
            // The name is URL-encoded, e.g. "ann lee" appends "ann%20lee". With a null or empty
            // name, the path is returned unchanged.
            userIconUrl += Uri.encode(mUsername);
        }
        return userIconUrl;
    }

    public void setMyfeedVideoIds(Map<String, VideoMetaInfo> myfeedVideoIds) {
        mMyfeedVideoIds = myfeedVideoIds;
    }

    public Map<String, VideoMetaInfo> getMyfeedVideoIds() {
        return mMyfeedVideoIds;
    }

    /**
     * Keeps the parse object's "followers" map as it is, or an empty map when the object or the
     * field is null. So getMyFollowers is non-null after any call here, and null before the first
     * one.
     */
    @SuppressWarnings("unchecked")
    public void setMyFollowers(ParseObject user) {
        if ((user != null) && (user.getMap("followers") != null)) {
            mMyFollowersMap = user.getMap("followers");
        } else {
            mMyFollowersMap = new HashMap<>(4);
        }
    }

    public Map<String, Object> getMyFollowers() {
        return mMyFollowersMap;
    }

    /**
     * Returns null when no ParseUser is held yet (for example an external user before
     * getParseUser), an empty map when the field is missing, and otherwise the stored map.
     */
    public Map<String, Object> getOwnedBundles() {
        if (mParseUser == null) {
            return null;
        } else {
            if (mParseUser.getMap("ownedBundles") != null) {
                return mParseUser.getMap("ownedBundles");
            } else {
                return new HashMap<>(4);
            }
        }
    }

    public Map<String, Object> getOwnedVouchers() {
        if (mParseUser == null) {
            return null;
        } else {
            if (mParseUser.getMap("ownedVouchers") != null) {
                return mParseUser.getMap("ownedVouchers");
            } else {
                return new HashMap<>(4);
            }
        }
    }

    /**
     * Same three outcomes as getOwnedBundles. The stored list is copied into a new ArrayList, so
     * changing the result does not change the list held by the ParseUser.
     */
    public ArrayList<String> getOrderedStories() {
        if (mParseUser == null) {
            return null;
        } else {
            if ((List) mParseUser.getList("orderedStories") != null) {
                return new ArrayList(mParseUser.getList("orderedStories"));
            } else {
                return new ArrayList<>(4);
            }
        }
    }

    public boolean isExternal() {
        return mIsExternal;
    }
    
    public boolean isLoggedIn(){
        return this.mUserType.equals(UserType.EXTERNAL_LOGGED_USER) 
                || this.mUserType.equals(UserType.PRIVATE_LOGGED_USER);
    }
    
    public String getUsername(){
        return this.mUsername;
    }
    
    public UserType getType(){
        return this.mUserType;
    }
    
    /**
     * Loads the user by name on first use and caches it; if the lookup gives null, the next call
     * tries again.
     */
    public ParseUser getParseUser(){
        if(mParseUser == null){
            mParseUser = ParseToolsGalsalio.getExternalParseUser(mUsername);
        }
        return mParseUser;
    }

    /**
     * Starts an asynchronous lookup by name only when no user is cached. The result goes to the
     * callback and is not stored in this object.
     */
    public void getParseUser(FindCallback<ParseUser> callback) {
        if (mParseUser == null) {
            ParseToolsGalsalio.getExternalParseUser(callback, mUsername);
        }
    }

    /**
     * Makes this object stand for the current account. The name is replaced only when a current
     * user exists, while the type and the external flag change either way.
     */
    public void setParseUser() {
        mIsExternal = false;
        mParseUser = ParseUser.getCurrentUser();
        mUserType = UserType.PRIVATE_LOGGED_USER;
        if (mParseUser != null)
            mUsername = mParseUser.getUsername();
    }
}
