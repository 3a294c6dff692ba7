/*
 * Finds the box around a bitmap's visible content by sampling every tenth column and row for
 * pixels whose alpha is not zero, then cuts that box out. getTransparentBounds walks inward from
 * each edge using scanHoriz and scanVert, which test single pixels through isTransparent, and its
 * Rect is meant to be passed to crop.
 */
package com.galsalio.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapCropTransparent {

    /**
     * cropBounds must lie inside bm and have positive width and height, as Bitmap.createBitmap
     * requires; an all-transparent bitmap gives an empty Rect from getTransparentBounds.
     */
    public static Bitmap crop(Bitmap bm, Rect cropBounds) {
        return Bitmap.createBitmap(bm, cropBounds.left, cropBounds.top, cropBounds.width(), cropBounds.height(), null, false);
    }

    public static Rect getTransparentBounds(Bitmap bm) {
        Rect bounds = new Rect();

        // Sampling every 10 pixels trades precision for speed, so each edge found can be up to one
        // step off, and column 0 and row 0 are never tested.
        final int STEP = 10;

        // left
        for (int x = STEP; x < bm.getWidth(); x += STEP) {
            if (scanHoriz(bm, x, STEP) == false) {
                // One step is backed off as a margin: if the first column with content is sampled
                // at x=30, left becomes 20.
                bounds.left = x - STEP;
                break;
            }
        }
        // right
        for (int x = bm.getWidth() - STEP; x > bounds.left; x -= STEP) {
            if (scanHoriz(bm, x, STEP) == false) {
                // With a width of 100, a hit at the first sample x=90 gives right=100, which is
                // exactly the bitmap width.
                bounds.right = x + STEP;
                break;
            }
        }
        // top
        for (int y = STEP; y < bm.getHeight(); y += STEP) {
            if (scanVert(bm, y, STEP) == false) {
                bounds.top = y - STEP;
                break;
            }
        }
        // bottom
        for (int y = bm.getHeight() - STEP; y > bounds.top; y -= STEP) {
            if (scanVert(bm, y, STEP) == false) {
                bounds.bottom = y + STEP;
                break;
            }
        }

        return bounds;
    }

    private static boolean scanHoriz(Bitmap bm, int x, int step) {
        for (int y = 0; y < bm.getHeight(); y += step) {
            if (isTransparent(bm, x, y) == false) {
                return false;
            }
        }
        return true;
    }

    private static boolean scanVert(Bitmap bm, int y, int step) {
        for (int x = 0; x < bm.getWidth(); x += step) {
            if (isTransparent(bm, x, y) == false) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTransparent(Bitmap bm, int x, int y) {
        int pixel = bm.getPixel(x, y);
        // Only a fully transparent pixel (alpha byte 0) counts as empty, so faint semi-transparent
        // pixels still count as content.
        return ((pixel & 0xFF000000) == 0x00000000);
    }

}
