/*
 * Fills the whole canvas with a color blended between two colors by scroll position within a page
 * range. Nothing is drawn outside that range.
 */
package com.galsalio.zoobecam.intro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.galsalio.sdk.utils.UIUtils;

public class GradientCanvasTransition implements CanvasTransition {

	private static final int ALPHA = 0xFF000000;

	private int startColor;
	private int endColor;
	
	private Paint paint;
	private float startPage;
	private float endPage;
	
	/**
	 * Covers exactly one page starting at startPg.
	 */
	public GradientCanvasTransition(int startPg, int startClr, int endClr) {
		startPage = startPg;
		endPage = startPg + 1f;
		
		// if colors don't have alpha, set to opaque
		if ((startClr & 0xFF000000) == 0 && (endClr & 0xFF000000) == 0) {
			startClr |= ALPHA;
			endClr |= ALPHA;
		}
		
		startColor = startClr;
		endColor = endClr;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}
	
	public GradientCanvasTransition(float startPg, float endPg, int startClr, int endClr) {
		startPage = startPg;
		endPage = endPg;

		// Both colors are made opaque only when neither has alpha bits; if either has any, both
		// are kept as given.
		if ((startClr & 0xFF000000) == 0 && (endClr & 0xFF000000) == 0) {
			startClr |= ALPHA;
			endClr |= ALPHA;
		}
		
		startColor = startClr;
		endColor = endClr;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}
	
	public void setAlpha(float start, float end) {
		// Takes fractions from 0 to 1 and replaces only the alpha byte: 0.5 becomes round(127.5) =
		// 128.
		int alpha = Math.round(start * 255f);
		startColor = Color.argb(alpha, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
		alpha = Math.round(end * 255f);
		endColor = Color.argb(alpha, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
	}

	public void drawToCanvas(Canvas canvas, int page, float offsetPct) {
		float offsetPage = (float)page + offsetPct;
		// Range is half-open, with start included and end excluded. Example: startPage 2, endPage
		// 3, page 2 and offset 0.25 give pct 0.25.
		if (offsetPage >= startPage && offsetPage < endPage) {
			// get relative pct of scroll position
			float pct = (offsetPage - startPage) / (endPage - startPage);

			// get new interpolated color
			paint.setColor(UIUtils.interpolateColor2(startColor, endColor, pct));
			
			// draw background color of canvas
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		}
	}

	@Override
	public boolean isAnimating() {
		// Drawing depends only on scroll position, so it never reports animation.
		return false;
	}
}
