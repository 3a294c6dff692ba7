package com.galsalio.sdk.cache.impl;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache that can also be emptied on demand, as ImageFileLoader does after running out
 * of memory.
 */
public interface GalsalioMemoryCache extends ImageLoader.ImageCache {
	
	/**
	 * Instructs cache to wipe memory (L1) cache.
	 */
	public void clearCache();

	
}
