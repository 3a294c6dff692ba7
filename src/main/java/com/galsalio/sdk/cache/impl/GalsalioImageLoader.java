/*
 * Builds Volley image requests the way the base ImageLoader does, then replaces the retry policy
 * on each one; queueing, caching through the given ImageCache and delivery all stay with the base
 * class.
 */
package com.galsalio.sdk.cache.impl;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.galsalio.sdk.cache.GalsalioCacheManager;

/**
 * Volley image loader whose requests retry GalsalioCacheManager.NUM_RETRIES times, starting with a
 * timeout of GalsalioCacheManager.RETRY_TIMEOUT_MS that grows with each try.
 */
public class GalsalioImageLoader extends ImageLoader {

	public GalsalioImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
			ImageView.ScaleType scaleType, String cacheKey) {
		Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
		// On each retry Volley adds the current timeout times the multiplier, so with 2f a timeout
		// T grows to 3T and then to 9T.
		request.setRetryPolicy(new DefaultRetryPolicy(GalsalioCacheManager.RETRY_TIMEOUT_MS,
				GalsalioCacheManager.NUM_RETRIES, 2f));
		return request;
	}
}
