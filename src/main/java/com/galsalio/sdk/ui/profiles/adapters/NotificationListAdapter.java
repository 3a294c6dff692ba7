/*
 * Builds a single notification list from like notifications, fetched through VideoRestAPI for the
 * current Parse user's videos, and follow notifications from NotificationDataHelper. Each item's
 * notification type picks its row: type 1 for likes and type 2 for follows. After a successful
 * fetch the current time is saved in shared preferences under LAST_NOTIFICATION_SINCE. Liked
 * videos missing from the video cache are loaded through PublishedVideoSource, and when that
 * finishes an UpdateHeaderEvent with the video count is posted on the bus.
 */
package com.galsalio.sdk.ui.profiles.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.parse.following.FollowNotificationData;
import com.galsalio.sdk.parse.notifications.LikeNotificationData;
import com.galsalio.sdk.parse.notifications.NotificationData;
import com.galsalio.sdk.parse.notifications.NotificationQueryResult;
import com.galsalio.sdk.ui.profiles.notifications.FollowListItemView;
import com.galsalio.sdk.ui.profiles.notifications.LikeNotificationListItemView;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.ui.profiles.views.UserProfileNotificationFragment;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;
import com.galsalio.sdk.video.loader.IVideoDataSource;
import com.galsalio.sdk.video.loader.PublishedVideoSource;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the notification list. Shows like and follow notifications, newest first.
 * 
 */
public class NotificationListAdapter extends BaseNotificationAdapter implements IVideoDataSource.VideoDataSourceListener {

	/**
	 * An instance field, not static; FollowListAdapter's log calls use it too.
	 */
	final String TAG = DefaultLogger.makeLogTag(NotificationListAdapter.class);
	
	public final String catIdString = "notification";
	protected Context mContext;
	
	/**
	 * Sorts descending by time: items at times 5 and 9 come out as 9, then 5.
	 */
	private Comparator<NotificationData> mNotiComparator = new Comparator<NotificationData>() {
		@Override
		public int compare(NotificationData n1, NotificationData n2) {
			return n2.time.compareTo(n1.time);
		}
	};
	/**
	 * Kept separately from mContext so holders receive an Activity.
	 */
	private Activity mActivity;

	public NotificationListAdapter(Activity context) {
		super();
		mContext = context;
		mActivity = context;
	}

