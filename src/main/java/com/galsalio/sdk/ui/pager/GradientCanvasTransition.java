/*
 * Fills the whole canvas with a colour blended between two colours as the pager moves from a start
 * to an end page position. Colours given as plain RGB get full opacity; setAlpha can then replace
 * the alpha at either end. Outside the range nothing is drawn, and isAnimating always returns
 * false.
 */
package com.galsalio.sdk.ui.pager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.galsalio.sdk.utils.UIUtils;

public class GradientCanvasTransition implements CanvasTransition {

	// must provide ARGB for when using setAlpha()
	private static final int ALPHA = 0xFF000000;
	
	private float startPage;
	private float endPage;
	private int startColor;
	private int endColor;

	private Paint paint;

	public GradientCanvasTransition(int page, int startColor, int endColor) {
		this.startPage = page;
		// This constructor covers a single page step.
		this.endPage = page + 1;
		
		// color can be RGB or ARGB
		if ((startColor & ALPHA) == 0 && (endColor & ALPHA) == 0) {
			startColor = startColor | ALPHA;
			endColor = endColor | ALPHA;
		}
		
		this.startColor = startColor;
		this.endColor = endColor;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}
	
	public GradientCanvasTransition(float startPage, float endPage,
			int startColor, int endColor) {
		this.startPage = startPage;
		this.endPage = endPage;
		
		// color can be RGB or ARGB
		if ((startColor & ALPHA) == 0 && (endColor & ALPHA) == 0) {
			startColor = startColor | ALPHA;
			endColor = endColor | ALPHA;
		}
		
		this.startColor = startColor;
		this.endColor = endColor;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}
	
	public void setAlpha(float startAlpha, float endAlpha) {
		// Alpha 0 to 1 is scaled to 0 to 255; 0.5 becomes 128.
		int alpha = Math.round(startAlpha * 255f);
		startColor = Color.argb(alpha, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
		
		alpha = Math.round(endAlpha * 255f);
		endColor = Color.argb(alpha, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
	}

	public void drawToCanvas(Canvas canvas, int page, float pageOffset) {
		float pageF = page + pageOffset;
		// The range is half-open, so at exactly endPage nothing is drawn.
		if (pageF >= startPage && pageF < endPage) {
			// Start 2, end 4, page 3 with offset 0.5 gives x = 0.75.
			float x = (pageF - startPage) / (endPage - startPage);
			paint.setColor(UIUtils.interpolateColor2(startColor, endColor, x));
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		}
	}

	public boolean isAnimating() {
		return false;
	}
}
