/*
 * Draws the crop overlay onto a canvas: a translucent mask outside a centred 16:9 frame, a thin
 * border, L-shaped corner marks, a dashed trapezoid guide and an optional character bitmap fitted
 * into the frame. updateLayout must run with a nonzero size before draw. It creates the frame,
 * maps the trapezoid from its 640x360 reference space onto that frame, and refits the character.
 * Sizes are converted from dp in the constructor, and colours can be swapped with setColors.
 */
package com.galsalio.sdk.ui.creator.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;

import com.galsalio.sdk.logging.Log;

/**
 * Cropping rect-based preview: will draw color mask around crop rectangle,
 * bars of the corners, dashed trapezoid
 * 
 *
 */
public class CropSceneDrawer {
	
	private final static String TAG = "Galsalio.CropSceneView";
	
	/**
	 * An alpha of 160 out of 255, applied to the mask paint.
	 */
	private static final int FRAME_OPACITY = 0x00a0;

	// crop rect
	private RectF mFrame;
	// trapezoid coords in some imaginary 640x360 rect 
	private final RectF mLinePointsFrame = new RectF(0,0,640,360);
	/**
	 * Four x,y pairs in the 640x360 reference space, in drawing order: upper left, upper right,
	 * lower right, lower left, with the path closing back to the first.
	 */
	private final float[] mLinePointsInFrame = new float[] { 130, 260,
			545, 260, 623, 343, 17, 343 };
	// trapezoid coords in frame (mLinePointsFrame mapped to mFrame)
	private float[] mLinePoints = new float[8];
	// character bitmap
	private Bitmap mCharacter;
	/**
	 * Source rect and matrix reused by updateCharacterMatrix to fit the character into the frame.
	 */
	private RectF characterBitmapDimensions = new RectF();
	private Matrix mCharacterMatrix = new Matrix();
	
	// color scheme
	private int mMaskColor = 0xFF3F3F3F;
	private int mFrameColor = 0xFF000000;
	private int mLaserColor = 0xFF70BB33;
	
	
	// canvas dimensions
	private int mCanvasWidth;
	private int mCanvasHeight;
	
	// painting styles
	private Paint mOverlayStyle;
	private Paint mBorderStyle;
	private Paint mCornerStyle;
	private Paint mLineStyle;
	// matrix used to map framePoints on mFrame param
	private Matrix mMatrix = new Matrix();
	
	// paining style params
	private float mBorderPadding;
	private float mBorderWidth;
	private float mBorderLength;
	
	// view dimensions
	private int curW;
	private int curH;
	
	public CropSceneDrawer(Context context){
		// default drawing params
		Resources r = context.getResources();	
		// Padding, border width and corner length are given in dp and converted to pixels for the
		// device density. The dash pattern below is 10dp on, 10dp off, with a 1dp stroke.
		mBorderPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
		mBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
		mBorderLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
		// default drawing color schemes
		mOverlayStyle = new Paint();
		mOverlayStyle.setColor(mMaskColor);
		mOverlayStyle.setAlpha(FRAME_OPACITY);
		mBorderStyle = new Paint();
		mBorderStyle.setColor(mFrameColor);
		mBorderStyle.setAlpha(255);
		mCornerStyle = new Paint();
		mCornerStyle.setColor(mLaserColor);
		mCornerStyle.setAlpha(255);
		// dash-style paint
		float dashlineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
		float dashlineWidth2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		float dashlineWidth3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		mLineStyle = new Paint();
		mLineStyle.setARGB(255, 255, 255, 255);                          
		mLineStyle.setStyle(Paint.Style.STROKE);
		mLineStyle.setStrokeWidth(dashlineWidth);                          
		mLineStyle.setPathEffect(new DashPathEffect(new float[] { dashlineWidth2,dashlineWidth3    }, 0));
		
	}	
	
	/**
	 * Paint.setColor also sets alpha, so after this the mask's alpha comes from maskColor instead
	 * of FRAME_OPACITY. frameColor is stored as well, because draw reapplies it to the border
	 * paint on every frame.
	 */
	public void setColors(int maskColor, int frameColor, int laserColor){
		mOverlayStyle.setColor(maskColor);
		mFrameColor = frameColor;
		mBorderStyle.setColor(frameColor);
		mCornerStyle.setColor(laserColor);		
	}
	
	public void updateLayout(int w, int h){
		// Zero sizes are ignored, and the frame is recomputed only when the size actually changes.
		if(w == 0 || h == 0) 
			return;
		if(w != curW || h != curH){
			curW = w;
			curH = h;			
			//create the frame to display on screen
			if(mFrame == null)
				mFrame = new RectF();
			//fit a 16:9 frame centered in the view
			//height is 9/16 of width
			int y = (h-w*9/16)/2;
			if(y < 0) {
				int width = h*16/9;
				int x = (w-width)/2;        
				mFrame.set(x, 0, x+width, h);
			} 
			else {
				int height = w*9/16;
				mFrame.set(0, y, w, y+height);
			}		
			// map trapezoid dimensions
			mMatrix.reset();
			// FILL stretches the reference rect to the frame on each axis. Both are 16:9, so the
			// two scales differ only by integer rounding.
			mMatrix.setRectToRect(mLinePointsFrame, mFrame, ScaleToFit.FILL);
			mMatrix.mapPoints(mLinePoints, mLinePointsInFrame);

			// map character bitmap
			updateCharacterMatrix();
		}		
	}
	
