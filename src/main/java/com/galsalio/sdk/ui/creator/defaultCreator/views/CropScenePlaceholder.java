/*
 * Blank view that, once its width is fixed, takes a height matching the configured background's
 * aspect ratio, capped at three quarters of the offered height; otherwise it measures like a plain
 * View.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;

public class CropScenePlaceholder extends View {

    public CropScenePlaceholder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CropScenePlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropScenePlaceholder(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        // Only an exact width is used for the ratio; wrap_content or unspecified widths fall back
        // to default measuring.
        if (mode != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // When bounds are known, resize the height to chosen bg ratio
        GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
        int bgw = config.getBackgroundWidth();
        int bgh = config.getBackgroundHeight();
        // Multiplying before dividing keeps integer precision: width 1080 with a 16x9 background
        // gives 1080*9/16 = 607, an offered height of 1000 caps at 750, so 607 wins.
        int newHeight = Math.min(w * bgh / bgw, Math.round(h * 0.75f));
        int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

        DefaultLogger.d("EmptySceneView", w + "," + h + " - " + newHeight + " - " + mode);

        super.onMeasure(widthMeasureSpec, newHeightSpec);

    }

}
