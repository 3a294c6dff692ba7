/*
 * Draws a bitmap from a BitmapPagerCache over a page range, moving it between a start and an end
 * placement and alpha as the scroll position goes from startPage to endPage. Further bitmaps can
 * take over from given pages. After startAnimation, an optional Animation adds alpha and matrix
 * changes on top of the scroll-driven ones. Placement rests on two ImageRect objects, which get
 * canvas and bitmap sizes before each interpolated matrix is built.
 */
package com.galsalio.zoobecam.intro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

public class ImageCanvasTransition implements CanvasTransition {

	private static final String TAG = "ImageCanvasTransition";
	
	/**
	 * Alignment values for setScaling; the horizontal and vertical constants share the numbers -1,
	 * 0 and 1.
	 */
	public static final int LEFT = -1;
	public static final int RIGHT = 1;
	public static final int CENTER = 0;
	public static final int TOP = -1;
	public static final int BOTTOM = 1;
	
	protected ImageRect startRect = new ImageRect();
	protected ImageRect endRect = new ImageRect();
	
	private BitmapPagerCache cache;
	protected float startPage;
	protected float endPage;
	
	private int canvasW = 0;
	private int canvasH = 0;
	
	private float startAlpha = 1f;
	private float endAlpha = 1f;
	
	private boolean isStartInclusive = true;
	private boolean isEndInclusive = false;
	
	private Paint paint = new Paint();
	private Paint debugPaint;
	
	private boolean animating = false;
	private Animation animation;
	private long animationStartTime;
	private Transformation transform;
	
	private List<ImageRef> images = new ArrayList<ImageRef>();
		
	public ImageCanvasTransition(BitmapPagerCache cache, int androidId, float startPage, float endPage) {
		images.add(new ImageRef(androidId, startPage));
		
		this.cache = cache;
		this.startPage = startPage;
		this.endPage = endPage;

		// The first image is cached only with a positive id, but it is recorded in images either
		// way.
		if (cache != null) {
			if (androidId > 0)
				cache.cacheBitmap(androidId, startPage, endPage);
		}
	}
	
	public ImageCanvasTransition(BitmapPagerCache cache, int androidId, float startPage) {
		// Covers one page from startPage.
		this(cache, androidId, startPage, 1 + startPage);
	}

	public void setRangeInclusive(boolean startRange, boolean endRange) {
		isStartInclusive = startRange;
		isEndInclusive = endRange;
	}
	
	public void drawToCanvas(Canvas canvas, int page, float offsetPct) {
		drawToCanvas(canvas, page, offsetPct, canvas.getWidth(), canvas.getHeight());
	}
	
	public void drawToCanvas(Canvas canvas, int page, float offsetPct, int canvasWidth, int canvasHeight) {
		float offsetPage = (float)page + offsetPct;
		// By default the start page is drawn and the end page is not; setRangeInclusive changes
		// either end.
		if ((offsetPage > startPage && offsetPage < endPage) || 
				(offsetPage == startPage && isStartInclusive) || 
				(offsetPage == endPage && isEndInclusive)) {
			Bitmap bmp = getCurrentBitmap(offsetPage);
			if (bmp != null) {
				// get relative pct of scroll position
				float pct = (offsetPage - startPage) / (endPage - startPage);
				
				// update canvas dimensions, if changed
				if (canvasWidth != canvasW || canvasHeight != canvasH) {
					canvasW = canvasWidth;
					canvasH = canvasHeight;
					startRect.setCanvasSize(canvasW, canvasH);
					endRect.setCanvasSize(canvasW, canvasH);

					// The animation is re-initialized with the new sizes so its size-relative
					// values follow the canvas.
					if (animation != null)
						animation.initialize(bmp.getWidth(), bmp.getHeight(), canvasW, canvasH);
				}
	
				Matrix m = startRect.getInterpolatedMatrix(endRect, pct);
				float curAlpha = interp(startAlpha, endAlpha, pct);
				
				// update matrix as needed, based on animation
				if (animating) {
					// Elapsed time since startAnimation. animating turns false once
					// getTransformation reports the end, and setAnimation must have been called
					// first.
					long time = System.currentTimeMillis() - animationStartTime;
					animating = animation.getTransformation(time, transform);
					if (animating) {
						if ((transform.getTransformationType() & Transformation.TYPE_ALPHA) > 0) {
							curAlpha *= transform.getAlpha();
						}
						if ((transform.getTransformationType() & Transformation.TYPE_MATRIX) > 0) {
							// preConcat applies the animation matrix to the bitmap before the
							// scroll placement.
							m.preConcat(transform.getMatrix());
						}
					}
				}
				
				// draw the debug rect, if in debug mode
				if (debugPaint != null)
					canvas.drawRect(startRect.getDebugRect(endRect, pct), debugPaint);
				
				// draw the actual bitmap
				if (curAlpha == 1f) {
					canvas.drawBitmap(bmp, m, null);
				}
				else if (curAlpha > 0) {
					paint.setAlpha(Math.round(255f*curAlpha));
					canvas.drawBitmap(bmp, m, paint);
				}
			}
		}
		else {
			// Leaving the range stops any running animation.
			animating = false;
		}
	}
	
