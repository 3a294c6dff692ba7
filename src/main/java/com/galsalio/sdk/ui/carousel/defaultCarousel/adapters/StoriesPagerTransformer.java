package com.galsalio.sdk.ui.carousel.defaultCarousel.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

public class StoriesPagerTransformer implements ViewPager.PageTransformer {

    private static float MIN_SCALE = 0.75f;
    private static float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        // Parabola 1 - 0.75·p², which is 1 at the centre and 0.25 at ±1. At p=0.5 it gives 0.8125;
        // at p=0.6 it gives 0.73, which is clamped to MIN_SCALE.
        float ret2 = (float) (-0.75 * Math.pow(position, 2) + 1); // ax^2 + 0x + c

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, ret2);
            float vertMargin = (pageHeight * (1 - scaleFactor)) / 2;
            float horzMargin = (pageWidth * (1 - scaleFactor)) / 2;
            if (position < 0) {
                // Pulls the shrunken page back toward the centre by the horizontal margin minus
                // half the vertical margin.
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) /
                            (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
