/*
 * Holds one BundleButton row of a drag-sort adapter, with its bundle and drawable kept in public
 * fields. On a long click it starts a drag and tells the adapter a drag is in progress, unless the
 * bundle has a fixed position. For the drag it supplies a shadow builder that pads the view by a
 * fixed offset on every side. Behind the view that builder paints a filled rectangle with a
 * blurred dark shadow.
 */
package com.galsalio.sdk.ui.carousel.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.galsalio.sdk.R;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.ui.carousel.adapters.BundleBarAdapter;

public class BundleViewHolder extends DragSortAdapter.ViewHolder implements View.OnLongClickListener
{
    public CharBundle bundle;
    public StateListDrawable drawable;

    private BundleBarAdapter adapter;

    public BundleViewHolder(BundleBarAdapter adapter, BundleButton itemView)
    {
        super(adapter, itemView);
        this.adapter = adapter;
    }

    /**
     * The cast holds because the constructor only accepts a BundleButton as the item view.
     */
    public BundleButton getButton()
    {
        return (BundleButton) itemView;
    }

    @Override
    public boolean onLongClick(@NonNull View v)
    {
        boolean handled = false;
        // The bundle field must be set before a long click arrives. Fixed-position bundles return
        // false, so the long press is left unconsumed.
        if (!bundle.isFixedPosition())
        {
            startDrag();
            adapter.updateIsDragging(true);
            handled = true;
        }
        return handled;
    }

    @Override
    public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint)
    {
        return new BundleButtonDragShadow(itemView, touchPoint);
    }

    // draws a filled, shadowed rectangle behind the dragged view
    private static class BundleButtonDragShadow extends View.DragShadowBuilder
    {
        final Point touchPoint = new Point();
        final Paint shadowPaint = new Paint();
        /**
         * Padding in pixels added on each side of the view, both to the shadow's size and to where
         * the view is drawn.
         */
        final static int shadowOffset = 8;

        public BundleButtonDragShadow(View view, Point touchPoint)
        {
            super(view);
            this.touchPoint.set(touchPoint.x, touchPoint.y);

            shadowPaint.setColor(view.getResources().getColor(R.color.neutral_light));
            shadowPaint.setStyle(Paint.Style.FILL);
            // Blur radius 10 (offset plus 2), shifted 2 px down, opaque black.
            shadowPaint.setShadowLayer(shadowOffset + 2, 0, 2, 0xff000000);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
        {
            final View view = getView();
            if (view != null)
            {
                // A 100x60 view yields a 116x76 shadow. The touch point moves by the same 8 px, so
                // the finger stays over the same spot of the view.
                shadowSize .set(view.getWidth()  + shadowOffset * 2,
                        view.getHeight() + shadowOffset * 2);
                shadowTouchPoint.set(touchPoint.x + shadowOffset,
                        touchPoint.y + shadowOffset);
            }
        }

        @Override
        public void onDrawShadow(Canvas canvas)
        {
            final View view = getView();
            if (view != null)
            {
                // The rectangle is drawn before the super call. The view, drawn afterwards at the
                // same offset, covers it, leaving the rectangle's blurred shadow around it.
                canvas.drawRect(shadowOffset, shadowOffset,
                        view.getWidth() + shadowOffset,
                        view.getHeight() + shadowOffset,
                        shadowPaint);
                // Moves the origin so that super draws the view inside the padded area, on top of
                // the rectangle.
                canvas.translate(shadowOffset, shadowOffset);
            }
            super.onDrawShadow(canvas);
        }
    }
}