	/**
	 * mFrame must already exist. The mask is four rects around the frame, the border is about 2px
	 * on each side, and each corner mark is two rects forming an L, inset by the padding.
	 */
	public void draw(Canvas canvas){
		mCanvasWidth = canvas.getWidth();
		mCanvasHeight = canvas.getHeight();
		
		//top overlay
		canvas.drawRect(0, 0, mCanvasWidth, mFrame.top, mOverlayStyle);
		//left outer overlay
		canvas.drawRect(0, mFrame.top,mFrame.left,mFrame.bottom+1, mOverlayStyle);
		//right outer overlay
		canvas.drawRect(mFrame.right+1, mFrame.top, mCanvasWidth,mFrame.bottom+1, mOverlayStyle);
		//bottom overlay
		canvas.drawRect(0, mFrame.bottom+1, mCanvasWidth, mCanvasHeight, mOverlayStyle);
				
		//top border
		mBorderStyle.setColor(mFrameColor);		
		canvas.drawRect(mFrame.left, mFrame.top, mFrame.right+1, mFrame.top+2, mBorderStyle);
		//left border
		canvas.drawRect(mFrame.left, mFrame.top+2, mFrame.left+2, mFrame.bottom-1, mBorderStyle);
		//right border
		canvas.drawRect(mFrame.right-1, mFrame.top, mFrame.right+1, mFrame.bottom-1, mBorderStyle);
		//bottom border
		canvas.drawRect(mFrame.left, mFrame.bottom-1, mFrame.right+1, mFrame.bottom+1, mBorderStyle);
		
		//top-left corner
		canvas.drawRect(mFrame.left + mBorderPadding, mFrame.top + mBorderPadding,
				mFrame.left + mBorderLength, mFrame.top + mBorderPadding + mBorderWidth,
				mCornerStyle);
		canvas.drawRect(mFrame.left + mBorderPadding, mFrame.top + mBorderPadding,
				mFrame.left + mBorderPadding + mBorderWidth, mFrame.top + mBorderLength,
				mCornerStyle);
		//top-right corner
		canvas.drawRect(mFrame.right - mBorderLength, mFrame.top + mBorderPadding,
				mFrame.right - mBorderPadding, mFrame.top + mBorderPadding + mBorderWidth,
				mCornerStyle);
		canvas.drawRect(mFrame.right - mBorderPadding - mBorderWidth, mFrame.top + mBorderPadding,
				mFrame.right - mBorderPadding, mFrame.top + mBorderLength,
				mCornerStyle);
		//bottom-left corner
		canvas.drawRect(mFrame.left + mBorderPadding, mFrame.bottom - mBorderLength,
				mFrame.left + mBorderPadding + mBorderWidth, mFrame.bottom - mBorderPadding,
				mCornerStyle);
		canvas.drawRect(mFrame.left + mBorderPadding, mFrame.bottom - mBorderPadding - mBorderWidth,
				mFrame.left + mBorderLength, mFrame.bottom - mBorderPadding,
				mCornerStyle);
		//bottom-right corner
		canvas.drawRect(mFrame.right - mBorderLength, mFrame.bottom - mBorderPadding - mBorderWidth,
				mFrame.right - mBorderPadding, mFrame.bottom - mBorderPadding,
				mCornerStyle);
		canvas.drawRect(mFrame.right - mBorderPadding - mBorderWidth, mFrame.bottom - mBorderLength,
				mFrame.right - mBorderPadding, mFrame.bottom - mBorderPadding,
				mCornerStyle);
		
		
	    Path mPath = new Path();
	    // i takes the values 0, 2, 4 and 6. Step 0 moves to point 0 and lines to point 1. The
	    // middle steps line to the current point and then the next. Step 6 lines to point 3 and
	    // back to point 0, closing the trapezoid.
	    for(int i=0;i<=mLinePoints.length-2;i+=2){
	        if(i==6){
	            mPath.lineTo(mLinePoints[i], mLinePoints[i+1]);
	            mPath.lineTo(mLinePoints[0], mLinePoints[1]);
	        }
	        else{
	            if(i==0)
	                mPath.moveTo(mLinePoints[i], mLinePoints[i+1]);
	            else
	                mPath.lineTo(mLinePoints[i], mLinePoints[i+1]);
	            mPath.lineTo(mLinePoints[i+2], mLinePoints[i+3]);
	        }
	    }
	    
	    canvas.drawPath(mPath, mLineStyle);
	    
	    // The character is drawn last, so it sits above the mask, border and guide.
	    if (mCharacter != null){	    	
	    	Log.d(TAG, "Drawing character");
	    	canvas.drawBitmap(mCharacter, mCharacterMatrix, null);
	    }
	}
	
	public void setCharacter(Bitmap bmp) {
		// Null or recycled bitmaps are ignored, so an existing character can't be cleared through
		// this method.
		if (bmp == null || bmp.isRecycled())
			return;
		mCharacter = bmp;
		updateCharacterMatrix();
	}
	
	/**
	 * Called from both updateLayout and setCharacter, so the fit holds whichever runs first; it
	 * waits until both exist. CENTER keeps the bitmap's aspect ratio and centres it in the frame.
	 */
	private void updateCharacterMatrix(){
		if (mCharacter == null || mFrame == null)
			return;
		// map character 
		characterBitmapDimensions.set(0,0, mCharacter.getWidth(), mCharacter.getHeight());
		mCharacterMatrix.reset();
		mCharacterMatrix.setRectToRect(characterBitmapDimensions, mFrame, ScaleToFit.CENTER);
		
	}
	
	public RectF getFrameOverlayRect(){
		return mFrame;
	}
	
	

	
}
