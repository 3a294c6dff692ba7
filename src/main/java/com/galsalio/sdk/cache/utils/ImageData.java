/*
 * Holds one decode result: the bitmap, the sample size used, and the width and height read from
 * BitmapFactory.Options; the one-argument constructor leaves the numbers at zero.
 */
package com.galsalio.sdk.cache.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageData
{
    public Bitmap bitmap;
    public int sampleSize;
    public int imageWidth;
    public int imageHeight;

    public ImageData() {
    }
    
    public ImageData(Bitmap bm) {
        bitmap = bm;
    }

    public ImageData(Bitmap bm, int sampleSize, BitmapFactory.Options options) {
        bitmap = bm;
        this.sampleSize = sampleSize;
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
    }

}
