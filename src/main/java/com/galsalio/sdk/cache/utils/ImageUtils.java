package com.galsalio.sdk.cache.utils;

import android.graphics.Bitmap;

/**
 * Bitmap resizing.
 */
public class ImageUtils {

	/**
	 * The bitmap scaled down to fit maxWidth x maxHeight, keeping its aspect ratio; a bitmap that
	 * already fits, or null, is returned as it is.
	 */
	public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) return bitmap;
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
