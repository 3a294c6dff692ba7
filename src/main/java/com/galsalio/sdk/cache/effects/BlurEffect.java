/*
 * Implements the bitmap effect contract as a pass-through: both applyEffect forms leave the bitmap
 * untouched, and the constructor keeps neither argument.
 */
package com.galsalio.sdk.cache.effects;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurEffect implements IBitmapEffect {

	@SuppressWarnings("unused")
	private static final String TAG = BlurEffect.class.getSimpleName();

	public BlurEffect(Context context, float radius) {
	}

	@Override
	public Bitmap createDestinationBitmap(Bitmap src) {
		return src;
	}

	@Override
	public Bitmap applyEffect(Bitmap src) {
		return src;
	}

	@Override
	public void applyEffect(Bitmap src, Bitmap dest) {}

	@Override
	public boolean canApplyInPlace() {
		return true;
	}

	/**
	 * Every instance hashes to 1 and equals any object of exactly this class, whatever radius it
	 * was built with, so all instances act as one key.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}

}
