package com.galsalio.sdk.ui.pager.cache;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bitmap cache for use with the pager views. This class deals with loading and unloading bitmaps in a background thread
 * and provides the loaded bitmaps when requested. The goal is to smoothly flip through many hi-res images on low-end
 * android devices.
 * <p>
 * It is designed to optimize the case when the user is flipping preferably through the pages. The logic of loading and
 * unloading images is based on a weighting algorithm given each image a weight based on it's distance from the current page.
 */
public class BitmapPagerCache {

	private static final String TAG = "Galsalio.BitmapPagerCache"; 
		
	/** Possible state of an image */
	public static int LOADING = 1, LOADED = 2, LOAD_FAILED = 3, UNLOADED = 0;
	
	/** Maximum memory footprint for all currently loaded bitmaps */	
	private long maxSize = 10 * 1024 * 1024;		

	/** Maximum weight for loading calculation */	
	private float thresholdDistance = 1.5f;

	/** Minimum weight for loading calculation */	
	private float unloadThresholdDistance = 1.0f;
	
	/** Current computed usage of memory. Calculated when a load to a bitmap completes */	
	private long loadedSize = 0;					
	
	/** Currently displayed page */	
	private int currentPage;
	
	/** Given a resource id, we can get the associated bitmap */	
	private SparseArray<CachedImage> images;
		
	/**
	 * Both queues are rebuilt on every page change in updateCache and consumed from the front:
	 * loadQueue nearest image first, unloadQueue farthest image first.
	 */
	private List<CachedImage> unloadQueue, loadQueue;
	
	/** Is this cache ready to use */	
	private boolean isInited = false;
		
	/** A loader for dealing with low-level asynchronous loading of bitmaps */
	private CachedImageLoader bitmapLoader;		
	
	/**
	 * May be null; every callback checks it before use.
	 */
	private OnLoadListener listener;

	public BitmapPagerCache(Context context) {
		bitmapLoader = new CachedImageLoader(this, context);
		images = new SparseArray<CachedImage>();
		unloadQueue = new ArrayList<CachedImage>();
		loadQueue = new ArrayList<CachedImage>();
	}
	
	private boolean isScreenLarge(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;		
	}

	public void cacheBitmap(int resId, float startPage, float endPage) {
		cacheBitmap(new CachedImage(resId, startPage, endPage));
	}
	
	public void cacheBitmap(String url, float startPage, float endPage) {
		cacheBitmap(new CachedImage(url, startPage, endPage));
	}
	
	/**
	 * Images are keyed by getKey(). Adding an existing key widens the stored image's page range
	 * rather than replacing it, so a bitmap that is already loaded is kept. Clearing isInited
	 * makes the next updateCache rebuild the queues even if the page has not changed.
	 */
	public void cacheBitmap(CachedImage imageToAdd) {
		if (images != null) {
			int key = imageToAdd.getKey();
			CachedImage image = images.get(key);
			
			// if we don't already have this image, add it, else combine the in-use pages
			if (image == null) {				
				images.put(key, imageToAdd);
			}
			else {
				image.mergePageRange(imageToAdd);
			}
			
			isInited = false;
		}
	}	

	public Bitmap getBitmap(int resId) {
		Bitmap result = null;
		if (resId != 0 && images != null) {		
			try {
				// A missing key makes get return null, and the dereference throws; that is caught
				// and logged, so the caller gets null.
				result = images.get(resId).bitmap;
			} catch (NullPointerException e) {
				DefaultLogger.e(TAG, "Bitmap " + resId + " not found", e);
			}
		}
		else {
			DefaultLogger.w(TAG, "getBitmap invalid key");
		}
		return result;
	}
	
	public Bitmap getBitmap(String url) {
		Bitmap result = null;
		if (url != null && images != null) {		
			try {
				// URL images are stored under url.hashCode(), the same key CachedImage.getKey()
				// produces.
				result = images.get(url.hashCode()).bitmap;
			} catch (NullPointerException e) {
				DefaultLogger.e(TAG, "Bitmap " + url + " not found", e);
			}
		}
		return result;
	}
	
	public CachedImage getCachedImage(int resId) {
		CachedImage image = null;
		try {
			image = images.get(resId);
		} catch (Exception e) {}
		return image;
	}	
	
	public CachedImage getCachedImage(String url) {
		return (url == null) ? null : getCachedImage(url.hashCode());
	}
			
