/*
 * The overlay contract used by CropImageView: it is sized by updateLayout, painted by draw, and
 * reports its frame rectangle.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.views;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface CropSceneDrawer {
	
	public void updateLayout(int width, int height);
	
	public void draw(Canvas canvas);
	
	public RectF getFrameOverlayRect();
}
