/*
 * Builds the rows for the notifications and people screens. Follow rows come from follower or
 * following maps, search results or plain username lists. Like rows merge server like
 * notifications with like records kept in a local content-provider table. The like path reads that
 * table with getLikers, keeps only likes on published cached videos, and checks each server
 * notification's total against known and locally counted likers. It then writes new likers back to
 * the table and sorts everything newest first. Separately, it loads a video row by hash on a
 * background task and reports to a callback, and it reads fields from JSON payloads.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.VideoLikerInfo;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.parse.following.FollowNotificationData;
import com.galsalio.sdk.parse.notifications.LikeNotificationData;
import com.galsalio.sdk.parse.notifications.NotificationData;
import com.galsalio.sdk.parse.notifications.ServerNotificationData;
import com.galsalio.sdk.video.loader.VideoDataCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDataHelper {

	private String TAG = DefaultLogger.makeLogTag(NotificationDataHelper.class);
	/**
	 * Used for every content-resolver query and insert, so it must be non-null before any database
	 * method runs.
	 */
	private Context mContext;
	
	public NotificationDataHelper(Context context) {
		
		mContext = context;		
	}


	/**
	 * Reads the current user's followers map, keyed by username with the follow time as the value,
	 * and turns each entry into a follow row. Values must be Strings or the cast throws. A null
	 * map gives an empty list, and row order follows the map's iteration order.
	 */
	public List<NotificationData> askFollowNotificationData() {

		List<NotificationData> listItem = new ArrayList<NotificationData>();
		GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();

		Map<String, Object> followers = user.getMyFollowers();
		if (followers != null) {
			DefaultLogger.i(TAG, "My Followers : " + followers.size());
			Iterator<Map.Entry<String, Object>> it = followers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> follower = it.next();
				listItem.add(attachFollower(follower.getKey(), (String) follower.getValue()));
			}
			
		}
		return listItem;
	}
	
	
	/**
	 * Same conversion as the no-argument version, but fetches the given user's followers by
	 * username through ParseToolsGalsalio instead of from the cached current user.
	 */
	public List<NotificationData> askFollowNotificationData(GalsalioUser user) {

		List<NotificationData> listItem = new ArrayList<NotificationData>();

		Map<String, Object> followers = ParseToolsGalsalio.getUserFollowersMap(user.getParseUser().getUsername());
		if (followers != null) {
			Iterator<Map.Entry<String, Object>> it = followers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> follower = it.next();
				listItem.add(attachFollower(follower.getKey(), (String) follower.getValue()));
			}
		}
		return listItem;
	}
	

	/**
	 * Builds rows from the user's following map; the local named followers holds following entries
	 * here.
	 */
	public List<NotificationData> askFollowingNotificationData(GalsalioUser user) {

		List<NotificationData> listItem = new ArrayList<NotificationData>();

		Map<String, Object> followers = ParseToolsGalsalio.getUserFollowingMap(user.getParseUser().getUsername());
		if (followers != null) {
			Iterator<Map.Entry<String, Object>> it = followers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> follower = it.next();
				listItem.add(attachFollower(follower.getKey(), (String) follower.getValue()));
			}
		}
		return listItem;
	}
	
	
	/**
	 * Asynchronous, so results arrive only through the callback, which may be null. On success
	 * each suggested user becomes a follow row with time "0". On failure the callback receives
	 * null instead of an empty list, so a failed search can be told apart from one with no
	 * matches.
	 */
	public void searchPeople(String queryTxt, final IPeopleSearchCallback callback) {
		
		ParseToolsGalsalio.getSuggestedParseUsers(queryTxt, new ParseToolsGalsalio.ParseFindCallback(){

			@Override
			public void onActionSuccess(List<GalsalioUser> users) {

				List<NotificationData> listItem = new ArrayList<NotificationData>();
				
				if(users != null && users.size() > 0) {
										
					for (int i=0; i<users.size(); i++){
						
						GalsalioUser galsalioUser = users.get(i);
						listItem.add(attachFollower(galsalioUser.getUsername(), "0"));
					}
				}
				
				if (callback != null)
					callback.onPeopleFound(listItem);
				
			}

			@Override
			public void onActionFailed() {
				
				if (callback != null)
					callback.onPeopleFound(null);
			}});
	}
	
	
	/**
	 * Wraps plain usernames as follow rows with time "0"; null or empty input gives an empty list.
	 */
	public List<NotificationData> formUsers(List<String> users) {
		
		List<NotificationData> list = new ArrayList<NotificationData>();
		
		if(users != null && users.size() > 0) {
			
			for (int i=0; i<users.size(); i++)
				list.add(attachFollower(users.get(i), "0"));
		}
		
		return list;
	}
	
	private NotificationData attachFollower(String follower, String time) {
		return new FollowNotificationData(follower, time);
	}
	
	/**
	 * Merges server like notifications with stored like records. Stored records are first grouped
	 * by video hash, so that for each notification localCount can total the likes already known: a
	 * named record counts 1, and an anonymous record counts its likeCount. Notifications whose
	 * total is 0 are skipped entirely. All published stored records are appended at the end, and
	 * the result is sorted newest first.
	 */
	public List<NotificationData> askLikeNotificationData(ServerNotificationData[] serverNotificationData) {
		
		List<NotificationData> listItem = new ArrayList<NotificationData>(4);
		int i;

		// Only likes on videos that are in the video cache and published survive; the rest are
		// ignored, both for counting and for the final list.
		List<VideoLikerInfo> localLikeList = checkIfPublished(getLikers());
		Map<String, List<VideoLikerInfo>> videoLikerMap = new HashMap<String, List<VideoLikerInfo>>(4);
		for (i=0; i<localLikeList.size(); i++) {
			String videoId = localLikeList.get(i).videoId;
			List<VideoLikerInfo> likerList;
			
			// Builds a hash-to-likes map so each server notification's local likes can be found in
			// one lookup.
			if (videoLikerMap.containsKey(videoId))
				likerList = videoLikerMap.get(videoId);
			else
				likerList = new ArrayList<VideoLikerInfo> (4);
			
			likerList.add(localLikeList.get(i));
			videoLikerMap.put(videoId, likerList);
		}

		// The array must be non-null, or the enhanced for loop throws.
		for (ServerNotificationData serverNotification : serverNotificationData) {
			List<VideoLikerInfo> videoLikeList;
			if (videoLikerMap.containsKey(serverNotification.id))
				videoLikeList = videoLikerMap.get(serverNotification.id);
			else
				videoLikeList = new ArrayList<VideoLikerInfo> (4);
			// Example: two named local records plus one anonymous record with likeCount 3 give
			// localCount 5.
			int localCount = 0;
			for (VideoLikerInfo info : videoLikeList)
				localCount += info.isAnonymous ? info.likeCount : 1;

			if(0 != serverNotification.total)	{
				
				// For All NEW
				if (serverNotification.total == serverNotification.likers.length + localCount ) {

					// The server's named likers plus the local ones account for every like, so
					// only the named likers become rows and no anonymous row is added.
					for ( i=0; i<serverNotification.likers.length ; ++i )
						listItem.add(attachUser(serverNotification, i));
				}
				
				// For All UNKNOWN
				else if (serverNotification.total > 0 && serverNotification.likers.length + localCount == 0 ) {
					
					// There are no named likers anywhere, so one anonymous row carries the whole
					// total. It is stored so that later calls count it in localCount.
					listItem.add(attachUnknownUser(serverNotification, serverNotification.total));
					addAnonymousUserToLocalCache(serverNotification, serverNotification.total);	
				}
				
				// For Some Known and Some Unknown
				else if (serverNotification.total > 0 && serverNotification.likers.length + localCount > 0 ) {
					
					for ( i=0; i<serverNotification.likers.length ; ++i )
						listItem.add(attachUser(serverNotification, i));
					
					// Example: total 8, one named server liker and localCount 5 give 8 - 6 = 2
					// unknown likes, shown as one anonymous row and cached. A zero or negative
					// result adds nothing.
					int totalUnknown = serverNotification.total-(serverNotification.likers.length + localCount);
					if (totalUnknown > 0) {
						listItem.add(attachUnknownUser(serverNotification, totalUnknown));
						addAnonymousUserToLocalCache(serverNotification, totalUnknown);
					}
				}
				
				// Each named server liker is written to the local table for every non-zero total,
				// whichever branch ran, so it counts as local on the next call.
				for ( i=0; i<serverNotification.likers.length ; ++i )
					addLikeUserToLocalCache(serverNotification, i);	
			}
		}
			
		// Published stored records are added too; each anonymous one becomes a single row carrying
		// its likeCount.
		for (i=0; i<localLikeList.size(); i++)
		{
			if (localLikeList.get(i).isAnonymous)
				listItem.add(attachUnknownUser(localLikeList.get(i)));
			else
				listItem.add(attachUser(localLikeList.get(i)));
		}

		// Server and local rows are interleaved only by this sort.
		Collections.sort(listItem, new NotificationTimeComparator());
		
		return listItem;
	}
	
	/**
	 * Keeps likes whose video is in the video cache and published. Likes on uncached videos are
	 * dropped, and the input list is left unchanged.
	 */
	private List<VideoLikerInfo> checkIfPublished(List<VideoLikerInfo> likers) {
		VideoDataCache cache = GalsalioContext.getInstance().getVideoCache();
		List<VideoLikerInfo> newList = new ArrayList<VideoLikerInfo>();
		for (VideoLikerInfo info : likers) {
			VideoData data = cache.get(info.videoId);
			if (data != null && data.isPublished()) {
				newList.add(info); 
			}
		}
		
		return newList;
	}
	
	/**
	 * Named like row for the liker at position in the notification's likers array.
	 */
	private NotificationData attachUser(ServerNotificationData serverNotification, int position) {
		
		return new LikeNotificationData(serverNotification.id, serverNotification.likers[position]);
	}
	
	private NotificationData attachUser(VideoLikerInfo videoLikerInfo) 
	{		
		return new LikeNotificationData(videoLikerInfo);
	}
	
	/**
	 * Anonymous row dated at the notification's anonymousLikedAt and carrying totalUnknown as its
	 * count.
	 */
	private NotificationData attachUnknownUser(ServerNotificationData serverNotification, int totalUnknown) {
		
		return new LikeNotificationData(serverNotification.id, serverNotification.anonymousLikedAt, totalUnknown);
	}
	
	/**
	 * Rebuilds an anonymous row from a stored record, turning its numeric timestamp into a string.
	 */
	private NotificationData attachUnknownUser(VideoLikerInfo videoLikerInfo) {
		
		return new LikeNotificationData(videoLikerInfo.videoId, ""+videoLikerInfo.likedTimeStamp, videoLikerInfo.likeCount);
	}


	/**
	 * Returns the "t" field of a JSON payload. An empty string comes back when the payload isn't
	 * valid JSON or lacks the field; the error is only printed.
	 */
	public String extractType(String data) {

		String type = "";
		try {
			JSONObject jObj = new JSONObject(data);
			type = jObj.getString("t");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Same as extractType, for the "alert" field.
	 */
	public String extractAlert(String data) {

		String type = "";
		try {
			JSONObject jObj = new JSONObject(data);
			type = jObj.getString("alert");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Starts a background lookup of the video with this hash and reports the result or the failure
	 * to callBack on the main thread. mCallBack must be set before the task is created, because
	 * the task copies it in its field initializer.
	 */
	protected void getVideoThumbFromDB(String videoID, ICallBack callBack ) {
		
		// Each task keeps the callback that was current when it was created.
		mCallBack = callBack;
		new VideoThumbDownloader().execute(videoID);
	}
	
	/**
	 * Inner, not static, because it reads the helper's mContext and mCallBack.
	 */
	public class VideoThumbDownloader extends AsyncTask<String, Void, VideoData> {

		private final ICallBack mTaskCallBack = mCallBack;

		@Override
		protected VideoData doInBackground(String... params) {

			// Only the first hash argument is used.
			return getVideos(params[0]);
		}
		
		private VideoData getVideos(String videoID) {
			VideoData videoData = null;
			ContentResolver provider = mContext.getContentResolver();
            Cursor cursor = null;
            try {
                // The selection matches the hash column with a bound argument, so the hash is
                // never pasted into the SQL.
                StringBuilder sb = new StringBuilder("hash");
                sb.append(" = ? ");

                cursor = provider.query(
                		GalsalioTable.Video.getContentUri(mContext),
                		GalsalioTable.Video.getTable().getProjection(),
                		sb.toString(),
                		new String[] { videoID },
                		null);

                cursor.moveToPosition(-1);
                // If several rows match, each overwrites videoData and the last one wins; no rows
                // leaves null.
                while (cursor.moveToNext()) {
                	videoData = new VideoData(cursor);
                }

            } catch (SQLException e) {
                DefaultLogger.e(TAG, "Thumbnail error - "+e.toString());
                // A query error returns null, which onPostExecute reports as a failed download.
                return null;
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        DefaultLogger.e(TAG, e);
                    }
                }
            }
            
            return videoData;
		}
		
		@Override
		protected void onPostExecute(VideoData result) {
			
			// Runs on the main thread; the callback is called without a null check, so it must be
			// non-null.
			if(result != null)
			{
				mTaskCallBack.onDownloadFinished(result);
			}
			else
			{
				mTaskCallBack.onDownloadFailed();
			}
			
		}
	}
	
	//================================================================================
	public interface IPeopleSearchCallback {
		
		public void onPeopleFound(List<NotificationData> people);
	}
	
	//================================================================================
	public interface ICallBack {
		
		public void onDownloadFinished(VideoData videoData);
		public void onDownloadFailed();
	}
	
	/**
	 * Handoff slot read by each new VideoThumbDownloader; getVideoThumbFromDB sets it just before
	 * execute.
	 */
	private ICallBack mCallBack;

	/**
	 * Reads every stored like record, newest first by likeTimestamp. On a query error it returns
	 * whatever was read before the error, usually an empty list.
	 */
	private List<VideoLikerInfo> getLikers() {
		List<VideoLikerInfo> videos = new ArrayList<VideoLikerInfo>();
		ContentResolver provider = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = provider.query(
            		GalsalioTable.VideoLikerData.getContentUri(mContext),
            		GalsalioTable.VideoLikerData.getTable().getProjection(),
            		null,
            		null,
            		"likeTimestamp DESC");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
            	VideoLikerInfo videoLikerInfo = new VideoLikerInfo(cursor);
            	videos.add(videoLikerInfo);
            }

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "getVideo error - ", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    DefaultLogger.e(TAG, e);
                }
            }
        }

        return videos;
	}

	/**
	 * Returns the largest stored likeTimestamp by reading only the first row of a descending
	 * query. It returns 0 when the table is empty or the query fails.
	 */
	public long getLastLikeNotificationTimestamp() {

		ContentResolver provider = mContext.getContentResolver();
        Cursor cursor = null;
        long  maxTimeStamp = 0;
        
        try {
            cursor = provider.query(
            		GalsalioTable.VideoLikerData.getContentUri(mContext),
            		GalsalioTable.VideoLikerData.getTable().getProjection(),
            		null,
            		null,
            		"likeTimestamp DESC");

            cursor.moveToPosition(-1);
            if(cursor.moveToNext()) {
            	VideoLikerInfo videoLikerInfo = new VideoLikerInfo(cursor);
            	maxTimeStamp = videoLikerInfo.likedTimeStamp;
            }

        } catch (SQLException e) {
            DefaultLogger.e(TAG, "getVideo error - ", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    DefaultLogger.e(TAG, e);
                }
            }
        }

        return maxTimeStamp;
	}
	
	
	/**
	 * Stores one named server liker so that future merges count it as local.
	 */
	private void addLikeUserToLocalCache(ServerNotificationData serverNotification, int position) {

		ContentResolver provider = mContext.getContentResolver();
		provider.insert(
				GalsalioTable.VideoLikerData.getContentUri(mContext),
				getUserContentValues(serverNotification, position));
	}
	
	
	private void addAnonymousUserToLocalCache(ServerNotificationData serverNotification, int totalUnknown) {

		ContentResolver provider = mContext.getContentResolver();
		provider.insert(
				GalsalioTable.VideoLikerData.getContentUri(mContext),
				getAnonymousUserContentValues(serverNotification, totalUnknown));
	}
	
	/**
	 * Named record with likeType 1. A null time is stored as 0. A non-numeric time makes
	 * Long.parseLong throw NumberFormatException, which is not caught here.
	 */
	public ContentValues getUserContentValues(ServerNotificationData serverNotification, int position) {

		ContentValuesBuilder builder = new ContentValuesBuilder();
		long likeTime = 0;
		if (serverNotification.likers[position].time != null)
			likeTime = Long.parseLong(serverNotification.likers[position].time);
		ContentValues vals = builder
				.put("hash", serverNotification.id)
				.put("likerUname",
						serverNotification.likers[position].user)
				.put("likeTimestamp", likeTime)
				.put("likeType",
						1).get();

		return vals;
	}
	
	
	/**
	 * Anonymous record with likeType 0, stored under the placeholder name. It carries the
	 * unknown-like count in likeCount, which is what localCount adds up on later calls.
	 */
	public ContentValues getAnonymousUserContentValues(ServerNotificationData serverNotification, int totalUnknown) {

		ContentValuesBuilder builder = new ContentValuesBuilder();

		ContentValues vals = builder
				.put("hash", serverNotification.id)
				.put("likerUname",
						"Anonymous")
				.put("likeTimestamp", serverNotification.anonymousLikedAt)
				.put("likeType",
						0)
				.put("likeCount", totalUnknown).get();

		return vals;
	}
	
	/**
	 * Compares the time fields with the arguments swapped so later times come first; time must be
	 * non-null on both sides.
	 */
	public class NotificationTimeComparator implements Comparator<NotificationData> {
		
	    @Override
	    public int compare(NotificationData lhs, NotificationData rhs) 
	    {
	    	return rhs.time.compareTo(lhs.time); // sort DESC
	    }
	}
}
