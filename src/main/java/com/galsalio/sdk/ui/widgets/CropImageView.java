/*
 * Draws a bitmap under a pan, zoom and rotate transform that the multitouch controller drives,
 * clamped so the image stays near a crop frame. setImage and setFrame (or setFrameFromView) must
 * both run before anything draws. resetPosition needs the frame and the bitmap to fit the rotated
 * image centered in the frame, and invalidate and onDraw do nothing while the frame, bitmap or
 * position is missing. Each gesture update passes through setPositionAndScale, which clamps zoom
 * and offsets in forceInBounds and stores the result. getImageMatrix then turns the stored
 * position into the drawing matrix.
 */
package com.galsalio.sdk.ui.widgets;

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
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * View allowing the user to scroll around and zoom the image. 
 */
public class CropImageView extends View implements MultiTouchObjectCanvas<Object> {
	private static final String TAG = "Galsalio.CropImageView";

	private Bitmap                               mBitmap;
	/**
	 * Holds the current offset, scale and angle. It is null until the first reset or set, and
	 * getImageMatrix treats its angle as radians.
	 */
	private MultiTouchController.PositionAndScale mPos;
	private int cameraRotation;
	private RectF mFrame;
	private RectF panBounds;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private MultiTouchController<Object> multitouchController;
	/**
	 * This is 180/π, so an angle in radians times this value gives degrees for Matrix.
	 */
	private static final float radiansToDegrees = 57.295776F; // ...may as well multiply by this
	private float bitmapCenterX;
	private float bitmapCenterY;
	private boolean isTouchEnabled = true;
	private static final float MAX_ZOOM = 4.0f;
	private static final float MIN_ZOOM = 0.25f;
	private Matrix mtx = new Matrix();//reused by getImageMatrix()

	public CropImageView( final Context context ) {
		this( context, null, 0 );
	}

