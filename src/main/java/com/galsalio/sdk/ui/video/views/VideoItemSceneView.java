package com.galsalio.sdk.ui.video.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.BitmapCropTransparent;
import com.galsalio.sdk.utils.RectUtils;

/**
 * Displays a video item scene: a background image with a character image on top.
 * 
 */
public class VideoItemSceneView extends View {
    /**
     * Positions are recomputed lazily in onDraw, because the view width is only known there. Every
     * setter that changes geometry must go through update(), or stale rects are drawn.
     */
    protected static final String TAG = "Galsalio.VideoItemSceneView";
    
    /** Character width relative to the closed height, and side margin as a fraction of the view width, when not in mouth state. */
    private static final float CHAR_ASPECT = 1;
    private static final float CHAR_MARGIN_PERCENT = .05f;

    /** Background and character dimensions & animation positions.<br>
     *  Positions are in pixel coordinates; the character end position is the background end position.
     */
    private Rect bgDimens;
    private RectF bgStartPos;
    private RectF bgEndPos;
    private Rect charDimens;
    private RectF charStartPos;
    private RectF charEndPos;
    
    /** Image that shows the scene background. */
    private Bitmap bgImage;
    /** Image that is positioned on top of the background image (at a margin of .05 view width from the left or right side) */
    private Bitmap charImage;

    /** Used to interpolate value between start and end animation positions (and is shared between bg and char) */
    private float animationPercent = 0;

    private boolean positionsNeedUpdate = true;

    private RectF bgPos = new RectF();
    private RectF charPos = new RectF();

    private boolean isRight = false;
    private boolean isMouth = false;

    private int closedHeight;
    private int openHeight;

    /** Incremented by each loadImages call, so callbacks of earlier requests are ignored. */
    private int loadGeneration;

    public VideoItemSceneView(Context context) {
        super(context);
    }

    public VideoItemSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoItemSceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the pixel heights that the background will animate between.
     */
    public void setHeights(int closedHeight, int openHeight) {
        // Until both heights are non-zero, onDraw draws nothing.
        this.closedHeight = closedHeight;
        this.openHeight = openHeight;
        update();
    }

    public void setCharPosition(boolean isRight, boolean isMouth) {
        this.isRight = isRight;
        this.isMouth = isMouth;
        update();
    }

