package com.galsalio.sdk.cache.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galsalio.sdk.cache.impl.GalsalioMemoryCache;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Decodes a local file off the UI thread, checking the memory cache first under the file name, and
 * hands the result to the callbacks once on the UI thread.
 */
public class ImageFileLoader extends AsyncTask<Void, Void, ImageData> {

	private static final String TAG = "BUG-FILELOADER";
	protected String mFileName;
	private GalsalioMemoryCache mCache;
	private Callbacks callbacks;
	private int mMaxWidth;
	private int mMaxHeight;

	public interface Callbacks {
		public void onImageLoaded(ImageData imageData);

		public void onImageError();
	}

	public ImageFileLoader(String fileName, GalsalioMemoryCache cache,
			Callbacks callbacks) {
		this.mFileName = fileName;
		this.mCache = cache;
		this.callbacks = callbacks;
	}

	public ImageFileLoader(String fileName, int maxWidth, int maxHeight,
			GalsalioMemoryCache cache, Callbacks callbacks) {
		this.mFileName = fileName;
		this.mCache = cache;
		this.callbacks = callbacks;
		
		this.mMaxWidth = maxWidth;
		this.mMaxHeight = maxHeight;
	}

	@Override
	protected ImageData doInBackground(Void... arg0) {
		// The key is only the file name, so a bitmap cached at one size serves later loads asking
		// for another size.
		Bitmap temp = mCache.getBitmap(mFileName);
		if (temp == null) {
			DefaultLogger.d(TAG, "fileloader: cache miss - decoding local file - "
					+ mFileName);
			try {
				temp = BitmapFactory.decodeFile(mFileName);

				// Resizing needs both maxima positive; the three-argument constructor leaves them
				// 0.
				if  (mMaxWidth > 0 && mMaxHeight > 0) {
				    DefaultLogger.d(TAG, "fileloader: scaling bitmap");
				    temp = ImageUtils.resize(temp, mMaxWidth, mMaxHeight);
				}
				
				if (temp != null) {
					mCache.putBitmap(mFileName, temp);
				} else {
					DefaultLogger.e(TAG, "error decoding local file - "
							+ mFileName);
				}
			} catch (OutOfMemoryError e) {
				// The whole memory cache is emptied to free bitmaps; the result then carries a
				// null bitmap.
				mCache.clearCache();
				DefaultLogger.e(TAG, "error decoding local file (out of memory) - "
						+ mFileName);
				temp = null;
			}
		} else {
			DefaultLogger.d(TAG, "fileloader: got file from cache - "
					+ mFileName);
		}
		ImageData response = new ImageData(temp);
		return response;
	}

	@Override
	protected void onPostExecute(ImageData response) {

		DefaultLogger.d(TAG, "onPostExecute - hasscallback?=" + (callbacks != null)
				+ " filename=" + mFileName);

		if (callbacks != null) {
			// Failures also arrive here with a null bitmap; onImageError is never called.
			callbacks.onImageLoaded(response);
		}
		// Dropped after delivery so the loader no longer holds the callbacks.
		callbacks = null;
	}

}
