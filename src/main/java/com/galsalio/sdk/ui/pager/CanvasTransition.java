/*
 * Contract for things drawn onto the pager canvas at a page position.
 */
package com.galsalio.sdk.ui.pager;

import android.graphics.Canvas;

public interface CanvasTransition {
	public void drawToCanvas(Canvas canvas, int page, float pageOffset);
 	public boolean isAnimating();
}
