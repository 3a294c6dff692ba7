/*
 * Builds a taller copy of a bitmap with a faded mirror image beneath it. The lower half of the
 * original is flipped and drawn below, then faded by an alpha gradient. The original is drawn
 * last, so the mask never touches it and it covers where the reflection overlaps.
 */
package com.galsalio.sdk.cache.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;

public class ReflectionEffect implements BitmapEffect {

    
    private static final String TAG = "Cache.ReflectionEffect"; 
    /**
     * Negative, so the reflection starts above the original's bottom edge and overlaps it.
     */
    private static final int mReflectionGap = -33;
    private int sampleSize = 1;

    @Override
    public Bitmap applyEffect(Bitmap original) {
        Bitmap dest = createDestinationBitmap(original);
        applyEffect(original, dest);
        return dest;
    }

    @Override
    public Bitmap createDestinationBitmap(Bitmap original) {
        Log.d(TAG, "Applying Reflection to Bitmap");
        
        int width = original.getWidth();
        int height = original.getHeight();
        int gap = mReflectionGap / sampleSize;
        
        // Example: height 200 gives 200 + 100 - 33 = 267 rows.
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width , Math.max(1, (height + height / 2)+gap), Bitmap.Config.ARGB_8888);
        return bitmapWithReflection;
    }

    @Override
    public void applyEffect(Bitmap original, Bitmap dest) {
        Log.d(TAG, "Applying Reflection to Bitmap");
        
        int width = original.getWidth();
        int height = original.getHeight();
        int gap = mReflectionGap / sampleSize;
        
        Log.d(TAG, "Bitmap Size :" + width + "x" + height);
        Log.d(TAG, "Bitmap SampleSize :" + sampleSize);
        Log.d(TAG, "Bitmap Reflection Gap :" + gap);
     
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
     
        // Flips the lower half of the original, at least one row, so its bottom row comes first.
        Bitmap reflectionBitmap = Bitmap.createBitmap(original, 0, height / 2, width, Math.max(1, height / 2), matrix, false);
     
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(reflectionBitmap, 0, height + gap, null);

        Paint defaultPaint = new Paint();
        Shader shader = new LinearGradient(0, original.getHeight(), 0, dest.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        defaultPaint.setShader(shader);

        // DST_IN keeps the reflection's pixels and scales their alpha by the gradient: 0x70 at the
        // original's bottom edge, fading to zero at dest's bottom edge.
        defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height + gap, width, dest.getHeight(), defaultPaint);

        // With height 200, the reflection spans rows 167 to 267; this draw covers rows up to 200,
        // leaving 67 visible reflected rows.
        canvas.drawBitmap(original, 0, 0, null);
        reflectionBitmap.recycle();
    }

    @Override
    public int hashCode() {
        // Every instance is equal, since sampleSize, the only field, is never changed here.
        return 1;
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

    @Override
    public boolean canApplyInPlace() {
        // The output is taller than the original, so it needs its own bitmap.
        return false;
    }
    
}
