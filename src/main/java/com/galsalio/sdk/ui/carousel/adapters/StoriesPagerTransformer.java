/*
 * Scales, fades and shifts carousel pages by their offset from the center, and hides pages that
 * lie more than one width away.
 */
package com.galsalio.sdk.ui.carousel.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

public class StoriesPagerTransformer implements ViewPager.PageTransformer {
  
	private static float MIN_SCALE = 0.75f;
    private static float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        // Both values follow 1 - 0.75·p²: p=0 gives 1, p=0.5 gives 0.8125, and p=1 gives 0.25
        // before the clamp below.
        float alpha = (float)(-0.75 * Math.pow(position,2) + 1);
        float scale = (float)(-0.75 * Math.pow(position,2) + 1);
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            view.setAlpha(0f);
        } else if (position <= 1) { // [-1,1]
            // The clamp holds the scale at 0.75 once |p| passes about 0.577.
            scale = Math.max(MIN_SCALE, scale);
            float vertMargin = pageHeight * (1 - scale) / 2;
            // With a 400×600 page at scale 0.75, horzMargin is 50 and vertMargin is 75.
            float horzMargin = pageWidth * (1 - scale) / 2;
            if (position < 0) {
                // In that example, a left page moves right by 50 - 37.5 = 12.5, and a right page
                // moves left by the same amount, which pulls both toward the center.
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }
            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scale);
            // Alpha is taken from the clamped scale: 0.75 gives 0.5, 1 gives 1, and 0.8125 gives
            // 0.5 + 0.25·0.5 = 0.625.
            view.setScaleY(scale);
            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA +
            (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }
    }
}
