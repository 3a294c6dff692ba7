/*
 * Sizes the frame so its height follows its width whenever the width is exact, using the
 * background dimensions from the shared configuration. Otherwise it measures as a plain
 * FrameLayout. With UseDefault false, the height keeps the background's aspect ratio. With
 * UseDefault true, the background height is used as both numerator and denominator, so the height
 * always equals the width.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;

public class SceneFrameLayout extends FrameLayout {
    public boolean UseDefault;

    public SceneFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SceneFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SceneFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);

        if(wm != MeasureSpec.EXACTLY) { // no exact measure yet, pass on the call
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (!UseDefault) {
                GalsalioContext ctx = GalsalioContext.getInstance();
                GalsalioConfiguration conf = ctx.getConfiguration();
                int bgw = conf.getBackgroundWidth();
                int bgh = conf.getBackgroundHeight();

                // Multiplying before dividing keeps precision, and integer division truncates: a
                // width of 1080 with a 1920 by 1080 background gives 1166400 / 1920 = 607. A
                // background width of zero would make this throw.
                int hi = w * bgh / bgw;
                int hm1 = MeasureSpec.makeMeasureSpec(hi, MeasureSpec.EXACTLY);

                DefaultLogger.d("SceneFrameLayout",
                        MeasureSpec.toString(widthMeasureSpec) + "," + MeasureSpec.toString(widthMeasureSpec) + " - "
                                + hi);
                // Children are measured against this exact height, whatever height the parent
                // offered.
                super.onMeasure(widthMeasureSpec, hm1);
            } else {

                // measuring a square
                GalsalioContext ctx = GalsalioContext.getInstance();
                GalsalioConfiguration conf = ctx.getConfiguration();
                int bgw = conf.getBackgroundHeight();
                int bgh = conf.getBackgroundHeight();

                // Since bgh equals bgw, a width of 1080 gives a height of 1080.
                int hi = w * bgh / bgw;
                int hm1 = MeasureSpec.makeMeasureSpec(hi, MeasureSpec.EXACTLY);

                DefaultLogger.d("SceneFrameLayout",
                        MeasureSpec.toString(widthMeasureSpec) + "," + MeasureSpec.toString(widthMeasureSpec) + " - "
                                + hi);
                super.onMeasure(widthMeasureSpec, hm1);
            }
        }
    }

}
