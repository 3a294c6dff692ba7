/*
 * Lists users for the follower and following screens, for people searches and for a list rebuilt
 * from cached names, and draws every row as a UserFollowListItemView. The follower and following
 * lists load on a background thread and replace itemsList on the UI thread. Searches append the
 * users found by NotificationDataHelper.searchPeople. Each path ends in finishList, which on the
 * UI thread updates the loading and empty state, refreshes the list and reports the item count to
 * the registered ResultsListener. The invite mode picks the row layout, and followMode is passed
 * to each new row.
 */
package com.galsalio.sdk.ui.profiles.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.following.FollowNotificationData;
import com.galsalio.sdk.parse.notifications.NotificationData;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.ui.profiles.notifications.UserFollowListItemView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FollowListAdapter extends NotificationListAdapter {
	
	/**
	 * Set by initAsync and submitQuery; each holder receives the value current when it is created.
	 */
	NotificationListItemView.FollowingSource followMode;
	private int mInviteMode = InviteFriendsActivity.FOLLOW_MODE;
	private Activity mActivity;
	
	public FollowListAdapter( Activity _ctx) {
		super(_ctx);
		mActivity = _ctx;
	}
	
	public FollowListAdapter( Activity _ctx, int inviteMode) {
		super(_ctx);
		mActivity = _ctx;
		mInviteMode = inviteMode;
	}

	/**
	 * Ignores the view-type argument; the layout depends only on the invite mode, so chat mode and
	 * every other mode each use one layout.
	 */
	@Override
	public NotificationListItemView onCreateViewHolder(ViewGroup viewGroup, int position) {
		NotificationListItemView vh = null;
		// create a new view
		View v;
		if(mInviteMode == InviteFriendsActivity.CHAT_MODE) {
			// chat invite mode uses the chat list item layout
			v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.view_chat_notification_listitem, viewGroup, false);
		} else {
		  v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.view_follow_notification_listitem, viewGroup, false);
		}
		vh = new UserFollowListItemView(mActivity, v, followMode); 
		return vh;
	}

	@Override
	public void onBindViewHolder(NotificationListItemView holder, int position) {
		// Assumes every item is a FollowNotificationData; any other item type fails this cast.
		FollowNotificationData notifData = (FollowNotificationData)itemsList.get(position);
		((UserFollowListItemView)holder).setNotification(notifData, mInviteMode);
	}
	
	/**
	 * Loads on a new thread; itemsList is replaced on the UI thread before finishList runs.
	 * Modes other than the followers and following lists load nothing and leave the
	 * loading state unchanged.
	 */
	public void initAsync(final GalsalioUser user, final NotificationListItemView.FollowingSource followMode) {
		this.followMode = followMode;
		Thread initThread = new Thread(  new Runnable() {
			@Override
			public void run() {
                // A missing user or Parse user counts as a failed load and ends through
                // finishList.
                if(user == null || user.getParseUser() == null) {
                	DefaultLogger.d(TAG, "ERROR : User was null at this point");
                	finishList(true);
                	return;
                }				
				if(followMode == NotificationListItemView.FollowingSource.followers_list) {
		    	   askFollowNotificationList(user);
				} else if (followMode == NotificationListItemView.FollowingSource.following_list) {
			       askFollowingNotificationList(user);
				}
			}
		});
		initThread.start();
	}
	
	/**
	 * Runs on the init thread; only the list swap and the state update are posted to the UI
	 * thread.
	 */
	private void askFollowNotificationList(GalsalioUser user) {
		DefaultLogger.i(TAG, "askFollowNotificationList");
		NotificationDataHelper notificationHelper = new NotificationDataHelper(mContext);
		applyLoadedList(notificationHelper.askFollowNotificationData(user));
	}
	
	/**
	 * The list is swapped on the UI thread, where RecyclerView reads it. finishList then posts its
	 * own step, so the count is reported after the swap. Without an activity, nothing is applied.
	 */
	private void applyLoadedList(final Collection<? extends NotificationData> loaded) {
		if(mActivity != null) {
			mActivity.runOnUiThread( new Runnable() {
				public void run() {
					itemsList.clear();
					itemsList.addAll(loaded);
					finishList(false);
				}
			});
		}
	}
	
	private void askFollowingNotificationList(GalsalioUser user) {
		DefaultLogger.i(TAG, "askFollowingNotificationList");
		NotificationDataHelper notificationHelper = new NotificationDataHelper(mContext);
		applyLoadedList(notificationHelper.askFollowingNotificationData(user));
	}
	
	/**
	 * A failure first ends loading and then goes on to the size check, so a failed empty load also
	 * runs setEmptyList. A non-empty list is sorted newest first through onLoadFinished before the
	 * refresh. Whatever the outcome, the listener then receives the final size.
	 */
	private void finishList(final boolean loadFailed) {
		if(mActivity != null) {
			mActivity.runOnUiThread( new Runnable() {
				public void run() {
					if(loadFailed) {
					  onLoadFailed();
					} 
					if(itemsList.size() > 0) {
					  onLoadFinished();
		              notifyDataSetChanged();   
		            } else if (itemsList.size() == 0) {
		    		  setEmptyList();
		    	    } else {
		    		  onLoadFinished();
		    	    }
					onResults(itemsList.size());
			   }
			});
		}
	}
	
	/**
	 * Reports a count of 0, which UserSearchFragment's listener turns into the visible empty text.
	 */
	public void setEmptyResult() {
		itemsList.clear();
		finishList(false);
	}
	
	/**
	 * Stores the listener that later finishList calls report to, replacing any earlier one.
	 */
	public void submitQuery(GalsalioUser user, String queryTxt, NotificationListItemView.FollowingSource followMode, ResultsListener listener) {
		submitQuery(user, queryTxt, followMode);
		mListener = listener;
	}
	
	public void submitQuery(GalsalioUser user, String queryTxt, NotificationListItemView.FollowingSource followMode) {
		this.followMode = followMode;
		// Clears the old results and redraws before the new search, so stale rows do not stay on
		// screen while it runs.
		itemsList.clear();
		notifyDataSetChanged();
		if(queryTxt.isEmpty()) {
			setLoading(false);
			updateEmptyView();
			notifyDataSetChanged();
		} else {
			// Setting loading also clears any earlier failure and shows the loading view until
			// finishList ends it.
			setLoading(true);
			searchPeople(queryTxt);
		}
	}

	public interface ResultsListener {
		void onResults(int size);
	}
	
	private ResultsListener mListener;
	
	private void onResults(int count) {
		if (mListener != null)
			mListener.onResults(count);
	}
	
	/**
	 * Found users are appended to the list that submitQuery has just cleared; a null or empty
	 * result leaves it empty and still ends the load.
	 */
	private void searchPeople(String queryTxt) {
		NotificationDataHelper notificationHelper = new NotificationDataHelper(mContext);
		notificationHelper.searchPeople(queryTxt, new NotificationDataHelper.IPeopleSearchCallback() {
			@Override
			public void onPeopleFound(List<NotificationData> peoples) {
			  if(peoples != null && peoples.size() > 0) {
			    itemsList.addAll(peoples);
			  }
			  finishList(false);
			}
		});
	}
	
	/**
	 * Collects each item's follower name in list order; setCachedIDList later rebuilds rows from
	 * these names.
	 */
	public List<String> getCacheIDsList() {
		List<String> userList = new ArrayList<String>(4);
		int listSize = itemsList.size();
		for(int i = 0; i < listSize; i++) {
			userList.add(((FollowNotificationData)itemsList.get(i)).getFollowerName());
		}
		return userList;
	}
	
	/**
	 * Rebuilds the rows on the calling thread from the given names through formUsers, marking the
	 * list as loading until finishList ends the load.
	 */
	public void setCachedIDList(List<String> cachedUserIDsList) {
		itemsList.clear();
		notifyDataSetChanged();
		setLoading(true);
		NotificationDataHelper notificationHelper = new NotificationDataHelper(mContext);
		List<NotificationData> people = notificationHelper.formUsers(cachedUserIDsList);
		if(people != null && people.size() > 0) {
		    itemsList.addAll(people);
		  }
		finishList(false);
	}
}
