package com.galsalio.sdk.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.ServerVideoData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upserts server videos into the local table. The result follows the input order, with each entry
 * either merged or newly inserted.
 */
public class VideoDatabaseSyncTask extends AsyncTask<List<ServerVideoData>, Void, List<VideoData>> {

  public static final String TAG = DefaultLogger.makeLogTag(VideoDatabaseSyncTask.class);
  private ContentResolver provider;
  private Uri videoTable;
  private OnVideoDatabaseSyncListener listener;

  public VideoDatabaseSyncTask(Context context, OnVideoDatabaseSyncListener videoSyncListener) {
    listener = videoSyncListener;

    if (context == null)
      throw new IllegalArgumentException("Null context");

    provider = context.getContentResolver();
    videoTable = GalsalioTable.Video.getContentUri(context);
  }

  @Override
  protected List<VideoData> doInBackground(List<ServerVideoData>... params) {
    // Only the first list passed to execute is used.
    List<ServerVideoData> newVideos = params[0];
    List<VideoData> existingVideos = new ArrayList<>();

    DefaultLogger.d(TAG, "DatabaseMergeTask - size=" + newVideos.size());
    // An empty input skips the query and yields an empty, non-null list.
    if (newVideos.size() == 0) {
      // No videos retreived from server
    } else {
      // Get same videos in database so we know which ones to update (instead of inserting)
      Map<String, VideoData> dbVideos = getVideosWithIds(newVideos);
      DefaultLogger.d(TAG, "DatabaseMergeTask : got " + dbVideos.size() + " videos from cursor");

      // Each input entry is handled on its own, so a repeated id that isn't stored yet gets
      // inserted once per occurrence.
      for (ServerVideoData serverData : newVideos) {
        String id = serverData.getId();

        if (dbVideos.containsKey(id)) {
          // If the video ID is present in the local database do a merge & update call
          existingVideos.add(mergeAndUpdate(serverData, dbVideos.get(id)));
        } else {
          // Video does not exist in the phone database at all, so insert it.
          existingVideos.add(insertNewVideo(serverData));
        }
      }
    }

    return existingVideos;
  }

  private Map<String, VideoData> getVideosWithIds(List<ServerVideoData> videoData) {
    String[] ids = new String[videoData.size()];

    // The ids are matched against the hash column, one bound placeholder per id. For example,
    // three videos give "hash IN (?,?,?)" with the ids passed as selection args.
    StringBuilder where = new StringBuilder("hash IN (");

    // Build up where statement to search for videos based on id
    int k = 0;
    for (ServerVideoData data : videoData) {
      String id = data.getId();
      ids[k] = id;
      if (k > 0) {
        where.append(',');
      }
      where.append('?');
      k++;
    }

    where.append(")");

    Cursor videoCursor = provider.query(videoTable, GalsalioTable.Video.getTable().getProjection(), where.toString(), ids, null);

    Map<String, VideoData> videosMap = new HashMap<>();
    // Resets the cursor before the loop so no row is skipped.
    videoCursor.moveToPosition(-1);
    while (videoCursor.moveToNext()) {
      VideoData videoData2 = new VideoData(videoCursor);
      // Rows with the same id collapse, and the last one read wins.
      videosMap.put(videoData2.getId(), videoData2);
    }
    videoCursor.close();
    return videosMap;
  }

  /**
   * Merges Server info with Client side db info.  Stores video in db at the end
   * 
   * @param newData
   * @param organicData
   */
  private VideoData mergeAndUpdate(ServerVideoData newData, VideoData organicData) {
    Uri videoUri = GalsalioTable.Video.buildVideoUri(videoTable, organicData.getId());

    organicData.setServerData(newData);
    // Only the server-updatable columns are written, so local-only values in the row are kept. The
    // returned object is the same instance, now changed.
    ContentValues args = organicData.getUpdatableServerValues();
    provider.update(videoUri, args, null, null);

    return organicData;
  }

  private VideoData insertNewVideo(ServerVideoData serverData) {
    VideoData videoData = new VideoData(serverData);
    provider.insert(videoTable, videoData.getContentValues());
    return videoData;
  }

  /**
   * Runs on the main thread. A null result is reported as a failed sync.
   */
  @Override
  protected void onPostExecute(List<VideoData> result) {
    if (listener != null) {
      if (result == null) {
        listener.onVideosSynced(null, false);
      } else {
        listener.onVideosSynced(result, true);
      }
    }
  }

  public interface OnVideoDatabaseSyncListener {
    void onVideosSynced(List<VideoData> existingVideos, boolean success);
  }
}
