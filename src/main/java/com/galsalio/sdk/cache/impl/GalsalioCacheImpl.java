package com.galsalio.sdk.cache.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Memory-only image cache; everything goes through one byte-sized LRU.
 */
public class GalsalioCacheImpl implements GalsalioMemoryCache {

    private final String TAG = "Galsalio.Cache";
    private static int MEMORY_IMAGECACHE_SIZE = 1024 * 1024 * 10; // 10MB

    BitmapLruImageCache mMemoryCache;

    public GalsalioCacheImpl(Context ctx) {

        // The L1 (Memory) cache is a LruCache.  We calculate the max size off
        // the application's configured memory size.
        ActivityManager am = ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE));

        long memClass = am.getMemoryClass(); // represents a soft limit in MB
        // Example: a memory class of 64 gives 67,108,864 / 8 = 8,388,608 bytes (8 MB) for bitmaps.
        int maxSize = ((1024 * 1024) * (int)memClass) / 8; // 8th the memory
                                                           // class.
        mMemoryCache = new BitmapLruImageCache(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap toReturn = mMemoryCache.getBitmap(url);
        return toReturn;

    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mMemoryCache.putBitmap(url, bitmap);
    }

    /**
     * Instructs Cache to wipe it's Memory
     */
    @Override
    public void clearCache() {
        // Every entry is dropped; lookups miss until bitmaps are put again.
        mMemoryCache.evictAll();

    }

}