	public CropImageView( final Context context, final AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public CropImageView( final Context context, final AttributeSet attrs, final int defStyle ) {
		super( context, attrs, defStyle );
	}

	public boolean onTouchEvent( final MotionEvent event ) {
		// Touch goes to the controller only after setImage has created one and while touch is
		// enabled.
		if(isTouchEnabled && this.multitouchController!=null){
			return this.multitouchController.onTouchEvent( event );
		}else{
			return super.onTouchEvent(event);
		}
	}
	

	public void getPositionAndScale( final Object obj, final PositionAndScale objPosAndScaleOut ) {
		if ( mPos != null ) {
			float scale = mPos.getScale();
			// The same value fills the uniform scale and both axis scales, so the controller sees
			// the image as uniformly scaled.
			objPosAndScaleOut.set( mPos.getXOff(), mPos.getYOff(), true, scale, false, scale, scale, true, mPos.getAngle() );
		}
	}

	public boolean setPositionAndScale( final Object obj, final PositionAndScale newObjPosAndScale, final PointInfo touchPoint ) {
		mPos = newObjPosAndScale;
		forceInBounds();
		invalidate();
		return true;
	}

	public void selectObject( final Object obj, final PointInfo touchPoint ) {
	}

	public Object getDraggableObjectAtPoint( final PointInfo touchPoint ) {
	  // Returning the bitmap for every point means any touch grabs the whole image.
	  return mBitmap;
	}

	public PositionAndScale getImagePos() {
		return mPos;
	}

	public void setImagePos( final PositionAndScale pos ) {
		mPos = pos;
		invalidate();
	}

	/** setImagePos 
	 * 
	 * @param x  the x translation
	 * @param y  the y translation
	 * @param zoom the scaling
	 * @param rotKm the rotation angle
	 */
	public void setImagePos( final float x, final float y, final float zoom, final float rotKm ) {
		if(mPos==null){
			mPos = new PositionAndScale();
		}
		mPos.set(x, y, true, zoom, false, zoom, zoom, true, rotKm);
		invalidate();
	}

	protected void setFrame( RectF frame ) {
		Log.d(TAG, "setFrame");
		mFrame = frame;
		panBounds = new RectF(frame);
		// Because of the 5-pixel inset on each side, forceInBounds keeps at least about 5 pixels
		// of the unrotated image overlapping the frame.
		panBounds.inset(5, 5);
		if(mPos == null){
			resetPosition();
		}
		invalidate();
	}

	public RectF getFrame() {
		return mFrame;
	}

	public void setImage( final Bitmap bitmap, int cameraRotation ) {
		Log.d(TAG, "setImage rotation=" + cameraRotation + "  bitmap?=" + (bitmap!=null));
		mBitmap = bitmap;
		this.cameraRotation = cameraRotation;
		// A new controller on each call discards any gesture in progress on the old one.
		multitouchController = new MultiTouchController<Object>( this );
		bitmapCenterX = bitmap.getWidth()/2.0f;
		bitmapCenterY = bitmap.getHeight()/2.0f;
		if(mPos == null){
			resetPosition();
		}
		invalidate();
	}
		
	public void setTouchEnabled( boolean b ){
		isTouchEnabled = b;
	}

	public void invalidate() {
		// Skipping the redraw while state is incomplete lets the setters run in any order before
		// setup finishes.
		if ( mFrame != null && mBitmap != null && mPos!=null ) {
			super.invalidate();
		} else {
			Log.w(TAG, "invalidate " + (mFrame==null) + "/" + (mBitmap==null) + "/" + (mPos==null));
		}
	}

	@Override
	protected void onDraw( final Canvas canvas ) {
		if ( mFrame != null && mBitmap != null && mPos!=null ) {
			canvas.drawBitmap( mBitmap, getImageMatrix(), mPaint );
		}
	}
	
	/** forceInBounds
	 * 1. limit zoom to MAX_ZOOM and MIN_ZOOM
	 * 2. force image to stay inside frame 
	 * 
	 * N.B. this function calls setImagePos which in turn calls invalidate
	 */	
	private void forceInBounds(){
		if(mPos == null){
			return;
		}
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		float x = mPos.getXOff();
		float y = mPos.getYOff();
		float scale = mPos.getScale();	
		float rot = mPos.getAngle();
		
		//limit zoom
		if(scale>MAX_ZOOM){
			scale = MAX_ZOOM;
		}
		if(scale<MIN_ZOOM){
			scale = MIN_ZOOM;
		}
		
		if(panBounds != null){
			//force image to stay within bounds
			if ( x > panBounds.right ) {
				x = panBounds.right;
			}
			if ( y > panBounds.bottom ) {
				y = panBounds.bottom;
			}
			if ( x + w * scale < panBounds.left ) {
				x = panBounds.left - w * scale;
			}
			if ( y + h * scale < panBounds.top ) {
				y = panBounds.top - h * scale;
			}
		}
		setImagePos(x, y, scale, rot);
	}


	public void resetPosition() {
		// The position is cleared first, so without a frame or bitmap it stays null and drawing
		// stays off.
		mPos = null;
		if(mFrame==null || mBitmap==null){
			Log.w(TAG, "resetPosition frame?=" + (mFrame!=null) + " bitmap?=" + (mBitmap!=null));
			return ; 
		}
		final float w = mBitmap.getWidth();
		final float h = mBitmap.getHeight();
		//create a 2D rectangle matching bitmap
		final RectF bitmapRect = new RectF(0, 0, w, h);

		 Matrix mtx = new Matrix();
		final Matrix bitmapRotateMtx = new Matrix();
		// The rectangle is turned about the bitmap's center only to find the rotated bounds, whose
		// size sets the CENTER fit scale into mFrame.
		bitmapRotateMtx.postRotate(cameraRotation, w/2.0f, h/2.0f);
		bitmapRotateMtx.mapRect(bitmapRect);//the rectangle will re-align with the rotated image

		mtx.postRotate(cameraRotation);
		
		final Matrix centeringMtx = new Matrix();
		centeringMtx.setRectToRect(bitmapRect, mFrame, ScaleToFit.CENTER);
		mtx.postConcat(centeringMtx);
		
		final float[] vals = UIUtils.getTransformFromMatrix(mtx, false);
		Log.d(TAG, "resetPos camera rotation=" + cameraRotation + "  transform=" + Arrays.toString(vals));

		setImagePos(vals[0], vals[1], vals[2], vals[4]);
	}

	public void setFrameFromView( View view ) {
		Log.d(TAG, "setFrameFromView");
		//get offset of this view
		int[] xy = new int[2];
		this.getLocationOnScreen(xy);
		final int x = xy[0];
		final int y = xy[1];

		//get offset of destination view
		view.getLocationOnScreen(xy);
		final int scnX = xy[0];
		final int scnY = xy[1];
		
		RectF frame = new RectF(0,0,view.getWidth(), view.getHeight());
		// Expresses the other view's bounds in this view's coordinates: with this view at (0,100)
		// and a 200x200 target at (20,300), the frame is (20,200,220,400).
		frame.offsetTo(scnX-x, scnY-y);
		setFrame(frame);
	}
	
	/**
	 * The matrix to transform the bitmap, built from the current position, scale and rotation.
	 */
	public Matrix getImageMatrix() {
		//   Matrix works in righthand coordinates instead of lefthand screen coordinates.
	    // multiply by radiansToDegrees to get Matrix to apply rotation in same sense as GESTURE drag/twisting of image. 
	    Matrix mtx = this.mtx;
		mtx.reset();
		// Order matters: rotate about the bitmap center, then scale about the origin, then
		// translate, so the stored offset is applied last in view pixels.
		mtx.postRotate(mPos.getAngle() * radiansToDegrees, bitmapCenterX, bitmapCenterY);
		mtx.postScale(mPos.getScale(), mPos.getScale());
		mtx.postTranslate(mPos.getXOff(), mPos.getYOff());
		return mtx;
	}
}
