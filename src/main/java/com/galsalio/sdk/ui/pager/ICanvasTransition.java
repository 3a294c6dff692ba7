package com.galsalio.sdk.ui.pager;

import android.graphics.Canvas;

/**
 * Allows drawing a Transition element or animation to a canvas. Sort of like a View, but not with all the overhead of a View.
 * Similar to BitmapDrawable, but with some added flexibility.
 */
public interface ICanvasTransition {
	
	/**
	 * Draws for page id offset by scrollX; may draw nothing.
	 */
	public void drawToCanvas(Canvas canvas,int id, float scrollX);
	
	public boolean isAnimating();
	
}
