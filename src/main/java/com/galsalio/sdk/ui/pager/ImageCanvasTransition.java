/*
 * Draws one cached bitmap while the pager position lies in the range from startPage to endPage,
 * blending position, size, rotation and alpha from a start state to an end state as the position
 * moves through it. Two ImageRect objects hold those states; drawToCanvas turns the position into
 * a ratio from 0 to 1, asks startRect for a matrix interpolated toward endRect, and mixes the
 * alphas with the same ratio. An optional Animation, armed by setAnimation then startAnimation, is
 * layered on top of that matrix and alpha until it reports it has finished. Bitmaps added with
 * addBitmap take over from the page position given for them.
 */
package com.galsalio.sdk.ui.pager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.ui.pager.cache.CachedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fully parameterized bitmap image rendering class. Scales, zooms, fades, pans, translates and
 * generally does all sorts of fancy transformations.
 */
public class ImageCanvasTransition implements ICanvasTransition {
	
	// SIMPLE STATIC HELPERS

	public static final int LEFT = -1;
	/**
	 * Alignment values for the alignX and alignY arguments of setScaling, which passes them on
	 * unchanged to both rects.
	 */
	public static final int RIGHT = 1;
	public static final int TOP = -1;
	public static final int BOTTOM = 1;
	public static final int CENTER = 0;

	// REFERENCE POINTERS

	private static final String TAG = "ImageCanvasTransition";
	private BitmapPagerCache cache;
	/**
	 * Page range in pager units; the bitmap is drawn only while page + scrollX falls inside it.
	 */
	protected float startPage, endPage; // set in constructor
	private Animation animation;
	private Transformation transform;

	// IMAGE CACHE INFO for Entire range

	private List<ImageRef> images;

	/**
	 * Set by startAnimation; the elapsed time since then is passed to the Animation on each draw.
	 */
	private long animationStartTime;

	private Paint debugPaint;

	// STATIC TRANSLATION INFO

	protected ImageRect startRect = new ImageRect();
	protected ImageRect endRect = new ImageRect();

	// SCREEN CHARACTERISTICS

	private int canvasW = 0;
	/**
	 * Canvas size last pushed to the rects; zero forces the push, and the animation
	 * initialisation, on the next draw.
	 */
	private int canvasH = 0;

	private float startAlpha = 1.0f; // fully opaque
	private float endAlpha = 1.0f; // fully opaque

	// GEOMETRY SELECTION

	// Whether the bitmap is drawn when the current page equals startPage exactly.
	private boolean isStartInclusive = true;

	// Whether the bitmap is drawn when the current page equals endPage exactly.
	private boolean isEndInclusive = false;

	private Paint paint = new Paint();
	private boolean animating = false;

	// ////////////////////////////////////////////
	// ////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	// ////////////////////////////////////////////
	// ////////////////////////////////////////////

	public ImageCanvasTransition(BitmapPagerCache cache, int resourceId, float startPage, float endPage) {
		// The new image's key becomes the first ImageRef at startPage, so it is the bitmap shown
		// from the start of the range.
		init(cache, new CachedImage(resourceId, startPage, endPage), startPage, endPage);
	}

	public ImageCanvasTransition(BitmapPagerCache cache, String url, float startPage, float endPage) {
		init(cache, new CachedImage(url, startPage, endPage), startPage, endPage);
	}

	public ImageCanvasTransition(BitmapPagerCache cache, int resourceId, float startPage) {
		// A one-page range, e.g. startPage 2 gives the range 2 to 3.
		this(cache, resourceId, startPage, startPage + 1.0f);
	}

	private void init(BitmapPagerCache cache, CachedImage img, float startPage, float endPage) {

		this.cache = cache;
		this.startPage = startPage;
		this.endPage = endPage;
		images = new ArrayList<ImageRef>();
		images.add(new ImageRef(img.getKey(), startPage));

		// A null cache or a key of 0 skips caching.
		if (cache != null && img.getKey() != 0) {
			cache.cacheBitmap(img);
		}
	}

