/*
 * Positions a view inside a RelativeLayout from a rectangle given as fractions of the layout's
 * size, by rewriting the view's margins, width and height.
 */
package com.galsalio.sdk.utils;

import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

public class ViewUtils {

    public static void setViewPosition(View view, RelativeLayout layout, RectF pos) {
        // upscale based on layout size
        int fw = layout.getWidth();
        int fh = layout.getHeight();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Example: pos (0.25, 0.1, 0.75, 0.5) in a 400x200 layout gives left 100, top 20, width
        // 200 and height 80. If the layout has not been measured yet, its size is 0 and every
        // value becomes 0.
        lp.leftMargin = Math.round(pos.left * fw);
        lp.topMargin = Math.round(pos.top * fh);
        lp.width = Math.round(pos.width() * fw);
        lp.height = Math.round(pos.height() * fh);

        view.setLayoutParams(lp);
    }

    public static void setViewPosition(View view, RectF pos) {
        // The view's parent must be a RelativeLayout, or the cast throws ClassCastException.
        setViewPosition(view, (RelativeLayout) view.getParent(), pos);
    }

}
