package com.galsalio.sdk.ui.profiles.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.galsalio.sdk.ui.creator.defaultCreator.views.CropSceneDrawer;

/**
 * Draws a circle in the center of the image for galsalio user profile pictures.
 * The rest of the picture outside the circle is covered by a translucent overlay.
 */
public class UserProfileCropSceneDrawer implements CropSceneDrawer{

    private Paint overlayPaint;
    private RectF frame;
    private Path path;

    public UserProfileCropSceneDrawer() {
        super();
        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(Color.BLACK);
        // 192 of 255 makes the overlay about 75% opaque.
        overlayPaint.setAlpha(192);
    }

    @Override
    public void updateLayout(int width, int height) {
        // side is the circle radius: 40% of the shorter edge. For 1000x600 the radius is 240, and
        // the frame runs from (260,60) to (740,540).
        float side = Math.min(width, height) * 0.4f;
        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        frame = new RectF(centerX - side, centerY - side, centerX + side, centerY + side);
        //first of all, create the area where it should draw
        path = new Path();
        //first rectangle (corresponds to whole screen)
        path.addRect(0, 0, width, height, Path.Direction.CW);
        //circle in the center
        path.addCircle(centerX, centerY, side, Path.Direction.CCW);
        // The rectangle runs clockwise and the circle counter-clockwise. Their windings cancel
        // inside the circle, so only the area outside it is filled.
        path.setFillType(Path.FillType.WINDING);
    }

    @Override
    public void draw(Canvas canvas) {
        // Until updateLayout runs, nothing is drawn.
        if(path != null) {
            canvas.drawPath(path, overlayPaint);
        }
    }

    @Override
    public RectF getFrameOverlayRect() {
        // Null until updateLayout has run.
        return frame;
    }
}
