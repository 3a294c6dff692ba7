/*
 * Wraps a content provider of video rows and job-draft rows in static helpers that read, insert,
 * update and delete them. Most public methods build an AsyncTask holding the context and callback
 * and run it off the caller's thread. Each task's doInBackground talks to the ContentResolver, and
 * its onPostExecute hands the result to the callback on the main thread and then drops its
 * references. A few helpers (saveJobDataSync, getVideoSync, updateSetSaved, verifyMediaStoreUri)
 * call a task's worker method directly and block the caller instead. Rows are addressed through
 * GalsalioTable.Video URIs, and a job draft is a row whose state column holds JobState.NEW.
 */
package com.galsalio.sdk.db;

import static com.galsalio.sdk.logging.DefaultLogger.d;
import static com.galsalio.sdk.logging.DefaultLogger.e;
import static com.galsalio.sdk.logging.DefaultLogger.i;
import static com.galsalio.sdk.logging.DefaultLogger.makeLogTag;
import static com.galsalio.sdk.logging.DefaultLogger.w;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.models.job.JobCreatorData;
import com.galsalio.sdk.models.job.JobState;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class VideoDatabaseHelper {
	public static final String TAG = makeLogTag(VideoDatabaseHelper.class);

	public interface IVideoListReadCallback {
		public void onVideos(List<VideoData> videos);
	}

	public interface IVideoReadCallback {
		public void onVideo(VideoData video);
	}

	public interface VideoReadCallback extends IVideoReadCallback {}

	public interface IJobLoadCallback {
		public void onJob(JobCreator job);
	}

	public interface IVideoWriteCallback {
		public void onVideoWrite(boolean success);
	}

	/**
	 * Tasks started here run on the shared AsyncTask pool, so they can run concurrently. A write
	 * issued after another is therefore not guaranteed to reach the provider after it.
	 */
	private static Executor DEFAULT_EXECUtOR = AsyncTask.THREAD_POOL_EXECUTOR;

	public static void getJobData(Context context, IJobLoadCallback callback) {
		getJobData(context, null, callback);
	}

	/**
	 * The model is attached, and audio levels loaded, only when the load yields a job and the
	 * model is non-null.
	 */
	public static void getJobData(Context context, ContentJSONModel model, IJobLoadCallback callback) {
		new JobLoadTask(context, model, callback).executeOnExecutor(DEFAULT_EXECUtOR);
	}

	/**
	 * No callback is taken; the task's boolean result is discarded. When levelsFile is non-null,
	 * the audio levels are written to it before the row is saved.
	 */
	public static void saveJobData(Context context, JobCreator job, File levelsFile) {
		new JobSaveTask(context, levelsFile).executeOnExecutor(DEFAULT_EXECUtOR, job);
	}

	/**
	 * Runs on the calling thread. The task is built with a null context, but saveJob uses the
	 * context passed as its argument.
	 */
	public static boolean saveJobDataSync(Context context, JobCreatorData job) {
		JobSaveTask dummyTask = new JobSaveTask(context, null);
		return dummyTask.saveJob(context, job);
	}

	/**
	 * Blocks the caller and returns null when no row matches or the query throws SQLException.
	 */
	public static VideoData getVideoSync(Context context, String videoId) {
		VideoFetchTask dummyTask = new VideoFetchTask(null, null, null);
		return dummyTask.getVideo(context, videoId);
	}

	public static void getVideo(Context context, String videoId, IVideoReadCallback callback) {
		new VideoFetchTask(context, videoId, callback).executeOnExecutor(DEFAULT_EXECUtOR);
	}

	public static void getVideoList(Context context, List<String> videoIds, IVideoListReadCallback callback) {
		new MultipleVideoFetchTask(context, callback).executeOnExecutor(DEFAULT_EXECUtOR, videoIds);
	}

	public static void addVideo(Context context, VideoData video, IVideoWriteCallback callback) {
		new VideoAddTask(context, callback).executeOnExecutor(DEFAULT_EXECUtOR, video);
	}

	/**
	 * Unlike updateValues, this runs the update on the calling thread and calls the callback
	 * before returning, then logs the elapsed milliseconds.
	 */
	public static void updateSetSaved(Context context, String videoId, IVideoWriteCallback callback) {
		long t = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("saveState", VideoData.SaveState.YES.name());
		VideoUpdateTask dummyTask = new VideoUpdateTask(null, null, null);
		boolean success = dummyTask.update(context, videoId, values);
		if(callback != null)
			callback.onVideoWrite(success);
		t = System.currentTimeMillis() - t;
		d("Video.DB.Performance", "update save state - "+t+"ms  --  success="+success);
	}

	/**
	 * A null value is stored with putNull, so the column is cleared to SQL NULL rather than left
	 * out of the update.
	 */
	public static void updateValue(Context context, String id, String key, String value, IVideoWriteCallback callback) {
		ContentValues values = new ContentValues();
		if(value == null)
			values.putNull(key);
		else
			values.put(key, value);
		updateValues(context, id, values, callback);
	}

	public static void updateValue(Context context, String id, String key, final int value, IVideoWriteCallback callback) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		updateValues(context, id, values, callback);
	}

	/**
	 * The task keeps a reference to values and applies it to the single id given here.
	 */
	public static void updateValues(Context context, String id, ContentValues values, IVideoWriteCallback callback) {
		new VideoUpdateTask(context, callback, values).executeOnExecutor(DEFAULT_EXECUtOR, id);
	}

	public static void deleteVideo(Context context, VideoData video, IVideoWriteCallback callback) {
		deleteVideo(context, video.getId(), callback);
	}

	/**
	 * Uses execute rather than the shared pool, so deletes go through AsyncTask's default executor
	 * instead of DEFAULT_EXECUtOR.
	 */
	public static void deleteVideo(Context context, String videoId, IVideoWriteCallback callback) {
		new VideoDeleteTask(context, callback).execute(videoId);
	}
	
	/**
	 * Checks on the calling thread whether the video's local uri still points to an existing file.
	 * A content uri is resolved through MediaStore; any other uri is treated as a file path.
	 */
	public static void verifyMediaStoreUri(Context context, VideoData video) {
		if(video.getLocalUriStr() != null) {
			boolean fromMediaStore;
			Uri localUri = video.getLocalUri();
			File localFile;
			
			if(ContentResolver.SCHEME_CONTENT.equals(localUri.getScheme())) {
				fromMediaStore = true;
				localFile = getLocalFileFromMediaStore(context, localUri);
			} else {
				fromMediaStore = false;
				localFile = new File(localUri.getPath());
			}
			
			// A null file means the MediaStore lookup found no row or no path; either case counts
			// as missing.
			if (localFile == null || !localFile.exists()) {
				w(TAG, "Video uri not found - removing! - in mediastore - "+fromMediaStore+
						" uri= " + video.getLocalUriStr() +
						" localfile=" + localFile);
				video.setLocalUriStr(null);
				// The in-memory model is cleared at once, while the stored column is cleared later
				// by an async update with no callback.
				VideoDatabaseHelper.updateValue(context, video.getId(), "localUri", null, null);
			}
		}
	}
	
	/**
	 * Returns the file path stored in MediaStore's DATA column for a content uri, or the path of a
	 * file uri. It returns null for a null uri, other schemes, no cursor, no row or a null path.
	 */
	private static File getLocalFileFromMediaStore(Context context, final Uri contentUri) {
		if(contentUri != null) {
			if(ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
	            String[] proj = { MediaStore.Video.Media.DATA };
	            // content://media/external/video/media/1934
	            ContentResolver cr = context.getContentResolver();
	            Cursor cur = cr.query(contentUri, proj, null, null, null);
	            if (cur != null) {
	                try {
	                    // Only the first row is read; the cursor is closed in the finally block
	                    // even when a path is returned.
	                    if (cur.moveToFirst() && cur.getCount() != 0) {
	                        cur.moveToFirst();
	                        String filePath = cur.getString(0);
	                        if (filePath != null) {
	                            return new File(filePath);
	                        }
	                    }
	                } finally {
	                    cur.close();
	                }
	            }
			} else if(ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
				return new File(contentUri.getPath());
			}
        }
        return null;
	}
	
	/**
	 * Deletes video rows by id, together with their thumbnail file and the MediaStore entry named
	 * in the row.
	 */
	private static class VideoDeleteTask extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private IVideoWriteCallback callback;

		public VideoDeleteTask(Context context, IVideoWriteCallback callback) {
			this.context = context;
			this.callback = callback;
		}
		
		/**
		 * Reads the thumbnail and localUri columns of the row before it is deleted, since
		 * afterwards those paths could no longer be found.
		 */
		private void removeAssociatedFiles(String videoId) {
			String fileProjection[] = new String [] {"thumbnail", "localUri"};
			Cursor cursor = context.getContentResolver().query(GalsalioTable.Video.buildVideoUri(videoId, context), fileProjection, null, null, null);
			try {
				if(cursor.moveToFirst()) {
					String thumbFilename = cursor.getString(0);
					String mediastoreStr = cursor.getString(1);
					Uri mediastoreUri = null;
					// If parsing throws, mediastoreUri stays null, so only the thumbnail is
					// removed.
					try {
						mediastoreUri = Uri.parse(mediastoreStr);
					} catch(Exception e) {
					}
					removeAssociatedFiles(thumbFilename, mediastoreUri);
				}
			} finally {
				cursor.close();
			}
		}
		
		/**
		 * Deleting the MediaStore entry can fail with SQLException or IllegalArgumentException.
		 * Both are logged and swallowed, so the row deletion still goes ahead.
		 */
		private void removeAssociatedFiles(String thumbnailFilename, Uri mediastoreUri) {
			if(thumbnailFilename != null) {
				new File(thumbnailFilename).delete();
			}
			if(mediastoreUri != null) {
				try {
					int fileDeleted = context.getContentResolver().delete(mediastoreUri, null, null);
					d(TAG, "mediastore entry deleted - " + fileDeleted);
				} catch(SQLException e) {
					e(TAG, "deleting mediastore entry failed - " + e);	
				} catch(IllegalArgumentException e) {
					e(TAG, "deleting mediastore entry failed - " + e);
				}
			}
		}

		/**
		 * Null ids are skipped. An SQLException on one id marks the whole result false but does
		 * not stop the remaining ids.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			ContentResolver provider = context.getContentResolver();
			boolean success = true;
			for (String videoId : params) {
				if (videoId != null) {
					try {
						removeAssociatedFiles(videoId);
						int deleted = provider.delete(GalsalioTable.Video.buildVideoUri(videoId, context), null, null);
						d(TAG, "video deleted - " + deleted +" - "+videoId);
					} catch(SQLException ex) {
						e(TAG, "video deletion failed - " + videoId);
						success = false;
					}
				}
			}
			return success;
		}

		/**
		 * Runs on the main thread; clearing the fields lets the callback and context be released
		 * once the result is delivered.
		 */
		protected void onPostExecute(Boolean result) {
			if(callback != null)
				callback.onVideoWrite(result);
			callback = null;
			context = null;
		}
	}
	
	private static class VideoUpdateTask extends AsyncTask<String, Void, Boolean> {
		private Context context;
		private IVideoWriteCallback callback;
		private ContentValues updateParams;
		/**
		 * Set in the constructor and turned into a duration in doInBackground, so the logged time
		 * includes any wait in the executor queue.
		 */
		private long t;
		public VideoUpdateTask(Context context, IVideoWriteCallback callback, ContentValues updateParams) {
			this.context = context;
			this.callback = callback;
			this.updateParams = updateParams;
			t = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = true;
			for (String videoId : params) {
				if (videoId != null) {
					// With &=, one failed id makes the overall result false. With no ids at all,
					// the result stays true.
					success &= update(context, videoId, updateParams);
				}
			}
			t = System.currentTimeMillis() - t;
			d("Video.DB.Performance", "update completed - "+t+"ms  --  "+updateParams.toString()+"  success="+success);
			return success;
		}

		/**
		 * Returns false without touching the provider when context is null, and false on
		 * SQLException. Otherwise it returns true whatever row count update reports.
		 */
		private boolean update(Context context, String videoId, ContentValues values) {
			if(context != null) {
				try {
					ContentResolver provider = context.getContentResolver();
					provider.update(GalsalioTable.Video.buildVideoUri(videoId, context), values, null, null);
					return true;
				} catch(SQLException ex) {
					e(TAG, "video update failed - " + videoId);
				}
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			if(callback != null)
				callback.onVideoWrite(result);
			Iterator<String> keys = updateParams.keySet().iterator();
			i(TAG, "VideoUpdateTask "+keys.next()+"  success="+result);
			callback = null;
			context = null;
		}
	}
	
	/**
	 * Inserts each given video through its getContentValues at the table's content uri.
	 */
	private static class VideoAddTask extends AsyncTask<VideoData, Void, Boolean> {
		private Context context;
		private IVideoWriteCallback callback;
		
		public VideoAddTask(Context context, IVideoWriteCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(VideoData... params) {
			boolean success = true;
			ContentResolver provider = context.getContentResolver();
			for(VideoData video : params) {
				d(TAG, "add video - "+video);
				// Null entries are skipped without changing success; an insert SQLException sets
				// it false but later videos are still tried.
				if(video != null) {
					try {
						provider.insert(GalsalioTable.Video.getContentUri(context), video.getContentValues());
						d(TAG, "video added - "+video);
					} catch(SQLException ex) {
						e(TAG, "video add failed - " + video.getId());
						success = false;
					}			
				}
			}
			return success;
		}

		protected void onPostExecute(Boolean result) {
			if(callback != null)
				callback.onVideoWrite(result);
			callback = null;
			context = null;
		}
	}
	
	/**
	 * Loads every video whose hash column matches one of the ids in a single query.
	 */
	public static class MultipleVideoFetchTask extends AsyncTask<List<String>, Void, List<VideoData>> {

		private Context context;
		private IVideoListReadCallback callback;

		public MultipleVideoFetchTask(Context context, IVideoListReadCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected List<VideoData> doInBackground(List<String>... params) {
			// Only the first list passed to execute is used.
			return getVideos(context, params[0]);
		}

		private List<VideoData> getVideos(Context context, final List<String> videoIds) {
			ContentResolver provider = context.getContentResolver();
			Cursor cursor = null;
			List<VideoData> resultList = new ArrayList<VideoData>();
			try {
				// Builds one placeholder per id and binds the ids as arguments, e.g. three ids
				// give "hash IN(?,?,?)" with the ids in list order.
				StringBuilder selection = new StringBuilder("hash");
				selection.append(" IN(");
				for(int i=0; i<videoIds.size(); i++) {
					if(i>0)
						selection.append(',');
					selection.append('?');
				}
				selection.append(')');

				String[] videoIdArr = new String[videoIds.size()];
				videoIds.toArray(videoIdArr);
				cursor = provider.query(GalsalioTable.Video.getContentUri(context), GalsalioTable.Video.getTable().getProjection(), selection.toString(), videoIdArr, null);
				// Places the cursor before the first row so the moveToNext loop visits every row,
				// starting with the first.
				cursor.moveToPosition(-1);
				while(cursor.moveToNext()) {
					resultList.add(new VideoData(cursor));
				}
			} catch(SQLException ex) {
				e(TAG, "getVideo error - " + ex.toString());
			} finally {
				try {
					cursor.close();
				} catch(Exception ex) {
					e(TAG, ex);
				}
			}
			return resultList;
		}

		protected void onPostExecute(List<VideoData> result) {
			if(callback != null)
				callback.onVideos(result);
			callback = null;
			context = null;
		}
	}
	
	/**
	 * Loads one video by id and delivers it, or null, to the callback.
	 */
	private static class VideoFetchTask extends AsyncTask<Void, Void, VideoData> {

		private Context context;
		private IVideoReadCallback callback;
		private String videoId;

		public VideoFetchTask(Context context, String videoId, IVideoReadCallback callback) {
			this.context = context;
			this.callback = callback;
			this.videoId = videoId;
		}

		@Override
		protected VideoData doInBackground(Void... params) {
			return getVideo(context, videoId);
		}

		/**
		 * Returns the first row of the video's uri as a VideoData, or null when no row exists or
		 * an SQLException occurs. A close failure in finally is logged rather than thrown.
		 */
		public VideoData getVideo(Context context, String videoId) {
			ContentResolver provider = context.getContentResolver();
			Cursor cursor = null;
			VideoData vd = null;
			try {
				cursor = provider.query(GalsalioTable.Video.buildVideoUri(videoId, context), GalsalioTable.Video.getTable().getProjection(), null, null, null);
				if(cursor.moveToFirst()) {
					vd = new VideoData(cursor);
				} else {
					w(TAG, "Could not find video - "+videoId+"  --  "+GalsalioTable.Video.buildVideoUri(videoId, context));
				}
			} catch(SQLException ex) {
				e(TAG, "getVideo error - " + ex.toString());
			} finally {
				try {
					cursor.close();
				} catch(Exception ex) {
					e(TAG, ex);
				}
			}
			return vd;
		}

		protected void onPostExecute(VideoData result) {
			if(callback != null)
				callback.onVideo(result);
			callback = null;
			context = null;
		}
	}

	/**
	 * Writes job data into the job-draft row; onPostExecute reports nothing back.
	 */
	private static class JobSaveTask extends AsyncTask<JobCreator, Void, Boolean> {

		private Context context;
		private File levelsFile;

		public JobSaveTask(Context context, File levelsFile) {
			this.context = context;
			this.levelsFile = levelsFile;
		}

		@Override
		protected Boolean doInBackground(JobCreator... params) {
			JobCreator job = params[0];
			// Audio levels are saved only when both a levels file and a job are present; saveJob
			// itself returns false for a null job.
			if(levelsFile != null && job != null)
				job.saveAudioLevels(levelsFile);
			return saveJob(context, job);
		}

		/**
		 * Upserts the draft: it updates every row whose state is NEW, and when none matched,
		 * inserts a fresh row. A null job or an SQLException gives false.
		 */
		public boolean saveJob(Context context, JobCreatorData job) {
			i(TAG, "saveJobData");
			boolean success = false;
			if (job != null) {

				Uri contentUri = GalsalioTable.Video.getContentUri(context);
				ContentResolver provider = context.getContentResolver();

				try {
					String selection = String.format("%s = '%s'", "state", JobState.NEW.name());
					int updated = provider.update(contentUri, job.getContentValues(), selection, null);

					if (updated == 0) {
						// The new row is built from the job with the id "NEW", and its jobStatus
						// is forced to NEW so the next save or load selects it.
						VideoData vd = new VideoData("NEW", job);
						vd.jobStatus = JobState.NEW;
						provider.insert(contentUri, vd.getContentValues());
					}
					success = true;
				} catch (SQLException ex) {
					e(TAG, "save job failed");
					success = false;
				}
			}
			return success;
		}

		/**
		 * Only releases references; there is no callback for job saves.
		 */
		protected void onPostExecute(Boolean result) {
			levelsFile = null;
			context = null;
		}
	}

	/**
	 * Loads the job draft, optionally attaches a model and audio levels, and passes the job to the
	 * callback.
	 */
	private static class JobLoadTask extends AsyncTask<Void, Void, JobCreator> {

		private Context context;
		private IJobLoadCallback callback;
		private ContentJSONModel model;

		public JobLoadTask(Context context, ContentJSONModel model, IJobLoadCallback callback) {
			this.context = context;
			this.callback = callback;
			this.model = model;
		}

		@Override
		protected JobCreator doInBackground(Void... params) {
			JobCreator job = getJob(context);
			if(job != null && model != null) {
				job.setModel(model);
				job.loadAudioLevels();
			}
			// The model reference is dropped once used, so the task no longer holds it.
			model = null;
			return job;
		}

		/**
		 * Builds the job from the first row whose state is NEW, or an empty JobCreator when none
		 * exists.
		 */
		public JobCreator getJob(Context context) {
			i(TAG, "getJobData");
			ContentResolver provider = context.getContentResolver();

			Cursor cursor = null;
			JobCreator job = null;

			try {
				String selection = String.format("%s = '%s'", "state", JobState.NEW.name());
				d(TAG, "xxx selection="+selection);
				cursor = provider.query(GalsalioTable.Video.getContentUri(context), JobCreatorData.PROJECTION, selection, null, null);
				if (cursor.moveToFirst()) {
					job = new JobCreator(cursor);
				} else {
					job = new JobCreator();
				}
			} catch (Exception e) {
				e(TAG, "SQL Exception - " + e.toString());
			} 
			finally {
				try {
					cursor.close();
				} catch(Exception ex) {
					e(TAG, ex);
				}
			}
			return job;
		}

		protected void onPostExecute(JobCreator result) {
			if(callback != null)
				callback.onJob(result);
			callback = null;
			context = null;
		}
	}
}
