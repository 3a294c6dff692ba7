/*
 * Displays a bitmap under the crop frame drawn by a CropSceneDrawer and lets the user pan,
 * pinch-zoom and rotate it through a MultiTouchController. The controller reads the current
 * offset, scale and angle via getPositionAndScale and writes new ones via setPositionAndScale,
 * which clamps them before redrawing. onDraw turns that state into a matrix with getImageMatrix.
 * onLayout sizes the drawer's frame and derives the pan bounds, and setImage or onLayout calls
 * resetPosition to fit the rotated bitmap into the frame once both exist.
 */
package com.galsalio.sdk.ui.creator.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.utils.UIUtils;

import java.util.Arrays;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Image showing cropping overlay and allowing multitouch
 * (pinch-to-zoom and rotation)
 *
 */
public class CropImageView extends View implements MultiTouchController.MultiTouchObjectCanvas<Object> {
	
	private static final String TAG = "Galsalio.CropImageView";
	
	// cropping rect
	private CropSceneDrawer sceneDrawer;
	
	
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;
	private float bitmapCenterX;
	private float bitmapCenterY;
	
	private boolean isTouchEnabled = true;
	
	// multitouch stuff
	private MultiTouchController<Object> multitouchController;
	private PositionAndScale mPos;
	
	private static final float MIN_ZOOM = 0.25f;
	private static final float MAX_ZOOM = 4.0f;
	
	// camera rotation (used to correctly reset bitmap position and rotation)
	private int cameraRotation;
	
	// rect to pan/zoom in
	private RectF panBounds;
	