	public void setRangeInclusive(boolean isStartInclusive, boolean isEndInclusive) {
		this.isStartInclusive = isStartInclusive;
		this.isEndInclusive = isEndInclusive;
	}

	@Override
	public void drawToCanvas(Canvas canvas, int page, float scrollX) {
		drawToCanvas(canvas, page, scrollX, canvas.getWidth(), canvas.getHeight());
	}

	public void drawToCanvas(Canvas canvas, int page, float scrollX, int canvasWidth, int canvasHeight) {

		// Fractional pager position, e.g. page 2 with scrollX 0.25 gives 2.25.
		float pageF = page + scrollX;

		// Positions strictly inside the range always draw; the ends draw only when marked
		// inclusive, so with the defaults a range 2 to 3 draws at 2.0 but not at 3.0.
		if ((pageF > startPage && pageF < endPage) || (pageF == startPage && isStartInclusive) || (pageF == endPage && isEndInclusive)) {

			// POSITION + ALPHA transforms

			Bitmap currentBitmap = getCurrentBitmap(pageF);
			if (currentBitmap == null)
				return;
			float ratio = 0.0f;
			// Progress through the range, e.g. range 2 to 4 at 2.5 gives 0.25; a zero-length range
			// keeps 0 instead of dividing by zero.
			if (endPage != startPage) {
				ratio = (pageF - startPage) / (endPage - startPage);
			}

			// Sizes are pushed to the rects and the animation only when the canvas size changes or
			// a new animation is set.
			if (canvasWidth != canvasW || canvasHeight != canvasH) {

				// reset any info based on canvas size
				canvasW = canvasWidth;
				canvasH = canvasHeight;

				startRect.setCanvasSize(canvasW, canvasH);
				endRect.setCanvasSize(canvasW, canvasH);

				if (animation != null) {
					// The bitmap size is given as the animated object's size and the canvas as its
					// parent, using the values just stored above.
					animation.initialize(currentBitmap.getWidth(), currentBitmap.getHeight(), canvasW, canvasH);
				}
			}

			// This matrix is the instance reused inside startRect, so the animation's preConcat
			// below changes that object; it is rebuilt on the next call.
			Matrix mtx = startRect.getInterpolatedMatrix(endRect, ratio);
			// E.g. alphas 1 to 0 at ratio 0.25 give 0.75.
			float alpha = interp(startAlpha, endAlpha, ratio);

			if (animating) {

				long time = System.currentTimeMillis() - animationStartTime;
				// getTransformation returns false once the animation is over, which also ends the
				// animated state for later draws.
				animating = this.animation.getTransformation(time, transform);

				if (animating) {
					// Only parts the transformation declares are applied: its alpha multiplies the
					// interpolated alpha, and its matrix acts on the bitmap before the
					// interpolated placement.
					if ((transform.getTransformationType() & Transformation.TYPE_ALPHA) > 0) {
						alpha *= transform.getAlpha();
					}
					if ((transform.getTransformationType() & Transformation.TYPE_MATRIX) > 0) {
						mtx.preConcat(transform.getMatrix());
					}
				}
			}

			if (debugPaint != null) {
				// Drawn before the bitmap so the bitmap lies on top of it.
				canvas.drawRect(startRect.getDebugRect(endRect, ratio), debugPaint);
			}
			
			// DRAW

			if (alpha == 1.0f) {
				// At exactly 1 no paint is needed; at 0 or below nothing is drawn.
				canvas.drawBitmap(currentBitmap, mtx, null);
			} else if (alpha > 0f) {
				// Paint alpha runs 0 to 255, e.g. 0.75 gives round(191.25) = 191.
				paint.setAlpha(Math.round(alpha * 255.0f));
				canvas.drawBitmap(currentBitmap, mtx, paint);
			} // else invisible
		} 
		else {

			// outside the page range: stop any running animation
			animating = false;

		}
	}

