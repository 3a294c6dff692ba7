/*
 * A view that draws a list of canvas transitions for the current pager page and scroll offset,
 * redrawing whenever update is called and again on each frame while any transition reports that it
 * is still animating.
 */
package com.galsalio.zoobecam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.galsalio.sdk.ui.pager.CanvasTransition;
import com.galsalio.sdk.ui.pager.ImageCanvasTransition;

import java.util.ArrayList;
import java.util.List;

public class IntroCanvasView extends View {
	private List<CanvasTransition> transitions = new ArrayList<CanvasTransition>();
	private int page = 0;
	private float pageOffset = 0.f;

	public IntroCanvasView(Context context) {
		super(context);
	}

	public IntroCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntroCanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void update(int page, float pageOffset) {
		this.page = page;
		this.pageOffset = pageOffset;

		invalidate();
	}

	public void add(CanvasTransition transition) {
		transitions.add(transition);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		boolean animating = false;

		// when the canvas height differs from the view height, image transitions are drawn with the view's size
		float relativeHeight = canvas.getHeight();
		float viewHeight = getHeight();

		// When the sizes differ, image transitions get the view's width and height explicitly
		// instead of sizing from the canvas; other transitions draw to the canvas directly.
		boolean viewChanged = (relativeHeight != viewHeight);

		for (CanvasTransition transition : this.transitions) {
			if(viewChanged && transition instanceof ImageCanvasTransition)
			{
				ImageCanvasTransition imageTrans = (ImageCanvasTransition)transition;
				imageTrans.drawToCanvas(canvas, this.page, this.pageOffset, getWidth(), getHeight());
			}
			else
			{
				transition.drawToCanvas(canvas, this.page, this.pageOffset);
			}
			
			// Transitions are drawn in the order they were added, so later ones paint over earlier
			// ones; one animating transition is enough to schedule another frame.
			animating |= transition.isAnimating();
		}

		if (animating) {
			postInvalidate();
		}
	}
}
