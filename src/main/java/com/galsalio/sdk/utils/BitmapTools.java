package com.galsalio.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmap helpers for camera pictures.
 */
public class BitmapTools {

	/** The image encoded in the bytes (e.g. a camera JPEG), or null. */
	public static Bitmap toBitmap(byte[] bytes) {
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The bitmap turned clockwise by the degrees; 0 (or a multiple of 360) gives the same bitmap. */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) bitmap.recycle();
		return rotated;
	}
}
