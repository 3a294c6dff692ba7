package com.galsalio.sdk.cache.impl;

import android.graphics.Bitmap;

/**
 * A memory cache that keeps nothing, for image loads that must always reach the network (or the
 * disk cache).
 */
public class GalsalioNoCache implements GalsalioMemoryCache {

	@Override
	public Bitmap getBitmap(String url) {
		return null;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
	}

	@Override
	public void clearCache() {
	}
}