	public CropImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.sceneDrawer = new CropSceneDrawer(context);
	}
	
	public CropImageView(Context context){
		this(context, null, 0);		
	}
	
	public CropImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch reaches the controller only after setImage has created it and while touch is
		// enabled; otherwise the default View handling runs.
		return isTouchEnabled && multitouchController != null 
				? multitouchController.onTouchEvent(event) 
						: super.onTouchEvent(event);
	}

	@Override
	public void getPositionAndScale(Object obj, PositionAndScale objPosAndScaleOut) {			
		// With no position yet, the output object is left untouched. Scale is reported as one
		// uniform value, and rotation is reported as enabled.
		if (mPos != null) {
			float scale = mPos.getScale();
			objPosAndScaleOut.set(mPos.getXOff(), mPos.getYOff(), true,
					scale, false, scale, scale,
					true, mPos.getAngle());
		}		
	}

	@Override
	public boolean setPositionAndScale(Object obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
		// The controller's object is kept by reference. forceInBounds then rewrites its offset and
		// scale in place through setImagePos, which also triggers the redraw.
		mPos = newObjPosAndScale;
		forceInBounds();
		invalidate();
		return true;
	}

	@Override
	public void selectObject(Object obj, PointInfo touchPoint) {
		// NO-OP		
	}

	@Override
	public Object getDraggableObjectAtPoint(PointInfo touchPoint) {
		return mBitmap;
	}
	
	public MultiTouchController.PositionAndScale getImagePos(){
		return mPos;
	}
	
	public void setImagePos(PositionAndScale pos){
		mPos = pos;
		invalidate();
	}
	
	/**
	 * a is in radians, because getImageMatrix converts it to degrees. x and y are applied as a
	 * translation after scaling.
	 */
	public void setImagePos(float x, float y, float s, float a) {				
		if (mPos == null)
			mPos = new PositionAndScale();
		
		mPos.set(x, y, true,
				s, false, s, s,
				true, a);
		invalidate();
	}
	
	public RectF getFrame(){
		return sceneDrawer.getFrameOverlayRect(); 		
	}
	
	public CropSceneDrawer getScene(){
		return sceneDrawer;
	}
	
	/**
	 * bmp must be non-null, since its size is read. A fresh controller is made per image. An
	 * existing position is kept rather than refitted, so call resetPosition to refit.
	 */
	public void setImage(Bitmap bmp, int cameraRotation) {
		
		Log.d(TAG, "setImage rotation=" + cameraRotation + "  bitmap?=" + (bmp != null));
		
		mBitmap = bmp;
		this.cameraRotation = cameraRotation;
		multitouchController = new MultiTouchController<Object>(this);
		// center, adjust rotation, fit into frame area
		bitmapCenterX = bmp.getWidth() / 2f;
		bitmapCenterY = bmp.getHeight() / 2f;
		if (mPos == null)
			resetPosition();
		invalidate();
	}
	
	public void setTouchEnabled(boolean b){
		isTouchEnabled = b;
	}
	
	@Override
	public void invalidate(){
		// Redraws are skipped, with a warning, until the frame, the bitmap and the position all
		// exist.
		if (getFrame() == null || mBitmap == null || mPos == null)
			Log.w(TAG, "could not invalidate " + (getFrame() ==null) + "/" + (mBitmap == null) + "/" + (mPos == null));
		else
			super.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		RectF bounds = sceneDrawer.getFrameOverlayRect();
		if(bounds != null && mBitmap != null && mPos != null) {
			canvas.drawBitmap(mBitmap, getImageMatrix(), mPaint);          
			sceneDrawer.draw(canvas);						
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {		
		super.onLayout(changed, left, top, right, bottom);
		// A zero-width or zero-height layout is ignored, so the frame is never computed from an
		// empty size.
		if (left == right || top == bottom) {
			return;
		}
		
		sceneDrawer.updateLayout(right - left, bottom - top);
		if (getFrame() != null) {
			if (panBounds == null)
				panBounds = new RectF();
			panBounds.set(getFrame());
			// shrink the rect to pan within frame by few pixels
			panBounds.inset(5f, 5f);
			if (mPos == null)
				resetPosition();
			invalidate();
		}
	}
	
	/**
	 * Clamps scale into 0.25..4 and keeps the unrotated scaled bitmap overlapping the pan rect.
	 * Its origin can't pass the right or bottom edge, and its far edge can't pass the left or top
	 * edge. Example: width 1000, scale 0.5, panBounds.left 50 and dx -600 put the right edge at
	 * -100, so dx becomes 50 - 500 = -450.
	 */
	private void forceInBounds() {
		if (mPos == null)
			return;
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();	
		float dx = mPos.getXOff();
		float dy = mPos.getYOff();
		float s = mPos.getScale();
		float a = mPos.getAngle();
		if (s > MAX_ZOOM) {
			s = MAX_ZOOM;
		}
		if (s < MIN_ZOOM) {
			s = MIN_ZOOM;
		}
		if (panBounds != null) {
			if (dx > panBounds.right) {
				dx = panBounds.right;
			}
			if (dy > panBounds.bottom) {
				dy = panBounds.bottom;
			}
			if (dx + bitmapWidth * s < panBounds.left) {
				dx = panBounds.left - bitmapWidth * s;
			}
			if (dy + bitmapHeight * s < panBounds.top) {
				dy = panBounds.top - bitmapHeight * s;
			}
		}
		setImagePos(dx, dy, s, a);
	}
	
	/**
	 * The position is cleared first. If the frame or bitmap is missing, it stays null, and a later
	 * setImage or onLayout retries.
	 */
	public void resetPosition(){
		mPos = null;
		if (getFrame() == null || mBitmap == null)
			Log.w(TAG, "could not resetPosition frame?=" + (getFrame() != null) + " bitmap?=" + (mBitmap != null));
		else {
			float w = mBitmap.getWidth();
			float h = mBitmap.getHeight();
			// rotate bitmap by camera rotation, then fit it centered into the frame
			RectF bitmapRect = new RectF(0f,0f,w,h);
			Matrix initTransform = new Matrix();
			Matrix initTransform2 = new Matrix();
			// Rotating the bitmap rect about its centre gives the rotated bounds that get fitted.
			// Example: 1920x1080 rotated 90 degrees becomes 1080x1920, and CENTER fitting into a
			// 640x360 frame scales it by 360/1920 = 0.1875, keeping the aspect ratio.
			initTransform2.postRotate(cameraRotation, w / 2, h / 2);
			initTransform2.mapRect(bitmapRect);			
			initTransform.postRotate(cameraRotation);
			Matrix initTransform3 = new Matrix();
			initTransform3.setRectToRect(bitmapRect, getFrame(), ScaleToFit.CENTER);
			initTransform.postConcat(initTransform3);
			float[] values = UIUtils.getTransformFromMatrix(initTransform, false);						
			Log.d(TAG, "resetPos camera rotation=" + cameraRotation + "  transform=" + Arrays.toString(values));
			// Entries 0, 1, 2 and 4 of the decomposed transform are passed as x, y, scale and
			// angle.
			setImagePos(values[0], values[1], values[2], values[4]);
		}		
	}
	
	private Matrix mtx = new Matrix();
	/**
	 * This is 180/pi: stored angles are radians, while Matrix rotation takes degrees.
	 */
	private static final float radiansToDegrees = 57.295776f;
	/**
	 * Rotates about the bitmap centre, then scales about the origin, then translates. The same
	 * matrix object is overwritten on each call, and mPos must be non-null.
	 */
	public Matrix getImageMatrix() {						
		mtx.reset();                       
		mtx.postRotate(mPos.getAngle() * radiansToDegrees, bitmapCenterX, bitmapCenterY);						
		mtx.postScale(mPos.getScale(), mPos.getScale());
		mtx.postTranslate(mPos.getXOff(), mPos.getYOff());
		return mtx;                          
	}

}
