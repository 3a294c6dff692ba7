/*
 * Keeps decoded bitmaps in memory by URL key for Volley's ImageLoader, on top of Android's
 * LruCache. Once the cached bitmaps outgrow maxSize, the least recently used ones are evicted.
 * getBitmap returns null on a miss and logs hits and misses.
 */
package com.galsalio.sdk.cache.impl;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	private final String TAG = "Galsalio.Cache.L1";

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		//L1: entry size in bytes, so maxSize is in bytes too.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		Log.v(TAG, "Cache lookup for: " + url);
		Bitmap toReturn = null;
		toReturn = get(url);
		if (toReturn != null) {
			Log.v(TAG, "Cache hit for: " + url);
		}
		else {
			Log.v(TAG, "Cache miss for: " + url);
		}
		return toReturn;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		Log.v(TAG, "Added item to Mem Cache " + url);
		put(url, bitmap);
	}

}
