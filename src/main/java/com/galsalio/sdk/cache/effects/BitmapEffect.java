package com.galsalio.sdk.cache.effects;

import android.graphics.Bitmap;

/**
 * Base interface for Bitmap effects bitmaps that are applied in cache.
 */
public interface BitmapEffect {

	/**
	 * Applies this effect to the full sized original Bitmap and returns the result of freshly created Bitmap.
	 * 
	 * Note that the original bitmap is not altered with this call.
	 * 
	 * @param original the original bitmap to operate on
	 * @return a new Bitmap with the requested effects applied
	 */
	public abstract Bitmap applyEffect(Bitmap original);

	/**
	 * Applies this effect to the full sized original Bitmap and places the result in the provided destination.
	 * 
	 * Note that dest and original may be same which means this operation can be in-place. 
	 * 
	 * @param original the original bitmap to operate on
	 */
	public abstract void applyEffect(Bitmap original, Bitmap dest);
	
	/**
	 * Allocates a bitmap sized for this effect's output, to be passed as dest.
	 */
	public abstract Bitmap createDestinationBitmap(Bitmap original);
	
	/**
	 * When true, applyEffect(original, dest) may take the same bitmap for both arguments.
	 */
	public boolean canApplyInPlace();
}
