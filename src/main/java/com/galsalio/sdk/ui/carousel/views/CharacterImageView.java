/*
 * Displays a character bitmap trimmed to its opaque content. Each non-null bitmap is cropped to
 * its non-transparent bounds, and a top band one tenth of the opaque width is dropped. The height
 * is then capped so the crop matches the view's aspect ratio. Layout changes to a non-empty
 * rectangle are logged.
 */
package com.galsalio.sdk.ui.carousel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.ui.BitmapCropTransparent;

public class CharacterImageView extends ExtendedImageView
{
    private static final String TAG = "Galsalio.CharacterImageView";

    private Rect layoutRect = new Rect();
    private Rect newLayout = new Rect();

    public CharacterImageView(Context context)
    {
        super(context);
    }

    public CharacterImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CharacterImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // A null bitmap is ignored, so the previously shown image stays.
        if (bm != null)
            super.setImageBitmap(cropToFit(bm));
    }

    private Bitmap cropToFit(Bitmap bm)
    {
        Rect bounds = BitmapCropTransparent.getTransparentBounds(bm);

        int vw = this.getWidth();
        int vh = this.getHeight();
        int bmpW = bounds.width();

        // Height that matches the view's aspect at the opaque width. Example: width 200 in a
        // 100x150 view gives 300. Before layout the width is 0, so the opaque height is kept.
        int relativeH = vw > 0 ? bmpW * vh / vw : bounds.height();
        // Skips a band one tenth of the opaque width, e.g. 20 px for a 200-wide opaque area.
        bounds.top += bmpW / 10;
        // The bottom never moves past the opaque bottom. For example, a 300 px aspect height is
        // cut short if fewer opaque rows remain.
        bounds.bottom = Math.min(bounds.top + relativeH, bounds.bottom);

        return BitmapCropTransparent.crop(bm, bounds);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // log layout rect changes
        newLayout.set(left, top, right, bottom);
        if (newLayout.width() != 0 && newLayout.height() != 0 && !newLayout.equals(layoutRect))
        {
            Log.d(TAG, "onLayout - " + newLayout);
        }
        // The rectangle is stored even when empty; the size check only suppresses logging.
        layoutRect.set(newLayout);
    }
}
