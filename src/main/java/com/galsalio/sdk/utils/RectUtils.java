package com.galsalio.sdk.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {
    /**
     * ratio holds fractions of r1. For example, r1 (10,20,110,220) with ratio (0.5,0.25,1,0.75)
     * becomes (60,70,110,170).
     */
    public static void multiplyRect(RectF r1, RectF ratio) {
        float w = r1.width()*ratio.width();
        float h = r1.height()*ratio.height();
        float x = r1.left + ratio.left*r1.width();
        float y = r1.top + ratio.top*r1.height();
        r1.set(x,y,x+w,y+h);
    }

    public static float getAspect(int w, int h) {
        // A zero height gives Infinity, or NaN when the width is also 0.
        return (float)w / (float)h;
    }

    public static float getAspect(Rect r) {
        return getAspect(r.width(), r.height());
    }

    /**
     * Adjusts the given rect to have a given aspect ratio.
     * @param r
     * @param newAspect
     * @param horizontalJustification if < 0 then left side is fixed, if > 0 right side is fixed, if 0 justify left/right
     * @param verticalJustification if < 0 then top side is fixed, if > 0 bottom side is fixed, if 0 justify top/bottom
     * @param innerJustification if true the rect grows to the new aspect, otherwise it shrinks to it
     */
    public static void justify(RectF r, float newAspect, int horizontalJustification, int verticalJustification, boolean innerJustification) {
        // avoid throwing errors if the rectangle is invalid
        if (r.width()==0 && r.height()==0) return;

        // If only one side is 0, this is 0 or Infinity and still compares normally.
        float origAspect = r.width() / r.height();

        float deltaW = 0;
        float deltaH = 0;
        if (innerJustification) {
            // new aspect too wide
            if (newAspect>origAspect) {
                // e.g. aspect=2, r is 1x1
                // delta = 2*1-1
                deltaW = newAspect*r.height() - r.width();
            } else {
                // e.g. aspect=0.5, r is 1x1
                // delta = 1/0.5-1
                deltaH = r.width()/newAspect - r.height();
            }
        } else {
            // new aspect too wide
            if (newAspect>origAspect) {
                // e.g. aspect=2, r is 1x1
                // delta = 1/2 - 1
                deltaH = r.width()/newAspect - r.height();
            } else {
                // e.g. aspect=0.5, r is 1x1
                // delta = 0.5*1-1
                deltaW = newAspect*r.height() - r.width();
            }
        }

        // some adjustment was made, distribute freedom
        if (deltaW!=0) {
            // A negative value moves only the left edge, keeping the right one. A positive value
            // moves only the right edge. Zero splits the change. For example, a 1x1 rect with
            // aspect 2, inner and centred, gets left -0.5 and right 1.5.
            if (horizontalJustification<0) {
                r.left -= deltaW;
            } else if (horizontalJustification>0) {
                r.right += deltaW;
            } else {
                r.left -= deltaW/2;
                r.right += deltaW/2;
            }
        } else if (deltaH!=0) {
            if (verticalJustification<0) {
                r.top -= deltaH;
            } else if (verticalJustification>0) {
                r.bottom += deltaH;
            } else {
                r.top -= deltaH/2;
                r.bottom += deltaH/2;
            }
        }

    }

    public static void toMatrix(Matrix m, RectF from, RectF to) {
        m.reset();
        // FILL scales each axis independently, so the aspect ratio may change.
        m.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
    }

    /**
     * Linearly interpolates between two rects
     *
     * @param r1 first rect
     * @param r2 second rect
     * @param x interpolation point [0-1]
     * @param res interpolated result
     */
    public static void interpolateRect(RectF r1, RectF r2, float x, RectF res) {
        // The exact endpoints are copied directly rather than computed.
        if (x==0) res.set(r1);
        else if (x==1) res.set(r2);
        else {
            res.left = MathUtils.interpolate(r1.left, r2.left, x);
            res.right = MathUtils.interpolate(r1.right, r2.right, x);
            res.top = MathUtils.interpolate(r1.top, r2.top, x);
            res.bottom = MathUtils.interpolate(r1.bottom, r2.bottom, x);
        }
    }
}