	@Override
	public NotificationListItemView onCreateViewHolder(ViewGroup viewGroup, int type) {
		NotificationListItemView vh = null;
		// create a new view
		View v;
		// Type 1 builds a like row and type 2 a follow row; any other type yields a null holder.
		switch (type) {
		case 1:
			v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.view_like_notification_listitem, viewGroup, false);
			vh = new LikeNotificationListItemView(mActivity, v);
			break;
		case 2:
			v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.view_follow_notification_listitem, viewGroup, false);
		   vh = new FollowListItemView(mActivity, v, NotificationListItemView.FollowingSource.notification_list); 
		   break;
		default:
			break;
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(NotificationListItemView itemView, int position) {
		// Picks the binding by holder class and casts the item to the matching data class.
		if (itemView instanceof LikeNotificationListItemView) {
			DefaultLogger.d(TAG, "Notification item num " + position);
			((LikeNotificationListItemView) itemView).setNotificationItem((LikeNotificationData) itemsList.get(position));
		} else if (itemView instanceof FollowListItemView) {
			((FollowListItemView)itemView).setNotification((FollowNotificationData)itemsList.get(position));
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		return itemsList.get(position).getNotificationType();
	}

	@Override
	public int getItemCount() {
		return itemsList.size();
		
	}
	
	/**
	 * With no current Parse user the load fails at once and no request is made.
	 */
	public void init(VideoRestAPI videoAPI, long lastNotif) {
		ParseUser user = ParseUser.getCurrentUser();
		if (user == null) {
			DefaultLogger.d(TAG, "ERROR : User was null at this point");
			onLoadFailed();
			return;
		}
        
		askLikeNotificationList(user, videoAPI, lastNotif);
	}
	
	/**
	 * Appends without clearing; the caller clears itemsList first.
	 */
	private void asFollowNotificationList() {
		NotificationDataHelper notificationHelper = new NotificationDataHelper(mContext);
		itemsList.addAll(notificationHelper.askFollowNotificationData());
	}
	
	private void askLikeNotificationList(final ParseUser user, VideoRestAPI videoAPI, long lastNotif) {

		videoAPI.getNotifications(ParseToolsGalsalio.getVideoIds(user), lastNotif, new VideoRestAPI.IOnNotificationListener() {
			@Override
			public void onNotificationResults(final NotificationQueryResult results) {
				// A null result or a result not marked successful ends loading in the failure
				// state.
				if (results == null || !results.success) {
					DefaultLogger.w(TAG, "onSearchResults failed - " + results);					
					onLoadFailed();
					return;
				}
				// When the likes are null, the list is left unchanged and loading ends.
				// Otherwise the list becomes the follow items plus the like items, sorted later in
				// onLoadFinished.
				if(results.getLikes() != null) { 
					// The list is rebuilt as the follow items followed by the like items;
					// onLoadFinished then sorts them by time.
					itemsList.clear();
					DefaultLogger.i(TAG, "onNotificationResults success  count=" + results.getLikes().length);
				    asFollowNotificationList();
				    NotificationDataHelper notificationHelper = new NotificationDataHelper(mContext);
				    List<NotificationData> likeData = notificationHelper.askLikeNotificationData(results.getLikes());
				    itemsList.addAll(likeData);
				    // Every item in likeData is cast to LikeNotificationData there.
				    fetchVideoDataIfReq(likeData, user);
				    if(itemsList.size() > 0) {
				      onLoadFinished();
				      notifyDataSetChanged();
				      
				    } else { 
				      setEmptyList();
				      onLoadFinished();
				      
				    }
				    // The timestamp is stored only on this path, where the request succeeded and
				    // returned likes; apply writes it in the background.
				    long currTime = System.currentTimeMillis();
			        SharedPreferences.Editor editor = GalsalioContext.config().getSharedPrefs(mContext).edit();
			        editor.putLong(UserProfileNotificationFragment.LAST_NOTIFICATION_SINCE, currTime);
			        editor.apply();
				} else {
					onLoadFinished();
				}
			}
		});
	}
	
	/**
	 * Ends loading, shows the empty view if the list is empty, and redraws.
	 */
	public void setEmptyList() {
		setLoading(false);
		updateEmptyView();
		notifyDataSetChanged();
	}
	
	/**
	 * Sorts in place without notifying; callers that changed the list call notifyDataSetChanged
	 * themselves.
	 */
	public void onLoadFinished() {
		Collections.sort(itemsList, mNotiComparator);
		setLoading(false);
		updateEmptyView();
	}
	
	/**
	 * Also answers the video source's failure callback, so a failed video fetch ends this list's
	 * loading state too.
	 */
	@Override
	public void onLoadFailed() {
		setLoading(false);
		updateEmptyView();
	}

	/**
	 * Clears the list and redraws, then switches to the loading view before starting a new fetch.
	 */
	public void updateList(VideoRestAPI videoAPI, long lastNotif) {
		itemsList.clear();
		setEmptyList();
		setLoading(true);
		init(videoAPI, lastNotif);
	}
	
	/**
	 * The map is used as a set of distinct uncached video IDs. For likes on videos A, A and B with
	 * A already cached, only B is requested.
	 */
	private void fetchVideoDataIfReq(List<NotificationData> notiList, ParseUser user) {
		VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
		Map<String,String> videoIdMap = new HashMap<String, String>(4);
		int itemCount = notiList.size();
		for(int i = 0; i < itemCount; i++) {
			LikeNotificationData likeData = (LikeNotificationData)notiList.get(i);
			VideoData vData = cache.get(likeData.videoID);
			if(vData == null) {
				videoIdMap.put(likeData.videoID, null);
			}
		}
		if(videoIdMap.size() > 0) {
			List<String> videosIDs = new ArrayList<String>(4);
			videosIDs.addAll(videoIdMap.keySet());
			// This adapter is the listener, so the video source's finish and failure callbacks
			// come back here.
			PublishedVideoSource videoSource = new PublishedVideoSource(
	    		  mContext, user, cache , new VideoRestAPI(GalsalioContext.config().generateNetworkConfig()), videosIDs, this);
			videoSource.initWithIdList(videosIDs);
			videoSource.loadAllVideos();
		}
	}
	
	@Override
	public void onLoadFinished(List<VideoData> videos, int insertPosition) {
		// tell the header how many videos were loaded
		GalsalioContext.getInstance().getBusInstance().
		  post(new UpdateHeaderEvent(UpdateHeaderEvent.EventType.SET_VIDEOS, videos.size()));
	}

	@Override
	public void onLoadStateChanged() {
		///Unused for the time being
	}
	
	public void deinit() {
		itemsList.clear();
		notifyDataSetChanged(); 
	}
}
