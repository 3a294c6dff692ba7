/*
 * Writes a bitmap to a file by compressing it into a FileOutputStream; the short form uses JPEG at
 * quality 90. A null bitmap writes nothing and creates no file; an IOException from opening or
 * flushing reaches the caller, while errors on close are swallowed.
 */
package com.galsalio.sdk.cache.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {
    public static void saveBitmap(Bitmap bm, File f) throws IOException {
        if (bm != null) {
            saveBitmap(bm, f, Bitmap.CompressFormat.JPEG, 90);
        }
    }

    public static void saveBitmap(Bitmap bm, File f, Bitmap.CompressFormat format, int qual) throws IOException {
        if (bm != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f.getPath());
                bm.compress(format, qual, fos);
                fos.flush();
            } catch (IOException e) {
                throw e;
            } finally {
                try {
                    fos.close();
                }
                catch (Exception e) {
                }
            }
        }
    }
}
