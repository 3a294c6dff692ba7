package com.galsalio.sdk.cache.utils;

/**
 * How to decode an image: a fixed sample size when positive, else the largest pixel count.
 */
public class ImageLoadSettings {

	private final int maxPixels;
	private final int sampleSize;

	public ImageLoadSettings(int maxPixels, int sampleSize) {
		this.maxPixels = maxPixels;
		this.sampleSize = sampleSize;
	}

	public int getMaxPixels() {
		return maxPixels;
	}

	public int getSampleSize() {
		return sampleSize;
	}
}
