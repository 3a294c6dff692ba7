/*
 * Each time the view's size changes, it builds a bitmap of that size and fills it with copies of
 * its source image, scaled to the view height and laid side by side. That bitmap then replaces the
 * displayed image.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView based widget that tiles an image horizontally
 *
 */
public class HorizTiledImageView extends ImageView {

    /**
     * Taken from the drawable on the first size change only, so later size changes re-tile this
     * source rather than the tiled output shown by then.
     */
    private Bitmap srcBitmap;
    private Paint paint;

    public HorizTiledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    public HorizTiledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizTiledImageView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Pull source from image view it it hasn't been created yet
        if (srcBitmap == null) {
            // The drawable is cast to BitmapDrawable, so any other drawable type throws here.
            BitmapDrawable bd = (BitmapDrawable) getDrawable();
            if (bd == null) return;
            srcBitmap = bd.getBitmap();
        }

        if (srcBitmap != null) {
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();
            // Bitmaps with no config are skipped, as are zero or negative sizes, which
            // Bitmap.createBitmap rejects.
            if (srcBitmap.getConfig() == null) return;
            if (w <= 0 || h <= 0) return;

            Bitmap outBitmap = Bitmap.createBitmap(w, h, srcBitmap.getConfig());
            Canvas canvas = new Canvas(outBitmap);
            Rect src = new Rect(0, 0, srcWidth, srcHeight);
            float destHeight = h;
            // Keeps the source's aspect ratio: a 100x50 source in a 300-high view gives tiles 600
            // wide.
            float destWidth = (float) (srcWidth * h) / (float) srcHeight;
            RectF dest = new RectF(0, 0, destWidth, destHeight);

            float hPos = 0;
            // The last tile may run past w and is clipped by the canvas; for example, w=1000 with
            // 600-wide tiles draws 2 tiles.
            while (hPos < w) {
                canvas.drawBitmap(srcBitmap, src, dest, paint);
                dest.offset(destWidth, 0);
                hPos += destWidth;
            }

            setImageBitmap(outBitmap);
            invalidate();

            // Reached only after a tiled bitmap has been set, so the early returns above skip it.
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
