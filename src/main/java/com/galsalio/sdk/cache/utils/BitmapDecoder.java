/*
 * Decodes bitmaps from a file path, file descriptor, stream or byte array, scaling them down
 * through BitmapFactory's inSampleSize so the result stays near a pixel budget. The
 * decodeSampledBitmap overloads all funnel into the DecodeOptions one, which picks a whole-image
 * decode (a bounds-only pass, then a sampled pass) or, when bounds are set, a BitmapRegionDecoder
 * crop. decodeBitmap switches on the ImageReference type, and results come back as ImageData
 * carrying the bitmap and the sample size used.
 */
package com.galsalio.sdk.cache.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder
{
    private final static String TAG = "Cache.BitmapDecoder";

    /**
     * One decode request: the source, an optional region in bounds (null means the whole image),
     * and either a fixed sample size or a pixel budget.
     */
    public static class DecodeOptions {
        public int maxPixels;
        public boolean useFixedSampleSize;
        public int sampleSize;

        public ImageReference imageRef;
        public Rect bounds;

        /**
         * A positive sample size from the settings is used as-is; otherwise the settings'
         * maxPixels drives calculateSampleSize.
         */
        public DecodeOptions(FileDescriptor fd, ImageLoadSettings settings)
        {
            if (settings.getSampleSize() > 0) {
                sampleSize = settings.getSampleSize();
                useFixedSampleSize = true;
            } else {
                maxPixels = settings.getMaxPixels();
                useFixedSampleSize = false;
            }
            imageRef = new ImageReference(fd);
        }

        /**
         * Leaves useFixedSampleSize false and bounds null, so the decode covers the whole image
         * and is sampled to fit maxPixels.
         */
        public DecodeOptions(ImageReference imgRef, int maxPixels)
        {
            this.maxPixels = maxPixels;
            this.imageRef = imgRef;
        }
    }



    public static ImageData decodeSampledBitmap(FileDescriptor fileDescriptor,
            ImageLoadSettings imageLoadSettings
    )
    {
        return decodeSampledBitmap(new DecodeOptions(fileDescriptor, imageLoadSettings));
    }

    /*
     * Decodes an image from a file name and scales it to the given
     * maxSize.
     */
    public static ImageData decodeSampledBitmap(String filename,
            int maxPixels
    ) {
        return decodeSampledBitmap(new DecodeOptions(new ImageReference(filename), maxPixels));
    }

    public static ImageData decodeSampledBitmap(final FileDescriptor fileDescriptor,
                                                int maxPixels
    ) {
        return decodeSampledBitmap(new DecodeOptions(new ImageReference(fileDescriptor), maxPixels));
    }

    /**
     * Decodes the whole array with sample size 1; null input gives null, while a failed decode
     * gives an ImageData holding a null bitmap.
     */
    public static ImageData decodeByteArray(final byte[] bitmapBytes
    ) {
        if (bitmapBytes == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        return new ImageData(bitmap, 1, options);
    }

    public static ImageData decodeSampledBitmap(DecodeOptions decodeOptions) {

        ImageData imageData = null;
        if (decodeOptions.bounds == null) {
            imageData = decodeSampledBitmapFull(decodeOptions);
        } else {
            imageData = decodeSampledBitmapRegion(decodeOptions);
        }
        return imageData;
    }


    private static ImageData decodeSampledBitmapFull(DecodeOptions decodeOptions)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The bounds pass fills outWidth and outHeight without allocating pixels; for a stream
        // source each decodeBitmap call opens its own stream, so the source is read twice.
        decodeBitmap(decodeOptions.imageRef, options);

        int sampleSize;
        // A fixed sample size goes to BitmapFactory unrounded; a computed one is already 1, 2, 4
        // or 8.
        if (decodeOptions.useFixedSampleSize) {
            sampleSize = decodeOptions.sampleSize;
        } else {
            sampleSize = calculateSampleSize(options.outWidth, options.outHeight, decodeOptions.maxPixels);
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        final Bitmap bitmap = decodeBitmap(decodeOptions.imageRef, options);
        if (bitmap == null) {
            DefaultLogger.w(TAG, "decodeSampledBitmapFull: bitmap is null!");
        }
        return new ImageData(bitmap, sampleSize, options);
    }

    /**
     * Same bounds-only pass as the full decode, returning the image's width and height as a
     * rectangle at the origin.
     */
    public static Rect getImageSize(DecodeOptions decodeOptions) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        decodeBitmap(decodeOptions.imageRef, options);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    // Image types: 1 = file name, 2 = file descriptor, 3 = stream, 4 = byte array
    private static Bitmap decodeBitmap(ImageReference img, BitmapFactory.Options options)
    {
        Bitmap bitmap = null;
        // A stream source that cannot be found yields null, and type 3 opens and closes its stream
        // within this one call.
        switch (img.type) {
            case 1:
                bitmap = BitmapFactory.decodeFile(img.path, options);
                break;

            case 2:
                bitmap = BitmapFactory.decodeFileDescriptor(img.descriptor, null, options);
                break;

            case 3:
                try {
                    InputStream in = img.openInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        closeQuietly(in);
                    }
                } catch (FileNotFoundException e) {
                }
                break;

            case 4:
                bitmap = BitmapFactory.decodeByteArray(img.byteArray, 0, img.byteArray.length, options);
                break;

            default:
                break;
        }
        return bitmap;
    }


    /**
     * The sample size comes from the region's size, not the whole image, so a small crop of a
     * large image may decode at full resolution. Failure to create the decoder, an unknown source
     * type or running out of memory all give null.
     */
    private static ImageData decodeSampledBitmapRegion(DecodeOptions decodeOptions)
    {
        ImageData result = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        int sampleSize = calculateSampleSize(decodeOptions.bounds.width(), decodeOptions.bounds.height(), decodeOptions.maxPixels);
        options.inSampleSize = sampleSize;

        ImageReference img = decodeOptions.imageRef;
        BitmapRegionDecoder decoder = null;
        InputStream stream = null;
        try {
            if (img.type == 1) {
                //TODO handle isShareable
                decoder = BitmapRegionDecoder.newInstance(img.path, true);
            } else if (img.type == 2) {
                //TODO handle isShareable
                decoder = BitmapRegionDecoder.newInstance(img.descriptor, true);
            } else if (img.type == 3) {
                //TODO handle isShareable
                stream = img.openInputStream();
                decoder = BitmapRegionDecoder.newInstance(stream, true);
            } else if (img.type == 4) {
                //TODO handle isShareable
                decoder = BitmapRegionDecoder.newInstance(img.byteArray, 0, img.byteArray.length, true);
            } else {
                return result;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            closeQuietly(stream);
            return result;
        }

        try {
            final Bitmap bitmap = decoder.decodeRegion(decodeOptions.bounds, options);
            result = new ImageData(bitmap, sampleSize, options);
        }
        catch (OutOfMemoryError e) {
            DefaultLogger.e(TAG, "Could not decode region", e);
        }
        finally {
            closeQuietly(stream);
            // The decoder holds native memory, so it is recycled after a successful decode and
            // after an out-of-memory error alike.
            decoder.recycle();
        }
        return result;
    }

    private static void closeQuietly(InputStream in)
    {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException e) {
        }
    }



    /**
     * Finds the smallest whole factor i with width*height <= i*i*maxPixels, then rounds it down to
     * 1, 2, 4 or 8. Example: 1000x800 = 800000 pixels with maxPixels 100000 stops at i=3 (900000),
     * which rounds to 2, leaving about 200000 pixels. maxPixels must be positive for the search to
     * stop on a non-empty image.
     */
    public static int calculateSampleSize(int width, int height, int maxPixels)
    {
        int size = 1;
        int totalPixels = width * height;
        for (int i = 1;; i++) {
            if (totalPixels <= (i * i) * maxPixels) {
                size = i;
                break;
            }
        }
       
        if (size < 2) size = 1;
        else if (size < 4) size = 2;
        else if (size < 8) size = 4;
        else size = 8;
        
        return size;
    }

}