	private static float interp(float start, float end, float pct) {
		// Linear blend: start 1, end 0 and pct 0.25 give 0.75.
		return (start * (1f - pct)) + (end * pct);  
	}
	
	public void setAlpha(float start, float end) {
		startAlpha = start;
		endAlpha = end;
	}
	
	public void setRect(RectF startPct, RectF endPct) {
        startRect.setPercentRect(startPct);
        endRect.setPercentRect(endPct);
	}
	
	public void setRect(RectF pctRect) {
        startRect.setPercentRect(pctRect);
        endRect.setPercentRect(pctRect);
	}

	public void setScaling(boolean allowScaling, int xAlign, int yAlign, boolean expandToFit){
		startRect.setScaling(allowScaling, xAlign, yAlign, expandToFit);
		endRect.setScaling(allowScaling, xAlign, yAlign, expandToFit);
	}

	public void setRotation(float startDegrees, float endDegrees){
		startRect.setRotation(startDegrees);
		endRect.setRotation(endDegrees);
	}

	public void setRotation(float startDegrees, float endDegrees, float pivotX, float pivotY, boolean relativeToSelf) {
		startRect.setRotation(startDegrees);
		endRect.setRotation(endDegrees);
		startRect.setRotationParams(pivotX, pivotY, relativeToSelf);
		endRect.setRotationParams(pivotX, pivotY, relativeToSelf);
	}
	
	protected Bitmap getCurrentBitmap(float offsetPage) {
		int androidId = 0;
		// Picks the last entry in insertion order whose page is at or before offsetPage. With
		// none, id 0 is requested, for which the cache returns null.
		for (ImageRef ref : images) {
			if (offsetPage >= ref.page)
				androidId = ref.bitmapId;
		}
		
		Bitmap ret = cache.getBitmap(androidId);
		if (ret != null) {
			// Both rects get the bitmap size on every lookup, since the chosen bitmap can change
			// with the page.
			startRect.setBitmapSize(ret.getWidth(), ret.getHeight());
			endRect.setBitmapSize(ret.getWidth(), ret.getHeight());
		}
		
		return ret;
	}

	public void addBitmap(int androidId, float startPg) {
		images.add(new ImageRef(androidId, startPg));
		
		if (cache != null) {
			// The added bitmap is cached over the whole transition range, not from startPg.
			cache.cacheBitmap(androidId, startPage, endPage);
		}	
	}
	
	public void setAnimation(Animation anim) {
		animation = anim;
		// drawToCanvas fills this Transformation on each animated frame.
		transform = new Transformation();
	}

	public void startAnimation() {
		animationStartTime = System.currentTimeMillis();
		animating = true;
	}

	@Override
	public boolean isAnimating() {
		return animating;
	}
	
	public void setDebugMode(int color) {
		debugPaint = new Paint();
		debugPaint.setStyle(Paint.Style.FILL);
		debugPaint.setColor(color);
	}
	
	private static class ImageRef {
		public int bitmapId;
		public float page;
		
		public ImageRef(int bitmap, float pageNum) {
			bitmapId = bitmap;
			page = pageNum;
		}
	}
}
