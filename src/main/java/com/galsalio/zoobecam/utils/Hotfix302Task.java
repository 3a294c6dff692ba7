/*
 * Repairs saved videos in the background in two passes. The first pass rewrites bad localUri
 * values in the app's video table. The second pass copies .mp4 files out of an old folder and
 * repoints their MediaStore rows. An exception at any point ends the rest of both passes and is
 * only logged.
 */
package com.galsalio.zoobecam.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.utils.FileUtils;
import com.galsalio.zoobecam.ui.GalsalioSplashActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.GregorianCalendar;

/**
 * Hotfixes saved videos whose localUri was stored as "/external/video..." by
 * changing it to "content://media/external/video...", and moves .mp4 files from
 * the old "Galsalio Videos" dir in the app files dir into the configured video dir,
 * updating their path in the MediaStore.
 * 
 */
public class Hotfix302Task extends AsyncTask<Void,Void,Void> {

	public final static String TAG = "Hotfix302";
	private GalsalioSplashActivity activity;

	public static final String[] PROJECTION = { "_id", "localUri" };

	public Hotfix302Task(GalsalioSplashActivity galsalioSplashActivity) {
		this.activity = galsalioSplashActivity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			ContentResolver cr = activity.getContentResolver();
			// These two times appear only in the log message below. They do not filter the query.
			long startdate = (new GregorianCalendar(2015, 5, 8)).getTimeInMillis();
			long enddate = (new GregorianCalendar(2015, 6, 1)).getTimeInMillis();

			Log.d(TAG, "Checking videos between - " + startdate + " and " + enddate);

			String select = String.format( "%s = '%s'", "saveState", "YES" );
			Cursor cursor = cr.query(GalsalioTable.Video.getContentUri(activity), PROJECTION, select, null, null);
			// Starts before the first row so the loop's moveToNext visits every row.
			cursor.moveToPosition(-1);
			try {
				while (cursor.moveToNext()) {
					String videoId = cursor.getString(0);
					String localUri = cursor.getString(1);
					// Rows missing an id or a uri are skipped.
					if (localUri == null || videoId == null)
						continue;

					Log.d(TAG, "Checking video - "+ localUri );

					if (localUri.startsWith("/external/video")) {
						String newuri = "content://media"+localUri;
						Log.w(TAG, "Broken video - "+localUri+" - updating to "+newuri);
						ContentValues values = new ContentValues();
						values.put("localUri", newuri);
						String query = String.format("%s = ?", "localUri");
						// The update matches the old uri value rather than the _id, so all rows
						// sharing that value are rewritten at once.
						int rows = cr.update(GalsalioTable.Video.getContentUri(activity), values, query, new String[] { localUri });
						Log.i(TAG, "db "+rows+" rows updated");
					}
				}
			} finally {
				// Closed in a finally block so the cursor is released even if an update throws
				// before the outer catch.
				cursor.close();
			}

			File oldDir = new File(activity.getFilesDir(), "Galsalio Videos" );
			File newDir = FileUtils.makeDir(activity, GalsalioContext.config().getVideoDirName() );
			Log.i(TAG, String.format("old dir = %s exists=%b dir=%b same=%b new=%s", oldDir.getAbsolutePath(), oldDir.exists(), oldDir.isDirectory(), oldDir.equals(newDir), newDir.getAbsolutePath()) );

			// When the two paths are equal, copying would write each file onto itself, so the move
			// pass is skipped.
			if ( oldDir.exists() && !oldDir.equals(newDir) ) {
				if ( !newDir.exists() )
					newDir.mkdirs();

				File[] filelist = oldDir.listFiles();
				Log.d(TAG, "Num files=" + filelist.length);
				for (File oldfile : filelist) {
					Log.d(TAG, "Check file - "+oldfile.getAbsolutePath()+" - "+oldfile.isDirectory()+" / "+oldfile.toString().endsWith(".mp4"));
					// Only plain files whose path ends in lowercase ".mp4" are moved.
					if (!oldfile.isDirectory()  && oldfile.toString().endsWith(".mp4")) {
						File newfile = new File(newDir, oldfile.getName());
						Log.w(TAG, "Wrong file - updating "+ oldfile.getAbsolutePath()+"(exists="+oldfile.exists()+")" + " to " + newfile.getAbsolutePath() );
						boolean rename = moveFile(oldfile, newfile);
						Log.w(TAG, "Wrong file renamed - exists? old="+oldfile.exists()+" new="+newfile.exists() + " success="+ rename );
						// On a failed copy the source is kept, so the MediaStore row is left
						// pointing at the file that still exists.
						if (!rename)
							continue;

						// Update the reference to this file in the system MediaStore.
						String query = String.format("%s = ?", MediaStore.Video.VideoColumns.DATA);
						ContentValues values = new ContentValues();
						values.put(MediaStore.Video.VideoColumns.DATA, newfile.getAbsolutePath());
						// Rows are found by their stored file path equal to the old absolute path.
						// If no row was indexed at that path, 0 rows change.
						int rows = activity.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, query, new String[] { oldfile.getAbsolutePath() });
						Log.i(TAG, "Mediastore: "+rows+" rows updated");
					}
				}
			}

		}
		catch (Exception e) {
			Log.e(TAG, "hotfix failed - " + e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies the file in 4096-byte chunks and deletes the source only when both the copy and the
	 * stream closing succeeded. It returns true only in that case.
	 */
	private boolean moveFile(File oldfile, File newfile) {
		boolean rename = false;
		OutputStream outStream = null;
		BufferedInputStream inStream = null;
		byte[] buffer = new byte[4096];
		int numBytes;
		try {
			inStream = new BufferedInputStream(new FileInputStream(oldfile));
			// The false argument makes an existing file of the same name be overwritten, not
			// appended to.
			outStream = new BufferedOutputStream(new FileOutputStream(newfile, false));
			numBytes = inStream.read(buffer, 0, buffer.length);
			// read returns -1 at end of stream, which ends the loop.
			while (numBytes > 0) {
				outStream.write(buffer, 0, numBytes);
				numBytes = inStream.read(buffer, 0, buffer.length);
			}
			rename = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// If opening either stream failed, a null stream throws here, and the catch below sets
			// the result to false.
			try {
				inStream.close();
				outStream.flush();
				outStream.close();
			} catch (Exception e) {
				// the new file may be incomplete, so the source is kept
				rename = false;
			}
		}
		// The source is removed only after a complete copy.
		if (rename)
			oldfile.delete();
		return rename;
	}

	@Override
	protected void onPostExecute(Void result) {
		// No work follows the repair on the UI thread.
		super.onPostExecute(result);
	}

}
