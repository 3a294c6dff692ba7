package com.galsalio.sdk.cache.impl;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.galsalio.sdk.cache.GalsalioCacheManager;

import java.io.File;

public class GalsalioDiskBasedCache extends DiskBasedCache {

	/* The lifetime given to cached files when expiry is not allowed. */
    private static final long A_YEAR = 1000L * 60 * 60 * 24 * 365;
    
	private boolean mAllowExpiry;
	
	public GalsalioDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes,
			boolean allowExpiry) {
	    
		super(rootDirectory, maxCacheSizeInBytes);
		mAllowExpiry = allowExpiry;
	}
	
	public GalsalioDiskBasedCache(File rootDirectory, boolean allowExpiry) {
	    
        super(rootDirectory);
        mAllowExpiry = allowExpiry;
    }

	/**
	 * Entries are kept fresh only when both this instance and the global flag forbid expiry;
	 * otherwise Volley's ttl and softTtl stand.
	 */
	@Override
    public synchronized Cache.Entry get(String key) {
        Cache.Entry entry = super.get(key);
        
        //check global flag and local flag, then alter lifetime if files are meant to be used forever.
        if (entry != null && !mAllowExpiry) {
            
           
            if (!GalsalioCacheManager.ALLOW_CACHE_ENTRY_EXPIRY) {
                // Set on every read, so expiry is a year from this read, not from when the entry
                // was stored.
                long theFuture = System.currentTimeMillis() + A_YEAR;
                entry.ttl = theFuture;
                entry.softTtl = theFuture;
            }
        }
        return entry;
    }
}
