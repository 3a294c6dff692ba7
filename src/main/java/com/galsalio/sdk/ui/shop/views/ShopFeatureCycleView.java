/*
 * Lays out children like a RelativeLayout but, when given an exact width, forces a 2:1 shape by
 * measuring with an exact height of half that width.
 */
package com.galsalio.sdk.ui.shop.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ShopFeatureCycleView extends RelativeLayout
{

    public ShopFeatureCycleView(Context context)
    {
        super(context);
    }

    public ShopFeatureCycleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ShopFeatureCycleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With AT_MOST or UNSPECIFIED width the ratio is not applied and normal RelativeLayout
        // measuring runs.
        if (specWidthMode != MeasureSpec.EXACTLY)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // height is half of the exact width
            int newSpecHeight = specWidth / 2;
            // Example: an exact 720 px width yields an exact 360 px height; integer division
            // rounds down, so 721 also gives 360.
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newSpecHeight, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        }
    }

}
