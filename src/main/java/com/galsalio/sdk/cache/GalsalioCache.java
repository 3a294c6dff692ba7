package com.galsalio.sdk.cache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Used by Galsalio services to structure disk cache. The implementing class must
 * know where the disk cache file and folder lives, what size it is, and how it
 * behaves. This also provides methods to clear the disk cache and get files
 * from it.
 * 
 */
public interface GalsalioCache extends ImageLoader.ImageCache {
    /** delete all files in the cache, do not access again */
    void clearCache();
}
