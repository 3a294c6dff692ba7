/*
 * Contract for drawing onto a canvas at a page plus fractional scroll offset.
 */
package com.galsalio.zoobecam.intro;

import android.graphics.Canvas;

public interface CanvasTransition {

	public void drawToCanvas(Canvas canvas, int page, float offset);
	public boolean isAnimating();

}