	private static float interp(float value0, float value1, float slide) {
		return value0 * (1.0f - slide) + value1 * slide;
	}

	///////////////////////////////////////////////////
	//
	// RENDERING CLASSES 
	//
	///////////////////////////////////////////////////

	public void setAlpha(float startAlpha, float endAlpha) {
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
	}

	public void setRect(RectF startRectPercent, RectF endRectPercent) {
		startRect.setPercentRect(startRectPercent);
		endRect.setPercentRect(endRectPercent);
	}

	public void setRect(RectF rectPercent) {
		startRect.setPercentRect(rectPercent);
		endRect.setPercentRect(rectPercent);
	}

	public void setScaling(boolean allowScaling, int alignX, int alignY, boolean expandToFit) {
		startRect.setScaling(allowScaling, alignX, alignY, expandToFit);
		endRect.setScaling(allowScaling, alignX, alignY, expandToFit);
	}
	
	public void setRotation(float startDegrees, float endDegrees) {
		startRect.setRotation(startDegrees);
		endRect.setRotation(endDegrees);
	}
	
	public void setRotation(float startDegrees, float endDegrees, float pivotX, float pivotY, boolean relativeToSelf) {
		startRect.setRotation(startDegrees);
		endRect.setRotation(endDegrees);
		startRect.setRotationParams(pivotX, pivotY, relativeToSelf);
		endRect.setRotationParams(pivotX, pivotY, relativeToSelf);
	}

	///////////////////////
	//
	// IMAGE MANAGER
	//
	///////////////////////

	protected Bitmap getCurrentBitmap(float scrollX) {

		// Picks the last ImageRef in list order whose page is at or before the position; if none
		// qualifies, id 0 is looked up.
		int result = 0;
		for (ImageRef img : images) {
			if (scrollX >= img.page) {
				result = img.bitmapId;
			}
		}
		Bitmap bitmap = cache.getBitmap(result);
		if (bitmap != null) {
			// Both rects get the size of the bitmap actually drawn so aspect-based scaling follows
			// it; ImageRect regenerates only when the size differs.
			startRect.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
			endRect.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());
		}
		return bitmap;

	}

	// Performance / Caching configuration
	public void addBitmap(int resourceId, float position) {
		images.add(new ImageRef(resourceId, position));
		if (cache != null) {
			// The resource is cached over the whole transition range, not only from the given
			// position on.
			cache.cacheBitmap(resourceId, this.startPage, this.endPage);
		}
	}

	/////////////////////
	//
	// ANIMATION 
	//
	/////////////////////

	public void setAnimation(Animation a) {
		this.animation = a;
		// A fresh Transformation receives the per-frame output of the new animation.
		transform = new Transformation();
		// Forget the recorded canvas size so the next draw initialises the new animation.
		canvasW = 0;
		canvasH = 0;
	}

	public void startAnimation() {
		animationStartTime = System.currentTimeMillis();
		// Frames are computed only inside drawToCanvas while the position is in range.
		animating = true;
	}

	@Override
	public boolean isAnimating() {
		return animating;
	}

	//////////////////////
	//
	// DEBUGGING 
	//
	//////////////////////

	public void setDebugMode(int color) {
		// With a debug paint set, each in-range draw fills the interpolated range rectangle under
		// the bitmap.
		debugPaint = new Paint();
		debugPaint.setStyle(Paint.Style.FILL);
		debugPaint.setColor(color);
	}

	
	/////////////////////
	//
	// UTILITY CLASSES 
	//
	/////////////////////
	
	// inner class for storing images

	private static class ImageRef {
		/**
		 * Bitmap key, and the page from which getCurrentBitmap selects it.
		 */
		public int bitmapId;
		public float page;

		public ImageRef(int bitmapId, float page) {
			this.bitmapId = bitmapId;
			this.page = page;
		}
	}

}
