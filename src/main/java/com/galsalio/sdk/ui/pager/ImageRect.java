/*
 * Turns a rectangle given in canvas fractions into a pixel rectangle, optionally reshaped to the
 * bitmap's aspect ratio, and builds the Matrix that maps the bitmap onto it with a rotation. The
 * pixel rect is regenerated whenever the fraction rect, canvas size, bitmap size or scaling
 * options change, and stays invalid until a nonzero canvas size arrives. getInterpolatedMatrix
 * blends this rect and rotation with those of a second ImageRect. The returned Matrix and
 * interpolated rect are reused fields, so each call overwrites what earlier calls returned.
 */
package com.galsalio.sdk.ui.pager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.galsalio.sdk.utils.RectUtils;

/**
 * An interpolatable image shape [rectangle] with position and scale calculations. Takes a percent
 * rectangle and converts it to a pixel rectangle (with optional image size based scaling), and then
 * interpolates between any two rectangle representations of the same bitmap.
 */
public class ImageRect {

	// CACHING INFO
	
	private int bitmapW = 0;
	private int bitmapH = 0;
	private int canvasW = 0;
	private int canvasH = 0;
	
	// CORE GEOMETRY TRANSFORM
	
	private RectF rectPercent; // percentage based coordinate info instead of pixels
	private RectF rect = new RectF(); // generated/scaled pixel based rect
	
	/**
	 * False until a nonzero canvas size is known; getRect returns null meanwhile.
	 */
	private boolean isRectValid = false;
	 
	// OPTIONAL GEOMETRY SCALING INFO

	private boolean allowScale = true;
	private int scaleAlignX = 0;
	private int scaleAlignY = 0;
	private boolean scaleExpandToFit = false;

	// ROTATION
	
	private float rotation;
	/**
	 * Rotation pivot as fractions, of the bitmap when rotateRelativeToSelf is true and of the
	 * canvas otherwise; 0.5 is the centre.
	 */
	private float pivotX = 0.5f;
	private float pivotY = 0.5f;
	private boolean rotateRelativeToSelf = true;
	
	// TEMPORARY interpolation cache objects
	
	private Matrix bmpTransform = new Matrix();
	private RectF interRect = new RectF();
	private RectF bitmapRect = new RectF();
	
	public ImageRect() { 
		setPercentRect(new RectF(0, 0, 1, 1)); 
	}
	public ImageRect(float left, float top, float right, float bottom) { 
		setPercentRect(new RectF(left, top, right, bottom)); 
	}
	public ImageRect(RectF rect) { 
		setPercentRect(rect); 
	}
	
	public void setBitmapSize(Bitmap bitmap) {
		setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
	}
	
	public void setBitmapSize(int bitmapW, int bitmapH) {
		// Unchanged sizes skip regeneration; the owning transition pushes the size on every draw.
		if (bitmapW != this.bitmapW || bitmapH != this.bitmapH) {
			this.bitmapW = bitmapW;
			this.bitmapH = bitmapH;
			generateScaledRect();
		}
	}
	
	public void setPercentRect(RectF rectPercent) {
		this.rectPercent = rectPercent;
		generateScaledRect();
	}
	
	public void setCanvasSize(int canvasW, int canvasH) {
		// Zero sizes are ignored, so they never invalidate an already valid rect.
		if ((canvasW != this.canvasW || canvasH != this.canvasH) && canvasW != 0 && canvasH != 0) {
			this.canvasW = canvasW;
			this.canvasH = canvasH;
			generateScaledRect();
		}
	}
	
	public RectF getRect() {
		return isRectValid ? rect : null;
	}
	
	public void generateScaledRect() {
		if (canvasW == 0 || canvasH == 0) {
			// no canvas size known yet, so no pixel rect can be generated
			isRectValid = false;
			return;
		}
		isRectValid = true;
		rect.set(0, 0, canvasW, canvasH); 
		RectUtils.multiplyRect(rect, rectPercent);
		if (allowScale && bitmapW > 0 && bitmapH > 0) {
			// E.g. a 400x200 bitmap gives aspect 2.0, handed to RectUtils.justify with the
			// alignment and expand options.
			float aspect = (float)bitmapW / (float)bitmapH;
			RectUtils.justify(rect, aspect, scaleAlignX, scaleAlignY, scaleExpandToFit);
		}
	}

	public void setScaling(boolean allowScaling, int alignX, int alignY, boolean expandToFit) {
		this.allowScale = allowScaling;
		this.scaleAlignX = alignX;
		this.scaleAlignY = alignY;
		this.scaleExpandToFit = expandToFit;
		generateScaledRect();
	}

	public float getRotation() { return rotation; }
	/**
	 * Rotation only feeds the matrix, so no rect regeneration is needed.
	 */
	public void setRotation(float degrees) { this.rotation = degrees; }
	
	public void setRotationParams(float pivotX, float pivotY, boolean relativeToSelf) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.rotateRelativeToSelf = relativeToSelf;	
	}
	
	public Matrix getInterpolatedMatrix(ImageRect rect2, float x) {
		Matrix mtx;	
		if (this != rect2 && rect2 != null) {
			// Identical rects are copied directly, skipping interpolation.
			if (rect.equals(rect2.getRect())) {
				interRect.set(rect);
			} else { 
				RectUtils.interpolateRect(rect, rect2.getRect(), x, interRect);
			}
			// E.g. rotations 0 and 90 at x = 0.5 give 45 degrees.
			float interRotation = interp(rotation, rect2.getRotation(), x);
			mtx = getMatrixFromParams(interRect, interRotation);
		} else {
			mtx = getMatrix();
		}
		return mtx;
	}
	
	public Matrix getMatrix() {
		return getMatrixFromParams(rect, rotation);
	}
	
	private Matrix getMatrixFromParams(RectF mRect, float mRotation) {
		bitmapRect.set(0, 0, bitmapW, bitmapH);
		// FILL stretches the bitmap bounds onto the rect exactly, so any aspect preservation comes
		// from the earlier justify step.
		bmpTransform.setRectToRect(bitmapRect, mRect, Matrix.ScaleToFit.FILL);
		
		if (rotateRelativeToSelf) {
			// preRotate turns around a point in bitmap pixels before the mapping, e.g. pivot 0.5
			// on a 400x200 bitmap is (200, 100); postRotate below turns around a canvas point
			// after it.
			bmpTransform.preRotate(mRotation, pivotX * bitmapW, pivotY * bitmapH);
		} else {
			bmpTransform.postRotate(mRotation, pivotX * canvasW, pivotY * canvasH);
		}
		 
		return bmpTransform;
	}
	
	private static float interp(float value0, float value1, float slide) {
		return value0 * (1.0f - slide) + value1 * slide;
	}

	///////////////////////////////////////
	//
	// DEBUGGING
	//
	///////////////////////////////////////
	
	public RectF getDebugRect(ImageRect rect2, float x) {
		RectUtils.interpolateRect(rectPercent, rect2.rectPercent, x, interRect);
		// Scales the interpolated fractions to pixels edge by edge, e.g. left 0.25 on an 800-wide
		// canvas gives 200; interRect is the same object getInterpolatedMatrix fills.
		interRect.right *= canvasW;
		interRect.bottom *= canvasH;
		interRect.left *= canvasW;
		interRect.top *= canvasH;
		return interRect;
	}
	
}
