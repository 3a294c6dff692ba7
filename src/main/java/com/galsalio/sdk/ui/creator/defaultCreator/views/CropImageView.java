/*
 * A view that lets the user pan, zoom and rotate a bitmap with multitouch beneath a
 * CropSceneDrawer overlay. It can also save and restore that position relative to the overlay's
 * frame. The MultiTouchController reads the pose through getPositionAndScale and writes it through
 * setPositionAndScale, which clamps the pose and redraws. mPos holds the shared pose of offset,
 * scale and angle. initScene must be called before setImage, invalidate or layout, because
 * getFrame reads the drawer without a null check. A position restored before the frame has a size
 * is held and applied in onLayout.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.UIUtils;

import java.util.Arrays;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

public class CropImageView extends View implements MultiTouchObjectCanvas<Object> {
    /**
     * Bounds that forceInBounds applies to every scale the controller produces.
     */
    private static final float MAX_ZOOM = 4.0f;
    private static final float MIN_ZOOM = 0.25f;
    private static final String TAG = "Galsalio.CropImageView";
    /**
     * The controller gives the angle in radians; Matrix.postRotate expects degrees.
     */
    private static final float radiansToDegrees = (float)(180/(Math.PI));

    private CropSceneDrawer sceneDrawer;
    /**
     * A saved position that arrived before the frame had a size; onLayout applies it once a frame
     * exists.
     */
    private float[] savedPosToSetOnLayout;

    private Bitmap mBitmap;
    private PositionAndScale mPos;

    /**
     * When false, the bitmap is not drawn and neither invalidate nor onDraw waits for a bitmap or
     * position; only the scene is drawn.
     */
    private boolean need_pos = true;

    private final Paint mPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
    private MultiTouchController<Object> multitouchController;
    /**
     * The drawer's frame shrunk by 5 pixels on each side; it limits how far the image can be
     * dragged out of view.
     */
    private RectF panBounds;
    private boolean isTouchEnabled = true;
    private boolean mIsAvatar;

    public CropImageView(Context context) {
        this(context, null, 0);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Matrix mtx = new Matrix();

    public void initScene(final CropSceneDrawer sceneDrawer) {
        this.sceneDrawer = sceneDrawer;
        // Before the first layout getWidth and getHeight are 0, which updateLayout ignores, so the
        // frame only appears after onLayout.
        sceneDrawer.updateLayout(getWidth(), getHeight());
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The controller exists only after setImage, so touches before then, or while touch is
        // disabled, go to the default View handling.
        if (isTouchEnabled && multitouchController != null) {
            return multitouchController.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reports the current offset, one scale used for both axes, and the angle; when no position
     * exists the output is left unchanged.
     */
    public  void getPositionAndScale(Object obj, PositionAndScale objPosAndScaleOut) {
        if(mPos != null) {
            float s = mPos.getScale();
            objPosAndScaleOut.set(mPos.getXOff(), mPos.getYOff(), true, s, false, s, s, true, mPos.getAngle());
        }
    }

    @Override
    public boolean setPositionAndScale(Object obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
        // mPos now refers to the passed object, and forceInBounds writes the clamped values back
        // into that same object.
        mPos = newObjPosAndScale;
        forceInBounds();
        invalidate();
        return true;
    }

    @Override
    public void selectObject(Object obj, PointInfo touchPoint) {
    }

    public Object getDraggableObjectAtPoint(PointInfo touchPoint) {
        // Any touch point grabs the whole image; this is null before setImage.
        return mBitmap;
    }

    /**
     * Creates the pose lazily and uses s for the overall scale and for both axis scales.
     */
    private void setImagePos(float x, float y, float s, float a) {
        if(mPos == null)
            mPos = new PositionAndScale();
        mPos.set(x, y, true, s, false, s, s, true, a);
        invalidate();
    }

    private float bitmapCenterX;
    private float bitmapCenterY;
    private int cameraRotation;
    
    /**
     * Rotates about the bitmap centre, then scales, then translates. With no rotation, scale 2 and
     * offset (100,50), bitmap pixel (10,10) lands at (120,70). mPos must be non-null, and the same
     * Matrix instance is returned and overwritten on each call.
     */
    public Matrix getImageMatrix() {
        mtx.reset();
        
        mtx.postRotate(mPos.getAngle() * radiansToDegrees, bitmapCenterX, bitmapCenterY);
        
        mtx.postScale(mPos.getScale(), mPos.getScale());
        
        mtx.postTranslate(mPos.getXOff(),  mPos.getYOff());
        return mtx;   
    }



    /**
     * Offsets become fractions of the frame measured from its top-left, and scale is divided by
     * the frame width and height. With frame (0,656,1080,1263), offset (108,716.7) and scale 1.08,
     * the result is [0.1, 0.1, 0.001, ...]. Returns null if there is no position or the frame is
     * empty.
     */
    public float[] getSavedPos() {
        RectF r = getFrame();
        float[] a = null;
        if(mPos != null && r != null && r.width() != 0 && r.height() != 0) {
            a = new float[5];
            float w = r.width();
            float h = r.height();
            a[0] = (mPos.getXOff() - r.left) / w;
            a[1] = (mPos.getYOff() - r.top) / h;
            a[2] = mPos.getScale() / w;
            a[3] = mPos.getScale() / h;
            a[4] = mPos.getAngle();
        }
        return a;
    }

    /**
     * Reads a[0], a[1], a[2] and a[4], so a needs at least five entries. Scale is restored from
     * the width ratio only. If the frame is not ready, the array reference is kept and applied in
     * onLayout.
     */
    public void setSavedPos(float[] a) {
        RectF r = getFrame();
        if(r != null && r.width() != 0 && r.height() != 0) {
            savedPosToSetOnLayout = null;
            float w = r.width();
            float h = r.height();
            setImagePos((a[0] * w) + r.left, (a[1] * h) + r.top, a[2] * w, a[4]);
        } else {
            savedPosToSetOnLayout = a;
        }
    }

    private RectF getFrame() {
        return sceneDrawer.getFrameOverlayRect();
    }

    public CropSceneDrawer getScene() {
        return sceneDrawer;
    }


    /**
     * b must be non-null, because its size is read below. A new controller is made on each call.
     * An existing position is kept when the image is replaced, and only a missing one is reset to
     * fit.
     */
    public void setImage(Bitmap b, int rotation) {
        DefaultLogger.d(TAG, "setImage rotation=" + rotation + "  bitmap?=" + (b != null));

        mBitmap = b;
        cameraRotation = rotation;
        multitouchController = new MultiTouchController<Object>(this);

        bitmapCenterX = b.getWidth() / 2.0f;
        bitmapCenterY = b.getHeight() / 2.0f;

        //default pos is centered/scaled to fit
        if(mPos == null) {
            resetPosition();
        }
        invalidate();
    }

    public void setTouchEnabled(boolean isTouchEnabled) {
        this.isTouchEnabled = isTouchEnabled;
    }

    @Override
    public void invalidate() {
        DefaultLogger.d(TAG, "invalidate");
        // Redraws are skipped until the drawer has a frame and, when positioning is on, a position
        // exists.
        if(getFrame() != null && (!need_pos || mPos != null)) {
            super.invalidate();
        } else {
            DefaultLogger.w(TAG, "could not invalidate " + (getFrame() == null) + "/" + (mBitmap == null) + "/" + (mPos == null));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DefaultLogger.d(TAG, "onDraw");
        if(sceneDrawer != null && sceneDrawer.getFrameOverlayRect() != null && (!need_pos || (mBitmap != null && mPos != null))) {
            System.out.println("ONDRAW - 1");
            if(need_pos) {
                // The bitmap is drawn first so the scene overlay paints on top of it.
                canvas.drawBitmap(mBitmap, getImageMatrix(), mPaint);            	
            }
            sceneDrawer.draw(canvas);
        }
    }

    public void setNeed_pos(boolean b) {
        need_pos = b;
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int bt) {

        super.onLayout(b, l, t, r, bt);

        // Zero-width or zero-height layouts carry no usable size and are skipped.
        if (l == r || t == bt)
            return;
        
        if(sceneDrawer != null) {
            sceneDrawer.updateLayout(r - l, bt - t);
        }
        RectF frameRect = getFrame();
        if(frameRect != null) {
            if (panBounds == null)
                panBounds = new RectF();
            panBounds.set(frameRect);
            // Example: frame (240,135,1680,945) becomes pan bounds (245,140,1675,940).
            panBounds.inset(5,5);

            // A pending saved position is applied before the fallback, so resetPosition runs only
            // when nothing was restored.
            if(savedPosToSetOnLayout != null) {
                setSavedPos(savedPosToSetOnLayout);
            }
            if(mPos == null) {
                resetPosition();
            }
            invalidate();
        }
    }

    // clamps zoom and keeps the image overlapping the pan bounds
    private void forceInBounds() {
        if(mPos != null) {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            float xoff = mPos.getXOff();
            float yoff = mPos.getYOff();
            float scale = mPos.getScale();
            float a = mPos.getAngle();

            if (scale > MAX_ZOOM)
                scale = MAX_ZOOM;
            if (scale < MIN_ZOOM)
                scale = MIN_ZOOM;

            if(panBounds != null) {
                // The image's left/top edge may not pass the right/bottom bound, and its
                // right/bottom edge (offset + size*scale) may not pass the left/top bound, so the
                // image always overlaps the bounds. Unrotated size is used. Example: left bound
                // 245, width 1000 at scale 0.25 and xoff -10 give -10+250 = 240 < 245, so xoff
                // becomes -5.
                if (xoff > panBounds.right)
                    xoff = panBounds.right;
                if (yoff > panBounds.bottom)
                    yoff = panBounds.bottom;
                if (xoff + w * scale < panBounds.left)
                    xoff = panBounds.left - w * scale;
                if (yoff + h * scale < panBounds.top)
                    yoff = panBounds.top - h * scale;
            }
            setImagePos(xoff, yoff, scale, a);
        }
    }

    /**
     * Clears the pose first, so it stays null if the frame or bitmap is missing. Otherwise the
     * bitmap, turned by cameraRotation, is fitted and centred in the whole view, not in the frame.
     * With rotation 0, a 1000x500 bitmap in a 1080x1920 view gets scale min(1.08, 3.84) = 1.08 and
     * top offset (1920-540)/2 = 690.
     */
    public void resetPosition() {
        mPos = null;
        RectF frame = getFrame();
        if (frame != null && mBitmap != null) {

            float imageWidth = mBitmap.getWidth();
            float imageHeight = mBitmap.getHeight();
            
            RectF imageBounds = new RectF(0,0, imageWidth, imageHeight);
            Matrix m = new Matrix();
            Matrix m2 = new Matrix();
            
            m2.postRotate(cameraRotation, imageWidth/2f, imageHeight/2f);
            m2.mapRect(imageBounds);
            
            m.postRotate(cameraRotation);            
            
             
            Matrix m3 = new Matrix();
            int width = getWidth();
        	int height = getHeight();
        	RectF screen = new RectF(0,0, width, height);
            m3.setRectToRect(imageBounds, screen, Matrix.ScaleToFit.CENTER);
            m.postConcat(m3);
            
            // Entries 0, 1, 2 and 4 of the returned array are used as x offset, y offset, scale
            // and angle.
            float[] finalMatrix = UIUtils.getTransformFromMatrix(m, false);
            
            DefaultLogger.d(TAG, "resetPos camera rotation=" + cameraRotation + "  transform=" + Arrays.toString(finalMatrix));
            setImagePos(finalMatrix[0], finalMatrix[1], finalMatrix[2], finalMatrix[4]);
            
        } else {
            DefaultLogger.w(TAG, "could not resetPosition frame?=" + (frame != null) + " bitmap?=" + (mBitmap != null));
        }
    }

	public void setAvatarMode(boolean isAvatar) {
		this.mIsAvatar  = isAvatar;
	}
}
