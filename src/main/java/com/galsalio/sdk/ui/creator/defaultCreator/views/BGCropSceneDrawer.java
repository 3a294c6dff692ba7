/*
 * Draws the crop screen's scene overlay: a bordered frame fitted to the view, four corner marks
 * and a dashed closed outline when no avatar is set, plus an optional character bitmap and avatar
 * bitmap scaled into the frame. updateLayout must run with a non-zero size before draw, because
 * draw uses mFrame and only updateLayout creates it. updateLayout sets mFrame from the configured
 * background aspect ratio. It then maps the outline points and refreshes both bitmap matrices.
 * setCharacter and setAvatar refresh only their own matrix. A character set after the avatar is
 * cropped to its middle half; one set before stays whole.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;

public class BGCropSceneDrawer implements CropSceneDrawer {
    /**
     * Caps the frame height as a fraction of view height; for a 1080-pixel-tall view the frame may
     * be at most 810 pixels tall.
     */
    public static final float MAX_SCENE_HEIGHT_PERCENT = 0.75F;
    private static final String TAG = "Galsalio.CropSceneView";
    /**
     * Alpha on the 0–255 scale given to the overlay paint after its colour is set.
     */
    private static final int FRAME_OPACITY = 160;

    /**
     * The three sizes below are dp values converted to pixels in the constructor, so they scale
     * with screen density.
     */
    private float mBorderWidth;
    private float mBorderLength;
    private float mBorderPadding;

    //reference frame in which the character line points are given
    private final RectF mLinePointsFrame = new RectF(0, 0, 640, 360);
    /**
     * Four x,y pairs in the 640x360 reference frame, forming a quadrilateral whose bottom edge is
     * wider than its top.
     */
    private final float[] mLinePointsInFrame = new float[] {
        130, 260,
        545, 260,
        623, 343,
        17, 343
    };
    /**
     * The points of the "character line", mapped onto the canvas.
     */
    private float[] mLinePoints = new float[8];
    
    /**
     * Reused on every layout; each is reset before being rebuilt from its bitmap's bounds and
     * mFrame.
     */
    private Matrix mCharacterMatrix;
    private Matrix mAvatarMatrix;
    private RectF characterBitmapDimensions;
    private RectF avatarBitmapDimensions;

    private int mMaskColor;
    private int mFrameColor;
    private int mLaserColor;

    private RectF mFrame;
    private Bitmap mCharacter;
    private Bitmap mAvatar;

    private final Paint mOverlayStyle;
	private final Paint mBorderStyle;
	private final Paint mCornerStyle;
	private final Paint mLineStyle;

    /**
     * Maps mLinePointsFrame onto mFrame so the outline follows the frame's size and position.
     */
    private Matrix mMatrix;

    private int mCanvasWidth;
    private int mCanvasHeight;
    /**
     * Last size accepted by updateLayout; a repeated layout with the same size skips all
     * recomputation.
     */
    private int curH;
    private int curW;

	public BGCropSceneDrawer(Context context) {

		mMaskColor = 0xFF3f3f3f;
		mFrameColor = Color.BLACK;
		mLaserColor = 0xFF70BB33;
        mMatrix = new Matrix();
        mCharacterMatrix = new Matrix();
        mAvatarMatrix = new Matrix();

		characterBitmapDimensions = new RectF();
		avatarBitmapDimensions = new RectF();

		final Resources resources = context.getResources();

        // applyDimension multiplies the dp value by the display density, so 3 dp becomes 6 pixels
        // at density 2.
        mBorderPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics());
        mBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics());
        mBorderLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());

		mOverlayStyle = new Paint();
		mOverlayStyle.setColor(mMaskColor);
		mOverlayStyle.setAlpha(FRAME_OPACITY);

		mBorderStyle = new Paint();
		mBorderStyle.setColor(mFrameColor);
		mBorderStyle.setAlpha(255);

		mCornerStyle = new Paint();
		mCornerStyle.setColor(mLaserColor);
		mCornerStyle.setAlpha(255);

    	float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
    	float on = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
    	float off = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
    	// Stroke-only white paint, 1 dp wide, dashed as 10 dp drawn and 10 dp skipped, used for
    	// the outline.
    	mLineStyle = new Paint();
        mLineStyle.setARGB(255, 255, 255, 255); // opaque white
        mLineStyle.setStyle(Paint.Style.STROKE);
    	mLineStyle.setStrokeWidth(strokeWidth);
    	mLineStyle.setPathEffect(new DashPathEffect(new float[] { on, off }, 0));
    }

    /**
     * mFrameColor must change along with the border paint, because draw re-applies mFrameColor to
     * mBorderStyle on every call.
     */
    public void setColors(final int mask, final int frame, final int laser) {
    	mOverlayStyle.setColor(mask);
    	mFrameColor = frame;
    	mBorderStyle.setColor(frame);
    	mCornerStyle.setColor(laser);
    }

	@Override
	public void updateLayout(int w, int h) {
        // Zero sizes are ignored, so mFrame stays null until a real layout arrives.
        if (w != 0 && h != 0 && (w != curW || h != curH)) {
            curW = w;
            curH = h;
            if(mFrame == null) {
                mFrame = new RectF();
            }

            final int bgW = GalsalioContext.config().getBackgroundWidth();
            final int bgH = GalsalioContext.config().getBackgroundHeight();
            // Frame height when the frame fills the full width; with a 640x360 background and
            // w=1080, bgframeH = 1080*360/640 = 607, and in a 1920-tall view dt = (1920-607)/2 =
            // 656. A background width of zero would throw ArithmeticException here.
            int bgframeH = w * bgH / bgW;
            int dt = (h - bgframeH) / 2;
            // Too tall: the height is capped and the width is shrunk to keep the aspect ratio. For
            // w=1920, h=1080 and a 640x360 background, 1080 > 810 gives bgframeH=810, dt=135,
            // bgframeW=1440, l=240, so the frame is (240,135,1680,945).
            if(bgframeH > h * MAX_SCENE_HEIGHT_PERCENT) {
                bgframeH = Math.round(h * MAX_SCENE_HEIGHT_PERCENT);
                dt = (h - bgframeH) / 2;
                int bgframeW = bgframeH * bgW / bgH;
                int l = (w - bgframeW) / 2;
                mFrame.set(l, dt, l + bgframeW, dt + bgframeH);
            } else {
                mFrame.set(0, dt, w, dt + bgframeH);
            }


            mMatrix.reset();
            // FILL scales x and y separately, so the outline stretches with the frame instead of
            // keeping the 640x360 proportions.
            mMatrix.setRectToRect(mLinePointsFrame, mFrame, Matrix.ScaleToFit.FILL);
            mMatrix.mapPoints(mLinePoints, mLinePointsInFrame);
            // Both bitmap matrices depend on mFrame, so they must be rebuilt after it changes.
            updateCharacterMatrix();
            updateAvatarMatrix();
		}
    }

	@Override
	public void draw(Canvas canvas) {
		DefaultLogger.d(TAG, "Drawing BGScene");

        mCanvasWidth = canvas.getWidth();
        mCanvasHeight = canvas.getHeight();

        // The border uses mFrameColor here, which setColors keeps equal to mBorderStyle's colour.
        mBorderStyle.setColor(mFrameColor);
        /* frame border: top, left, right, bottom */
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.right+1, mFrame.top + 2, mBorderStyle);
        // Borders are filled strips about two pixels thick rather than a stroked rectangle; they
        // extend one pixel past right and bottom.
        canvas.drawRect(mFrame.left, mFrame.top + 2, mFrame.left + 2, mFrame.bottom - 1, mBorderStyle);
        canvas.drawRect(mFrame.right - 1, mFrame.top, mFrame.right+1, mFrame.bottom - 1, mBorderStyle);
        canvas.drawRect(mFrame.left, mFrame.bottom - 1, mFrame.right + 1, mFrame.bottom+1, mBorderStyle);

		/* corner marks and character line, only without an avatar */
		if(mAvatar == null) {
            // Each corner mark is two bars, one horizontal and one vertical, inset by
            // mBorderPadding; the eight rectangles below cover the four corners.
            canvas.drawRect(mFrame.left + mBorderPadding,
                    mFrame.top + mBorderPadding,
                    mFrame.left + mBorderLength,
                    mFrame.top + mBorderPadding + mBorderWidth, mCornerStyle);

            canvas.drawRect(mFrame.left + mBorderPadding,
                    mFrame.top + mBorderPadding,
                    mFrame.left + mBorderPadding + mBorderWidth,
                    mFrame.top + mBorderLength, mCornerStyle);

            canvas.drawRect(mFrame.right - mBorderLength,
                    mFrame.top + mBorderPadding,
                    mFrame.right - mBorderPadding,
                    mFrame.top + mBorderPadding + mBorderWidth, mCornerStyle);

            canvas.drawRect(mFrame.right - mBorderPadding - mBorderWidth,
                    mFrame.top + mBorderPadding,
                    mFrame.right - mBorderPadding,
                    mFrame.top + mBorderLength, mCornerStyle);

            canvas.drawRect(mFrame.left + mBorderPadding,
                    mFrame.bottom - mBorderLength,
                    mFrame.left + mBorderPadding + mBorderWidth,
                    mFrame.bottom - mBorderPadding, mCornerStyle);

            canvas.drawRect(mFrame.left + mBorderPadding,
                    mFrame.bottom - mBorderPadding - mBorderWidth,
                    mFrame.left + mBorderLength,
                    mFrame.bottom - mBorderPadding, mCornerStyle);

            canvas.drawRect(mFrame.right - mBorderLength,
                    mFrame.bottom - mBorderPadding - mBorderWidth,
                    mFrame.right - mBorderPadding,
                    mFrame.bottom - mBorderPadding, mCornerStyle);

            canvas.drawRect(mFrame.right - mBorderPadding - mBorderWidth,
                    mFrame.bottom - mBorderLength,
                    mFrame.right - mBorderPadding,
                    mFrame.bottom - mBorderPadding, mCornerStyle);								

            // A new Path on each draw; the loop visits i = 0, 2, 4, 6, moving to point 0 and then
            // drawing lines through points 1, 2 and 3 and back to point 0, which closes the
            // outline. Repeated lineTo calls to the same point add zero-length segments.
            Path mPath = new Path();
            
            // draw the character line
            for(int i = 0; i <= mLinePoints.length - 2; i = i + 2) {
            	if(i == mLinePoints.length - 2) {
            		mPath.lineTo(mLinePoints[i], mLinePoints[i+1]);
            		mPath.lineTo(mLinePoints[0],  mLinePoints[1]);
            	} else if(i == 0) {
            		mPath.moveTo(mLinePoints[i], mLinePoints[i+1]);
            		mPath.lineTo(mLinePoints[i+2], mLinePoints[i+3]);
            	} else {
            		mPath.lineTo(mLinePoints[i], mLinePoints[i+1]);
            		mPath.lineTo(mLinePoints[i+2], mLinePoints[i+3]);
            	}
            }
            
            canvas.drawPath(mPath, mLineStyle);
        }

        // draw the character and avatar
        if (mCharacter != null) {
        	DefaultLogger.d(TAG, "Drawing character");
        	// With an avatar, the character is drawn at alpha 98 of 255 (about 38%), and the
        	// avatar is painted over it at full opacity.
        	if (mAvatar != null) {        		
        		Paint paint = new Paint();
        		paint.setAlpha(98);
        		canvas.drawBitmap(mCharacter, mCharacterMatrix, paint);       		
        	} else {
	        	canvas.drawBitmap(mCharacter, mCharacterMatrix, null);
        	}        	
        } else {
        	DefaultLogger.d(TAG, "Character not set");
        }
        if (mAvatar != null) {
        	DefaultLogger.d(TAG, "Drawing Avatar");
        	canvas.drawBitmap(mAvatar, mAvatarMatrix, null);
        }      
	}
	
	
	/**
	 * Null or recycled bitmaps are ignored and the previous character is kept. When an avatar is
	 * already set, only the middle half is kept: for an 800-wide bitmap the copy starts at x=200
	 * and is 400 wide.
	 */
	public void setCharacter(Bitmap character) {
		if (character != null) {
			if (!character.isRecycled()) {
				DefaultLogger.d(TAG, "Character set");
				if (mAvatar != null) {
			        mCharacter = Bitmap.createBitmap(character, (int) (character.getWidth()/4.0f), 0, (character.getWidth()/2), character.getHeight());					
				} else {					
					mCharacter = character;
				}
				updateCharacterMatrix();
			}
		}
	}

	/**
	 * Null or recycled bitmaps are ignored, so once an avatar is set these methods cannot clear
	 * it.
	 */
	public void setAvatar(Bitmap avatar) {
		if (avatar != null) {
			if (!avatar.isRecycled()) {
				mAvatar = avatar;
				updateAvatarMatrix();
			}
		}
	}

	/**
	 * Does nothing until both a character and a frame exist. CENTER uses one scale factor to fit
	 * the bitmap inside the frame and then centres it: a 400x800 bitmap in a 1440x810 frame gets
	 * scale min(3.6, 1.0125) = 1.0125.
	 */
	private void updateCharacterMatrix() {
		if (mCharacter != null && mFrame != null) {
			characterBitmapDimensions.set(0, 0, mCharacter.getWidth(), mCharacter.getHeight());
	        mCharacterMatrix.reset();
	        mCharacterMatrix.setRectToRect(characterBitmapDimensions, mFrame, Matrix.ScaleToFit.CENTER);
		}		
    }
    
	private void updateAvatarMatrix() {
		if (mAvatar != null && mFrame != null) {
			avatarBitmapDimensions.set(0, 0, mAvatar.getWidth(), mAvatar.getHeight());
			mAvatarMatrix.reset();
			mAvatarMatrix.setRectToRect(avatarBitmapDimensions, mFrame, Matrix.ScaleToFit.CENTER);	
		}
    }

    /**
     * The frame of the background scene in view coordinates.
     */
    @Override
    public RectF getFrameOverlayRect() {
        // Returns the live rectangle, which is null before the first non-zero updateLayout, so
        // callers see later layout changes without calling again.
        return mFrame;
    }
}
