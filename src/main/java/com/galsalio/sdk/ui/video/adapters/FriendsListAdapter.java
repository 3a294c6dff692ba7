/*
 * Starts a Facebook friends request through FBUtils. In the onFriendsLoaded callback it looks each
 * friend up among Parse users twice: first by a username equal to the Facebook name, then by a
 * stored fbId. Matching friends get a GalsalioUser, and updateList keeps only those. Rows use a
 * layout picked by the invite mode. Loading, empty and failed states go through the base adapter's
 * setLoading, updateEmptyView and setLoadingFailed.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.ui.profiles.notifications.UserFollowListItemView;
import com.galsalio.sdk.utils.BaseAdapter;
import com.galsalio.sdk.utils.FBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists Facebook friends who have a matching Galsalio account. Friends without one are never shown.
 */
public class FriendsListAdapter extends BaseAdapter<UserFollowListItemView> implements FBUtils.FBActionCallback {

	private Context mContext;
	private Activity mActivity;
	/**
	 * Chooses the row layout and is passed to every bound row; stays FOLLOW_MODE unless the
	 * two-argument constructor sets another mode.
	 */
	private int mInviteMode = InviteFriendsActivity.FOLLOW_MODE;
	
	private List<FBUtils.FBFriend> mFriendList;

    public FriendsListAdapter(Activity activity) {
        mContext = activity;
        mActivity = activity;
        mFriendList = new ArrayList<FBUtils.FBFriend>(4);
    }

    public FriendsListAdapter(Activity activity, int pInviteMode) {
        this(activity);
        mInviteMode = pInviteMode;
    }

    @Override
    public UserFollowListItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View res;
        // invite mode 2 uses the chat layout
        if(mInviteMode == InviteFriendsActivity.CHAT_MODE) {
            res = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chat_notification_listitem, parent, false);
        } else {
            res = inflater.inflate(R.layout.view_follow_notification_listitem, parent, false);
        }

        // Every row is tagged with the Facebook find-friends source, whatever the invite mode.
        return new UserFollowListItemView(mActivity, res, NotificationListItemView.FollowingSource.find_friends_facebook_find);
    }

    @Override
    public void onBindViewHolder(UserFollowListItemView lv, int pos) {
        // pos indexes the filtered list, so it only refers to friends who matched a Parse user.
        lv.setNotification(mFriendList.get(pos), mInviteMode);
    }

    /**
     * Updates mFriendList. Remove unregistered users.
     */
    public void updateList(List<FBUtils.FBFriend> pFriendList) {
    	// Replaces the whole list and keeps input order, dropping any friend whose galsalioUser is
    	// null. It does not notify the view.
    	mFriendList.clear();
        for (int i = 0; i < pFriendList.size(); i++) {
        	FBUtils.FBFriend fbFriend = pFriendList.get(i);
            if( (fbFriend.galsalioUser != null) ) {
                mFriendList.add(fbFriend);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFriendList.size();
    }

    /**
     * Used when no friend matched. Unlike onLoadFinished it also notifies, so rows from an earlier
     * load disappear from view.
     */
    public void setEmptyList() {
        setLoading(false);
        updateEmptyView();
        notifyDataSetChanged();
    }

    /**
     * Ends the spinner and refreshes the empty view but does not notify, so a caller that changed
     * the list must notify itself.
     */
    public void onLoadFinished() {
        setLoading(false);
        updateEmptyView();
    }

    public void onLoadFailed() {
        setLoading(false);
        updateEmptyView();
    }

    // loads the Facebook friends; the result arrives in onFriendsLoaded
    public void loadFriends() {
        setLoading(true);
        FBUtils.getFacebookFriends(this, mActivity, true);
    }

    @Override
    public void onFriendsLoaded(List<FBUtils.FBFriend> friends) {
        // A null or empty friends list is treated as a failed load, not as an empty result.
        if(friends != null && friends.size() > 0) {
            List<String> queryListName = new ArrayList<String>(4);
            List<String> queryListID = new ArrayList<String>(4);
            // Both maps are keyed by value, so if two friends share a name or id, only the later
            // one can be matched by that key.
            Map<String, FBUtils.FBFriend> resultsName = new HashMap<String, FBUtils.FBFriend>(4);
            Map<String, FBUtils.FBFriend> resultsID = new HashMap<String, FBUtils.FBFriend>(4);

            int i;
            for(i=0; i<friends.size(); i++) {
                FBUtils.FBFriend fbFriend = friends.get(i);

                queryListName.add(fbFriend.fbName);
                queryListID.add(fbFriend.fbId);
                resultsName.put(fbFriend.fbName, fbFriend);
                resultsID.put(fbFriend.fbId, fbFriend);

            }
            // first query by fbName (username)
            List<ParseUser> parseUserList = ParseToolsGalsalio.getExternalParseUsers(queryListName);
            if( (parseUserList != null) && (parseUserList.size() > 0) ) {
                for(i=0; i < parseUserList.size(); i++) {
                    ParseUser userParse = parseUserList.get(i);
                    String fbName = userParse.getUsername();
                    if( resultsName.containsKey(fbName) ) {
                        FBUtils.FBFriend fbUser = resultsName.get(fbName);
                        // The fbId pass runs second, so when both passes match the same friend,
                        // the GalsalioUser set by the fbId match replaces this one.
                        fbUser.galsalioUser = new GalsalioUser(userParse.getUsername());
                    }
                }
            }
            // second query by fbId
            parseUserList = ParseToolsGalsalio.getFacebookParseUsers(queryListID);

            if( (parseUserList != null) && (parseUserList.size() > 0) ) {

                for(i=0; i<parseUserList.size(); i++) {
                    ParseUser userParse = parseUserList.get(i);
                    // The Parse user's fbId field is read as a String and must equal the Facebook
                    // id exactly to match.
                    String fbId = (String) userParse.get("fbId");

                    if( resultsID.containsKey(fbId) ) {
                        FBUtils.FBFriend fbUser = resultsID.get(fbId);

                        fbUser.galsalioUser = new GalsalioUser(userParse.getUsername());
                    }
                }
            }

            // updateList filters the same friends list, now annotated, down to the matched
            // friends.
            updateList(friends);

            // With matches, finish and then notify; with none, setEmptyList notifies and
            // onLoadFinished then updates the empty view again.
            if (mFriendList.size() > 0) {
                onLoadFinished();
                notifyDataSetChanged();
            } else {
                setEmptyList();
                onLoadFinished();
            }
        } else {
            setLoadingFailed();
            onLoadFailed();
        }
    }

	@Override
	public boolean isEmptyList() {
		return mFriendList.isEmpty();
	}
}
