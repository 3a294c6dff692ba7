/*
 * Loads a local image file off the UI thread with AsyncTask: doInBackground checks the shared
 * memory cache, decodes the file on a miss, optionally resizes it and caches the result, and
 * onPostExecute reports success or failure to the Callbacks on the UI thread. A null result stands
 * for every failure, including out-of-memory.
 */
package com.galsalio.sdk.cache.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galsalio.sdk.cache.impl.GalsalioMemoryCache;
import com.galsalio.sdk.logging.DefaultLogger;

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

	/**
	 * Resizing happens only when both maxima are positive; otherwise this behaves like the
	 * three-argument constructor.
	 */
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
		// The key holds the file name and, when resizing, the requested maxima, so each size is
		// cached separately.
		Bitmap temp = mCache.getBitmap(cacheKey());
		if (temp == null) {
			DefaultLogger.d(TAG, "fileloader: cache miss - decoding local file - "
					+ mFileName);
			try {
				// Full-resolution decode of the file; any size limit is applied only afterwards.
				temp = BitmapFactory.decodeFile(mFileName);

				if  (mMaxWidth > 0 && mMaxHeight > 0) {
				    DefaultLogger.d(TAG, "fileloader: scaling bitmap");
				    temp = ImageUtils.resize(temp, mMaxWidth, mMaxHeight);
				}
				
				if (temp != null) {
					mCache.putBitmap(cacheKey(), temp);
				} else {
					DefaultLogger.e(TAG, "error decoding local file - "
							+ mFileName);
				}
			} catch (OutOfMemoryError e) {
				// The whole memory cache is emptied to free bitmaps; the error callback is then
				// invoked.
				mCache.clearCache();
				DefaultLogger.e(TAG, "error decoding local file (out of memory) - "
						+ mFileName);
				temp = null;
			}
		} else {
			DefaultLogger.d(TAG, "fileloader: got file from cache - "
					+ mFileName);
		}
		ImageData response = temp != null ? new ImageData(temp) : null;
		return response;
	}

	/**
	 * Example: "a.jpg" with maxima 200 and 100 gives "a.jpg#200x100"; if either maximum is 0, as
	 * from the three-argument constructor, the key is the bare file name, shared with full-size
	 * loads.
	 */
	private String cacheKey() {
		if (mMaxWidth > 0 && mMaxHeight > 0) {
			return mFileName + "#" + mMaxWidth + "x" + mMaxHeight;
		}
		return mFileName;
	}

	@Override
	protected void onPostExecute(ImageData response) {

		DefaultLogger.d(TAG, "onPostExecute - hasscallback?=" + (callbacks != null)
				+ " filename=" + mFileName);

		if (callbacks != null) {
			// Failures arrive here as a null response and are reported through onImageError.
			if (response == null) {
				callbacks.onImageError();
			} else {
				callbacks.onImageLoaded(response);
			}
		}
		// Clears the callbacks reference once the result has been delivered.
		callbacks = null;
	}

}