    /**
     * Sets the animation percent, which is used to interpolate between start/end positions.
     */
    public void setAnimationPercent(float percent) {
        // This does not invalidate, so the caller must trigger the redraw for a new value to show.
        this.animationPercent = percent;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public void clearImages() {
        this.bgImage = null;
        this.charImage = null;
    }

    public void setImages(Bitmap bgImage, Bitmap charImage) {
        this.bgImage = bgImage;
        
        if (charImage == null || isMouth) {
            // In mouth state the character shares the background rects, so it is kept uncropped.
            this.charImage = charImage;
        
        } else {
            // The transparent border is cropped so that the justified character rect fits the
            // visible pixels, not the padding.
            Rect bounds = BitmapCropTransparent.getTransparentBounds(charImage);
            this.charImage = BitmapCropTransparent.crop(charImage, bounds);
        }
        
        update();
    }

    public void loadImages(String bgUrl, String charUrl) {
        // Old images are dropped first so the previous scene is not drawn while loading. The two
        // callbacks may arrive in either order, and each one recomputes positions.
        this.bgImage = null;
        this.charImage = null;
        final int generation = ++loadGeneration;

        GalsalioCacheManager.loadImage(bgUrl, new GalsalioCacheManager.EasyImageListener() {
            @Override
            public void onImageLoaded(String url, Bitmap bitmap) {
                if (generation != loadGeneration) {
                    return;
                }
                // The bitmap may be null. onDraw then skips the background, and its aspect falls
                // back to the configured scene size.
                VideoItemSceneView.this.bgImage = bitmap;
                update();
            }
        });

        if (charUrl != null) {
            GalsalioCacheManager.loadImage(charUrl, new GalsalioCacheManager.EasyImageListener() {
                @Override
                public void onImageLoaded(String url, Bitmap bitmap) {
                    if (generation != loadGeneration) {
                        return;
                    }
                    if(bitmap==null) {
                        DefaultLogger.w(TAG, "character image loaded - null bitmap - "+url);
                    }
                    else { 
                        // In mouth state the character shares the background rects, so it is kept
                        // uncropped to stay aligned with the background frame.
                        if(isMouth) {
                            VideoItemSceneView.this.charImage = bitmap;
                            update();
                        } else {
                            Rect bounds = BitmapCropTransparent.getTransparentBounds(bitmap);
                            VideoItemSceneView.this.charImage = BitmapCropTransparent.crop(bitmap, bounds);
                            update();
                        }
                    }
                }
            });
        }
    }

    private void update() {
        this.positionsNeedUpdate = true;
        invalidate();
    }


    /**
     * For example, a 640x480 configuration gives 1.333.
     */
    private float getSceneAspect() {
        GalsalioConfiguration config = GalsalioContext.config();
        return (float) config.getBackgroundWidth() / (float) config.getBackgroundHeight();
    }

    /**
     * Computes positions of bg & foreground images, from configured dimensions.
     */
    private void calculatePositions(int w, int closedHeight, int openHeight) {
        float bgAspect;
        if (bgImage != null) {
            bgDimens = new Rect(0, 0, bgImage.getWidth(), bgImage.getHeight());
            bgAspect = RectUtils.getAspect(bgDimens);

        } else {
            bgAspect = getSceneAspect();
        }

        bgStartPos = new RectF(0, 0, w, closedHeight);
        RectUtils.justify(bgStartPos, bgAspect, 0, 0, true);
        bgEndPos = new RectF(0, 0, w, openHeight);
        RectUtils.justify(bgEndPos, bgAspect, 0, 0, true);

        // Foreground image positions:
        if (charImage != null) {
            charDimens = new Rect(0, 0, charImage.getWidth(), charImage.getHeight());
            float foreAspect = RectUtils.getAspect(charDimens);
            if (isMouth) {
                // Char scenes mouth is already overlayed on the bg so just set it to the same dims.
                charStartPos = new RectF(bgStartPos);
            } else {                
                // For example, with w=1000 and closedHeight=300, leftX is 50 and charSize is 300.
                // The right-side box is then [650,0,950,300] and the left one is [50,0,350,300],
                // before justify fits it to the image aspect.
                float leftX = CHAR_MARGIN_PERCENT * w;
                float charSize = CHAR_ASPECT * closedHeight;
                
                if (isRight) {
                    charStartPos = new RectF(w - leftX - charSize, 0, w - leftX, closedHeight);
                    RectUtils.justify(charStartPos, foreAspect, -1, 1, true);
                    
                } else {
                    charStartPos = new RectF(leftX, 0, leftX + charSize, closedHeight);
                    RectUtils.justify(charStartPos, foreAspect, 1, 1, true);
                }
            }

            charEndPos = new RectF(bgEndPos);
        }

        this.positionsNeedUpdate = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // This skips drawing before layout or before setHeights, so no positions are built from
        // zero sizes.
        if (w * h == 0 || closedHeight == 0 || openHeight == 0) {
            return;
        }

        if (positionsNeedUpdate) {
            calculatePositions(w, closedHeight, openHeight);
        }

        // If there's a background image, interpolate it's position
        if (bgImage != null) {
            RectUtils.interpolateRect(bgStartPos, bgEndPos, animationPercent, bgPos);
            canvas.drawBitmap(bgImage, bgDimens, bgPos, null);
        }

        if (charImage != null) {
            RectUtils.interpolateRect(charStartPos, charEndPos, animationPercent, charPos);
            canvas.drawBitmap(charImage, charDimens, charPos, null);
        }

    }

}
