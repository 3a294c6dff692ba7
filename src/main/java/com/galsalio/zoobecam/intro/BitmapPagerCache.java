/*
 * Keeps decoded resource bitmaps in memory only for pages near the current one. Callers register
 * each image with a page range through cacheBitmap, then call updateCache as the page changes.
 * updateCache rebuilds a load queue (nearest first) and an unload queue (farthest first), then
 * calls processQueue. Decoding runs one image at a time in a BitmapLoadTask. When a decode
 * completes, onBitmapLoaded updates loadedSize and calls processQueue again, so loads chain until
 * the queue is empty and the listener is told. Memory use is tracked as a pixel count in
 * loadedSize and compared with maxSize.
 */
package com.galsalio.zoobecam.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BitmapPagerCache {

	private static final String TAG = "Galsalio.Intro.BitmapPagerCache";
	/**
	 * Status values held in CachedImage.status: an image moves from UNLOADED to LOADING when its
	 * task starts, then to LOADED or back to UNLOADED when decoding ends.
	 */
	private static int LOADING = 1;
	private static int LOADED = 2;
	private static int UNLOADED = 0;
	
	/**
	 * Compared against loadedSize, which sums width times height of loaded bitmaps, so this
	 * ceiling is counted in pixels.
	 */
	public long maxSize = 10 * 1024 * 1024;
	private Resources resources;
	private SparseArray<CachedImage> images;
	
	/**
	 * An unloaded image less than 1.5 pages from the current page is queued to load; a
	 * non-unloaded one more than 1 page away becomes an unload candidate. Example: for an image
	 * spanning pages 2 to 3, page 4 gives distance 1, so it loads if needed but is not a
	 * candidate; page 5 gives distance 2, so it is only a candidate.
	 */
	private float thresholdDistance = 1.5f;
	private float unloadThresholdDistance = 1f;
	/**
	 * Scratch buffer handed to BitmapFactory as inTempStorage for every decode.
	 */
	private byte[] tempStorage = new byte[16384];
    private long loadedSize = 0;
    private boolean isInited = false;
    
    private List<CachedImage> unloadQueue;
    private List<CachedImage> loadQueue;
    private BitmapLoadTask curTask;
    private int currentPage;
    private OnLoadListener listener;

    public BitmapPagerCache(Context context) {
		resources = context.getResources();
		images = new SparseArray<CachedImage>();
		unloadQueue = new ArrayList<CachedImage>();
		loadQueue = new ArrayList<CachedImage>();
	}
    
    private boolean isScreenLarge(Context context) {
    	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Add a bitmap to the cache. The same bitmap can be used over a range of pages; adding it 
     * again widens its page range. The amount of memory used by the cache is based on the size of the 
     * underlying bitmap, regardless of the draw size.
     * 
     * @param androidId The image id
     * @param startPage The (inclusive) range of pages for which the image should be cached
     * @param endPage The end (inclusive) range of pages for which the image should be cached
     */
    public void cacheBitmap(int androidId, float startPage, float endPage) {
    	if (images != null) {
	    	CachedImage img = images.get(androidId);
	    	if (img == null) {
	    		img = new CachedImage(androidId, startPage, endPage);
	    		images.put(androidId, img);
	    	}
	    	else {
	    		img.startPage = Math.min(img.startPage, startPage);
	    		img.endPage = Math.max(img.endPage, endPage);
	    	}
	    	
	    	// Forces the next updateCache to rebuild its queues even when the page has not
	    	// changed.
	    	isInited = false;
    	}
    }
    
    public Bitmap getBitmap(int androidId) {
    	Bitmap ret = null;
    	// Id 0 returns null without a lookup; an unknown id makes images.get return null, and the
    	// resulting NullPointerException is logged and null returned.
    	if (androidId != 0 && images != null) {
	    	try {
				ret = images.get(androidId).bitmap;
			} catch (NullPointerException e) {
				Log.e(TAG, "Bitmap "+androidId+" not found", e);
			}
    	}
    	
    	return ret;
    }
    
    public void setListener(OnLoadListener l) {
    	listener = l;
    }
    
    public void release() {
    	if (curTask != null) {
    		// With cancel(false) the running decode finishes, but onPostExecute skips
    		// onBitmapLoaded for a cancelled task.
    		curTask.cancel(false);
    		curTask = null;
    	}
    	
    	loadQueue.clear();
    	unloadQueue.clear();
    	
    	// Drops every loaded bitmap; unloadBitmap ignores images that are not LOADED.
    	for (int i = 0; i< images.size(); i++) {
    		CachedImage img = images.valueAt(i);
	    	unloadBitmap(img);
    	}
    	
    	loadedSize = 0;
    	isInited = false;
    }
    
    public void updateCache(int page) {
    	if (images != null) {
    		Log.d(TAG, "update page - "+page+" "+(!isInited || currentPage != page));
	    	// Skipped when the page is unchanged and no image was added since the last rebuild.
	    	if (!isInited || currentPage != page) {
	    		isInited = true;
		    	currentPage = page;
		    	
		    	// clear queues and rebuild with new mappings 
		    	loadQueue.clear();
		    	unloadQueue.clear();

		    	for (int i = 0; i< images.size(); i++) {
		    		CachedImage img = images.valueAt(i);
			    	if (img.getDist(page) < thresholdDistance && img.status == UNLOADED) 
			    		loadQueue.add(img);
			    	
			    	// Images still LOADING can land here too, but unloadBitmap leaves anything not
			    	// LOADED untouched.
			    	if (img.status != UNLOADED && img.getDist(page) > unloadThresholdDistance)
			    		unloadQueue.add(img);
		    	}
		        
		    	// sort
		    	Collections.sort(loadQueue, new DistanceComparator(page, false));
		    	// Reversed so index 0 is the farthest image, the first to be dropped.
		    	Collections.sort(unloadQueue, new DistanceComparator(page, true));
		
		    	Log.i(TAG, "loadQueue = "+TextUtils.join(",", loadQueue));
		    	Log.i(TAG, "unloadQueue = "+TextUtils.join(",", unloadQueue));
		    	
				processQueue();
	    	}
    	}
    }
    
    private void processQueue() {
    	if (images != null) {
			// Candidates are only unloaded while the pixel total exceeds maxSize; below the
			// ceiling they stay loaded.
			while (loadedSize > maxSize && unloadQueue.size() > 0) {
				// shrink cache
				unloadBitmap(unloadQueue.remove(0));
			}
			
			// Still over the ceiling after every candidate is gone, so nothing more is loaded for
			// this page.
			if (loadedSize > maxSize) {
				Log.w(TAG, "Cache size ceiling hit - unable to load images : "+TextUtils.join(",", loadQueue));
				loadQueue.clear();
			}
			
			// The listener fires only when no decode is running and nothing is queued, which
			// includes right after the queue is cleared at the ceiling.
			if (curTask == null && loadQueue.size() == 0 && listener != null) {
				Log.i(TAG, "onImagesLoaded");
				listener.onImagesLoaded();
			}
			else if (curTask == null && loadQueue.size() > 0) {
				// keep loading until we hit ceiling or no more images
				loadBitmap(loadQueue.remove(0));
			}
			else if (curTask != null) {
				Log.w(TAG, "already loading image - "+curTask.imageDebugStr);
			}
    	}
    }
    
    private void unloadBitmap(CachedImage cached) {
    	if (cached.status == LOADED) {
	    	// Pixels are subtracted before the bitmap is cleared, since getPixels reads it.
	    	loadedSize -= cached.getPixels();
	    	cached.bitmap = null;
	    	cached.status = UNLOADED;
	    	
	    	Log.i(TAG, "unload bitmap - "+cached.toString()+" - size="+loadedSize);
    	}
    }
    
    private void loadBitmap(CachedImage cached) {
        if (cached.status == UNLOADED) {
        	cached.status = LOADING;
        	curTask = new BitmapLoadTask();
        	curTask.execute(cached);
        }
        else {
        	Log.w(TAG, "bitmap already loaded - "+cached.toString());
        	// Moves straight on to the next queued image when this one is not UNLOADED.
        	processQueue();
        }
    }
    
    private void onBitmapLoaded(CachedImage cached) {
    	// A null bitmap means no decode attempt succeeded; the image returns to UNLOADED so a
    	// later updateCache can queue it again.
    	if (cached.bitmap == null) {
    		cached.status = UNLOADED;
    	}
    	else {
			cached.status = LOADED;
			loadedSize += cached.getPixels();
			
			Log.d(TAG, "bitmap loaded - "+cached.toString()+" - new size="+loadedSize);
    	}
		
		// Cleared before processQueue so that it can start the next load.
		curTask = null;
		
		processQueue();
    }
    
    private static class DistanceComparator implements Comparator<CachedImage> {
    	private int page;
    	private boolean reverse;

    	public DistanceComparator(int pg, boolean reverseSort) {
			page = pg;
			reverse = reverseSort;
		}
    	
		@Override
		public int compare(CachedImage lhs, CachedImage rhs) {
			// Orders by distance from page, ascending; reverse negates the result for descending
			// order.
			int ret = Float.valueOf(lhs.getDist(page)).compareTo(rhs.getDist(page));
			return reverse ? -ret : ret;
		}
    }
    
    private class BitmapLoadTask extends AsyncTask<CachedImage, Void, CachedImage> {

    	public String imageDebugStr;
    	
		@Override
		protected CachedImage doInBackground(CachedImage... params) {
			CachedImage cached = params[0];
			imageDebugStr = cached.toString();
			BitmapFactory.Options opts = new BitmapFactory.Options();

			opts.inSampleSize = cached.sampleSize;
			opts.inTempStorage = tempStorage;
			opts.inPurgeable = true;
			
			// retry with a coarser sample size when decoding runs out of memory
			int maxSample = 8;
			// After an OutOfMemoryError the sample size doubles, so sizes 1, 2 and 4 are tried.
			// Reaching 8 ends the loop and leaves bitmap null, and a starting sampleSize of 8 or
			// more skips decoding.
			while (opts.inSampleSize < maxSample) {
				try {
					cached.bitmap = BitmapFactory.decodeResource(resources, cached.id, opts);
					break;
				}
				catch (java.lang.OutOfMemoryError e) {
					Log.e(TAG, "Out of memory error, trying again");
					opts.inSampleSize *= 2;
				}
			}
							
			// check if canceled 
			if (isCancelled()) {
				cached.bitmap = null;
				cached.status = UNLOADED;
			}
			
			return cached;
		}
		
		@Override
		protected void onPostExecute(CachedImage result) {
			if (!isCancelled()) 
				onBitmapLoaded(result);
		}
    }
    
    private class CachedImage {
    	public int id;
    	public float startPage;
    	public float endPage;
    	public int sampleSize = 1;
    	public Bitmap bitmap;

    	public int status = UNLOADED;
    	
    	public CachedImage(int androidId, float startPg, float endPg) {
    		id = androidId;
    		startPage = startPg;
    		endPage = endPg;
    		status = UNLOADED;
    	}
    	
    	public CachedImage(int androidId, float startPg, float endPg, int sample) {
    		this(androidId, startPg, endPg);
    		sampleSize = sample;
    	}
    	
    	/**
    	 * Distance in pages from the inclusive range, or 0 inside it. Example: range 2.5 to 3 at
    	 * page 1 gives 1.5.
    	 */
    	public float getDist(int page) {
    		if (page < startPage)
    			return startPage - page;
    		else if (page > endPage)
    			return page - endPage;
    		else
    			return 0;
    	}
    	
    	public int getPixels() {
    		return bitmap == null ? 0 : (bitmap.getWidth() * bitmap.getHeight());
    	}
    	
    	@Override
    	public String toString() {
    		return "["+resources.getResourceEntryName(id)+"]";
    	}
    }
    
    public void onLowMemory() {
		Log.w(TAG, "onLowMemory");
    	// Drops all current unload candidates regardless of the pixel total; images near the page
    	// stay loaded.
    	while (unloadQueue.size() > 0) { 
    		unloadBitmap(unloadQueue.remove(0));
    	}
    }
    
    public interface OnLoadListener {
    	public void onImagesLoaded();
    }
}
