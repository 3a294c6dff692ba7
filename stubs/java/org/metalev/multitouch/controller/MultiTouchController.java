// Stand-in for the MT Controller multitouch library (org.metalev.multitouch.controller), which no
// package registry serves: a small drag / pinch-zoom / two-finger-rotate controller written from
// the CropImageView callers, with only the members they use.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

    /** The view that owns the draggable object and is told its new position. */
    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
        void selectObject(T obj, PointInfo touchPoint);
    }

    /** The touch: the first finger, or the midpoint, span and angle of the first two fingers. */
    public static class PointInfo {
        float x, y, span, angle;
        boolean multiTouch;

        void set(MotionEvent e) {
            multiTouch = e.getPointerCount() > 1;
            if (multiTouch) {
                float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
                x = (e.getX(0) + e.getX(1)) / 2;
                y = (e.getY(0) + e.getY(1)) / 2;
                span = (float) Math.hypot(dx, dy);
                angle = (float) Math.atan2(dy, dx);
            } else {
                x = e.getX();
                y = e.getY();
            }
        }
    }

    /** Offset, uniform scale and angle (radians) of the dragged object; separate x/y scales are not kept. */
    public static class PositionAndScale {
        private float xOff, yOff, scale = 1, angle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.scale = updateScale ? scale : 1;
            this.angle = updateAngle ? angle : 0;
        }

        public float getXOff() { return xOff; }
        public float getYOff() { return yOff; }
        public float getScale() { return scale; }
        public float getAngle() { return angle; }
    }

    private final MultiTouchObjectCanvas<T> mCanvas;
    private final PointInfo mStartPoint = new PointInfo();
    private final PointInfo mPoint = new PointInfo();
    private final PositionAndScale mStartPos = new PositionAndScale();
    private T mSelected;

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        mCanvas = canvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        mPoint.set(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mSelected = mCanvas.getDraggableObjectAtPoint(mPoint);
                if (mSelected != null) {
                    mCanvas.selectObject(mSelected, mPoint);
                    anchor();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (mSelected != null) {
                    // re-anchor on the fingers that stay down
                    if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
                        int keep = event.getActionIndex() == 0 ? 1 : 0;
                        mPoint.multiTouch = false;
                        mPoint.x = event.getX(keep);
                        mPoint.y = event.getY(keep);
                    }
                    anchor();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSelected != null) {
                    move();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSelected != null) {
                    mSelected = null;
                    mCanvas.selectObject(null, mPoint);
                }
                break;
        }
        return true;
    }

    private void anchor() {
        mCanvas.getPositionAndScale(mSelected, mStartPos);
        mStartPoint.x = mPoint.x;
        mStartPoint.y = mPoint.y;
        mStartPoint.span = mPoint.span;
        mStartPoint.angle = mPoint.angle;
        mStartPoint.multiTouch = mPoint.multiTouch;
    }

    private void move() {
        float ratio = 1, angle = mStartPos.angle;
        if (mPoint.multiTouch && mStartPoint.multiTouch && mStartPoint.span > 0) {
            ratio = mPoint.span / mStartPoint.span;
            angle += mPoint.angle - mStartPoint.angle;
        }
        // the point of the object under the fingers stays under them
        float x = mPoint.x - (mStartPoint.x - mStartPos.xOff) * ratio;
        float y = mPoint.y - (mStartPoint.y - mStartPos.yOff) * ratio;
        PositionAndScale pos = new PositionAndScale();
        pos.set(x, y, true, mStartPos.scale * ratio, false, 1, 1, true, angle);
        mCanvas.setPositionAndScale(mSelected, pos, mPoint);
    }
}
