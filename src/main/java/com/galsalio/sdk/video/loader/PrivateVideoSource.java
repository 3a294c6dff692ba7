/*
 * Loads the user's saved videos once from the app's content provider and reports them to a
 * listener. loadFirst sets the loading flag and starts the background query. On the UI thread,
 * onVideos then clears the flag, marks the source loaded, and reports either failure or the whole
 * list. The full set arrives in one query, and the paging, reload and refresh methods do no work.
 */
package com.galsalio.sdk.video.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AssetType;

import java.util.ArrayList;
import java.util.List;

public class PrivateVideoSource implements VideoDataSource {

	public static final String TAG = "Galsalio.VideoSource.Private";

	private Context context;
	private VideoDataSourceListener listener;
	
	private boolean isLoaded = false;
	private boolean loading = false;
	

	public PrivateVideoSource(Context context, VideoDataSourceListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void loadMoreIfNecessary(int pos, int totalItems) {
		// The early return covers the time before and during the first load. Past it there is no
		// further page to fetch, so the call has no effect in any state.
		if (loading || !isLoaded) 
			return;

		// nothing to load
	}

	@Override
	public void loadFirst() {
		loading = true;
		new PrivateVideoLoadTask().execute();
	}

	@Override
	public void reload(List<String> videoIds) {
	}

	@Override
	public void refreshList() {
	}

	private void onVideos(List<VideoData> videoList)
	{	
		loading = false;
		// Set even when the query failed, so later paging calls still pass the guard.
		isLoaded = true;

		if (videoList == null) { 
			listener.onLoadFailed();
		}
		else {
			// The whole result is reported with position 0, not INSERT_AT_END or CLEAR_LIST.
			listener.onLoadFinished(videoList, 0);
		}
	}
	
	private class PrivateVideoLoadTask extends AsyncTask<Void, Void, List<VideoData>> {
		protected List<VideoData> doInBackground(Void... params) {
			return getVideos();
		}
		
		// onPostExecute updates the UI.
		// This method runs in the UI thread, it can use the result of doInBackground.
		@Override
		protected void onPostExecute(List<VideoData> result) {
			onVideos(result);
		}
		
		private List<VideoData> getVideos() {
			List<VideoData> resultlist = new ArrayList<>();
			// The enum names are placed as quoted literals, so only rows with videoType USER and
			// saveState YES are returned, newest date first.
			String select = String.format( "%s = '%s' AND %s = '%s'", 
					"videoType", AssetType.USER.name(), "saveState", VideoData.SaveState.YES.name() );
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = null;
			try {
				cursor = cr.query(GalsalioTable.Video.getContentUri(context), GalsalioTable.Video.getTable().getProjection(), select, null,  "date DESC");

				// Putting the cursor before the first row lets the moveToNext loop visit every
				// row, starting with the first.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					VideoData video = new VideoData(cursor); 
					resultlist.add(video);
				}
			}
			catch (SQLException e) {
				Log.e(TAG, "getVideo error - "+e.toString());
				// A SQLException returns null, which onVideos reports as onLoadFailed. An empty
				// result is an empty list and still counts as a finished load.
				return null;
			}
			finally {
				if (cursor != null) {
					// Errors while closing are swallowed so they cannot replace the already built
					// result.
					try {
						cursor.close();
					}
					catch (Exception e) { }
				}
			}

			return resultlist;
		}
	}

	@Override
	public boolean isLoading() {
		return loading;
	}


}
