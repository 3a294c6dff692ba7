/*
 * Connects a BundleButton to the drag-and-sort bundle bar. A long click starts a drag only for
 * bundles without a fixed position, and tells the adapter that dragging has begun. The drag shadow
 * is the button drawn over a filled rectangle with a shadow. The public bundle field is set
 * outside this class, and onLongClick reads it, so it must be set before any long click.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.galsalio.sdk.R;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.carousel.defaultCarousel.adapters.BundleBarAdapter;

public class BundleViewHolder extends DragSortAdapter.ViewHolder implements View.OnLongClickListener {
	public CharBundle bundle;
	public StateListDrawable drawable;

	private BundleBarAdapter adapter;

	public BundleViewHolder(BundleBarAdapter adapter, BundleButton itemView) {
		super(adapter, itemView);
		this.adapter = adapter;
	}

	public BundleButton getButton() {
		return (BundleButton) itemView;
	}


	@Override
	public boolean onLongClick(@NonNull View v) {
		// Returning false for fixed bundles leaves the long click unconsumed, so no drag starts.
		if (!bundle.isFixedPosition()) {
			startDrag();
			adapter.updateIsDragging(true);
			return true;
		}
		return false;
	}

	@Override
	public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
		return new BundleButtonDragShadow(itemView, touchPoint);
	}

	private static class BundleButtonDragShadow extends View.DragShadowBuilder {

		final Point touchPoint = new Point();
		final Paint shadowPaint = new Paint();

		/**
		 * Pixel margin on every side: a 100x40 view gives a 116x56 shadow, and the touch point
		 * moves 8 in both axes so it stays over the same spot of the view.
		 */
		static final int shadowOffset = 8;

		public BundleButtonDragShadow(View view, Point touchPoint) {
			super(view);
			this.touchPoint.set(touchPoint.x, touchPoint.y);
			shadowPaint.setColor(view.getResources().getColor(R.color.neutral_light));
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setShadowLayer(10, 0, 2, Color.BLACK);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			View view = getView();
			if (view != null) {
				shadowSize.set(view.getWidth() + shadowOffset * 2, view.getHeight() + shadowOffset * 2);
				shadowTouchPoint.set(touchPoint.x + shadowOffset, touchPoint.y + shadowOffset);
			}
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			View view = getView();
			if (view != null) {
				canvas.drawRect(shadowOffset, shadowOffset, view.getWidth() + shadowOffset, view.getHeight() + shadowOffset, shadowPaint);
				// Shifting the canvas makes super draw the view inside the filled rectangle
				// instead of at the corner.
				canvas.translate(shadowOffset, shadowOffset);
			}
			super.onDrawShadow(canvas);
		}
	}
}