	public void setListener(OnLoadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Dump the images and reset the state of the cache.
	 */
	public void release() {						
		bitmapLoader.cancel();
		loadQueue.clear();
		unloadQueue.clear();
		
		CachedImage image;
		// unloadBitmap frees only LOADED images. loadedSize is then reset so the count starts
		// again from zero.
		for (int i=0; i<images.size(); i++) {
			image = images.valueAt(i);
			unloadBitmap(image);
		}
		loadedSize = 0;
		isInited = false;
	}
	
	/** Set the maximum memory size for storing loaded bitmaps */
	public void setCacheSize(long bytes) {
		maxSize = bytes;		
	}
	
	/**
	 * Given a new page, check if we need to modify any images to load and unload images.
	 * @param newPage
	 */
	public void updateCache(int newPage) {		
		if (images != null) {
			DefaultLogger.d(TAG, "update page - " + newPage + " " + (!isInited || currentPage != newPage) + " #images=" + images.size());
			// for each image, determine it's distance from the current page.
			if (!isInited || currentPage != newPage) {
				isInited = true;
				currentPage = newPage;
				
				loadQueue.clear();
				unloadQueue.clear();
				
				CachedImage image;
				for (int i=0; i<images.size(); i++) {
					image = images.valueAt(i);
					
					// build 2 queues - one that contains images that are unloaded and within the load time threshold,
					// and one that contains images that are loaded and are outside the unload threshold.
					if (image.getDist(newPage) < thresholdDistance && image.isUnloaded()) {
						loadQueue.add(image);
					}
					if (!image.isUnloaded() && image.getDist(newPage) > unloadThresholdDistance) {
						unloadQueue.add(image);
					}
				}
				
				// we want to process unloadQueue in a reverse order so that the images furthest away
				// get processed first, while load queue should process the contender images closest to current page first
				Collections.sort(loadQueue, new DistanceComparator(newPage, false));
				// Reverse order puts the farthest image first, so it is the first to be dropped.
				Collections.sort(unloadQueue, new DistanceComparator(newPage, true));
				
				DefaultLogger.i(TAG, "loadQueue = " + TextUtils.join(",", loadQueue));
				DefaultLogger.i(TAG, "unloadQueue = " + TextUtils.join(",", unloadQueue));
				
				processQueue();
			}
		}
	}
	
	private static class DistanceComparator implements Comparator<CachedImage> {

		private int page;
		private boolean reverse;
		
		public DistanceComparator(int page, boolean reverse) {
			this.page = page;
			this.reverse = reverse;
		}
		
		@Override
		public int compare(CachedImage image1, CachedImage image2) {
			// Distances are compared as floats; reverse negates the result to give descending
			// order.
			int val = Float.valueOf(image1.getDist(page)).compareTo(image2.getDist(page));
			if (reverse) {
				val = -val;
			}
			return val;
		}		
	}
	
	/**
	 * Main queue-processing method. Unloads the images furthest from the current page when the memory cache ceiling
	 * is reached. Process the images that are to be loaded until it's allowed to.
	 */
	private void processQueue() {
		if (images == null) {
			return;
		}
		
		// while memory usage is high and we have images to be unloaded
		while (loadedSize > maxSize && unloadQueue.size() > 0) {
			unloadBitmap(unloadQueue.remove(0));
		}
		
		// if memory usage is still too high, we're in trouble - try to load as little as possible 
		if (loadedSize > maxSize) {
			DefaultLogger.w(TAG, "Cache size ceiling hit - unable to load images : " + TextUtils.join(",", loadQueue));
			// With usage still above the ceiling, no new load starts on this pass. The empty queue
			// then leads to onAllImagesLoaded unless a load is still running.
			loadQueue.clear();
		}

		// Only one load runs at a time. When it finishes, onBitmapLoaded calls processQueue again,
		// which takes the next queued image.
		if (bitmapLoader.isLoading()) {
			DefaultLogger.w(TAG, "already loading image - ");
		}
		else {
			// if there are images to be loaded, kick off the bitmap load. Else, notify listener that all 
			// images have been processed. 
			if (!loadQueue.isEmpty()) {				
				loadBitmap(loadQueue.remove(0));
			}
			else {
				DefaultLogger.i(TAG, "onAllImagesLoaded");
				if (listener != null) {
					listener.onAllImagesLoaded();					
				}
			}						
		}
	}
	
	private void unloadBitmap(CachedImage image) {
		// Only LOADED images were ever added to loadedSize, so LOADING or failed images are left
		// untouched and nothing is subtracted twice.
		if (image.status == LOADED) {
			loadedSize -= getByteSize(image);
			image.bitmap = null;
			image.status = UNLOADED;						
			DefaultLogger.i(TAG, "unload bitmap - " + image.toString() + " - size=" + loadedSize);
		}
	}

	private long getByteSize(CachedImage image) {
		Bitmap bitmap = image.bitmap;
		return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
	}

	private void loadBitmap(CachedImage image) {		
		if (image.isUnloaded()) {
			image.status = LOADING;
			bitmapLoader.loadBitmap(image);
		}
		else {
			DefaultLogger.w(TAG, "bitmap already loaded - " + image.toString());
			// The image's state changed after it was queued, so it is skipped and the next one is
			// processed.
			processQueue();
		}
	}
	
	/**
	 * Listener for when a load to a image completes. Will update the memory consumption of the cache and notifies
	 * listeners as to any lifecycle events.
	 * @param image
	 * 
	 */
	public void onBitmapLoaded(CachedImage image) {
		// LOAD_FAILED is treated as unloaded, so this image is queued again on the next rebuild.
		if (image.bitmap == null) {
			DefaultLogger.w(TAG, "Could not load bitmap! - " + image);
			image.status = LOAD_FAILED;
		}
		else {
			image.status = LOADED;	
			loadedSize += getByteSize(image);
			DefaultLogger.d(TAG, "bitmap loaded - " + image.toString() + " - new size=" + loadedSize);
		}
		
		if (listener != null) {
			listener.onImageLoaded(image);
		}
		processQueue();
	}	

	/**
	 * When a low memory event occurs, try to free up as much as possible. This event is a result of something else
	 * using all of the available memory. Typically, something else should have been freeing things up, so this is
	 * just a measure to avoid a crash.
	 */
	public void onLowMemory() {
		DefaultLogger.w(TAG, "onLowMemory");		
		// This ignores maxSize and frees every unload candidate from the last rebuild. Images near
		// the current page stay loaded.
		while (unloadQueue.size() > 0) {
			unloadBitmap(unloadQueue.remove(0));
		}
	}
	
	/**
	 * Event callback interface
	 */
	public interface OnLoadListener {
		
		/** 
		 * When a bitmap is done loading (successfully or not)
		 * @param curImage
		 */
		void onImageLoaded(CachedImage curImage);
		
		/**
		 * When all images have been processed. This is to say that all images in memory are supposed to be in memory
		 * right now and no more images should be loaded(unless the page changes). 
		 */
		void onAllImagesLoaded();
	}

	
}
