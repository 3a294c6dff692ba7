/*
 * Declares a bitmap effect: destination creation, two apply forms, and whether it can run in
 * place.
 */
package com.galsalio.sdk.cache.effects;

import android.graphics.Bitmap;

public interface IBitmapEffect {
	public Bitmap createDestinationBitmap(Bitmap src);

	public Bitmap applyEffect(Bitmap src);

	public void applyEffect(Bitmap src, Bitmap dest);

	public boolean canApplyInPlace();
}
