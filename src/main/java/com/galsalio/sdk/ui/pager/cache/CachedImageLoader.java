/*
 * Decodes images for BitmapPagerCache asynchronously. Resource images are decoded on an AsyncTask,
 * while URL images are requested from GalsalioCacheManager. Both paths end in the cache's
 * onBitmapLoaded. The pending load is tracked in curTask or remoteLoader, and isLoading reports
 * whether either is set so that the cache starts no second load.
 */
package com.galsalio.sdk.ui.pager.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.DefaultLogger;

public class CachedImageLoader {

	public static final String TAG = "CachedImageLoader";

	/**
	 * Scratch buffer of 16 KB reused as inTempStorage by every resource decode.
	 */
	private byte[] tempStorage = new byte[16 * 1024];
	private Resources resources;
	private BitmapLoadTask curTask;
	private BitmapPagerCache listener;
	private RemoteImageLoader remoteLoader;
	
	public CachedImageLoader(BitmapPagerCache listener, Context context) {
		this.listener = listener;
		resources = context.getResources();
	}
	
	public void loadBitmap(CachedImage image) {
		
		if (image.isResource()) {
			curTask = new BitmapLoadTask();
			curTask.execute(image);
			image.updateNameFromResources(resources);
		}
		else {
			remoteLoader = new RemoteImageLoader(image);			
			remoteLoader.load();
		}
	}
	
	public void cancel() {
		if (curTask != null) {
			// cancel(false) does not interrupt a running decode; onCancelled runs once it ends.
			curTask.cancel(false);
			curTask = null;
		}
		
		if (remoteLoader != null) {
			remoteLoader.cancel();
			remoteLoader = null;
		}
	}
	
	/**
	 * BitmapPagerCache.processQueue checks this before starting the next queued image.
	 */
	public boolean isLoading() {		
		return curTask != null || remoteLoader != null;
	}
	
	private class BitmapLoadTask extends AsyncTask<CachedImage, Void, CachedImage> {

		public String imageDebugStr;
		
		@Override
		protected CachedImage doInBackground(CachedImage... params) {
			CachedImage image = params[0];
			imageDebugStr = image.toString();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = image.sampleSize;
			opts.inTempStorage = tempStorage;
			opts.inPurgeable = true;			
						
			// when out of memory, try up to 3 times to load it using a smaller sample size
			while (opts.inSampleSize < 8) {
				try {				
					image.bitmap = BitmapFactory.decodeResource(resources, image.getResId(), opts);
					// success!
					break;
				}
				catch (OutOfMemoryError e) {
					DefaultLogger.e(TAG, "Out of memory error, trying again");
					opts.inSampleSize *= 2;
				}
			}			
			
			return image;
		}
		
		@Override
		protected void onCancelled(CachedImage image) {
			// if this task was cancelled, release our bitmap resource and notify listener here
			// because our onPostExecute will not notify it once this is cancelled. A task cancelled
			// before it ran has no image.
			if (curTask == this) {
				curTask = null;
			}
			if (image != null) {
				image.bitmap = null;
				image.status = BitmapPagerCache.UNLOADED;
				listener.onBitmapLoaded(image);
			}
		}
		
		@Override
		protected void onPostExecute(CachedImage image) {
			// curTask is cleared before notifying, so isLoading is false when processQueue runs
			// from onBitmapLoaded and the next image can start.
			curTask = null;
			if (!isCancelled()) {
				listener.onBitmapLoaded(image);
			}
		}
	}
	
	private class RemoteImageLoader implements GalsalioCacheManager.EasyImageListener {		
		
		private CachedImage image;		
		private boolean isCancelled = false;
		
		private RemoteImageLoader(CachedImage image) {
			super();
			this.image = image;
		}

		public void load() {
			GalsalioCacheManager.loadImage(image.getUrl(), this);
		}
		
		public void cancel() {
			// This only sets a flag: the request keeps running and its result is dropped in
			// onImageLoaded.
			isCancelled = true;
		}

		@Override
		public void onImageLoaded(String url, @Nullable Bitmap bitmap) {
			if (!isCancelled) {
				if (bitmap == null) {
					// After a null result, any further callback for this loader is ignored.
					isCancelled = true;
				}
				image.bitmap = bitmap;									
				// remoteLoader is cleared before notifying, for the same reason as curTask in
				// onPostExecute.
				remoteLoader = null;
				listener.onBitmapLoaded(image);
			}
		}
	}
	
}
