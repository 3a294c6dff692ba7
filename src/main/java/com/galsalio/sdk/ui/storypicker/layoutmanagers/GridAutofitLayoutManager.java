package com.galsalio.sdk.ui.storypicker.layoutmanagers;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Vertical grid with as many columns as columns of the given width fit in the view (at least
 * one); the count is worked out again whenever the width changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private int mColumnWidth;
    private int mLastWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        mColumnWidth = columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        if (columnWidth > 0 && columnWidth != mColumnWidth) {
            mColumnWidth = columnWidth;
            mLastWidth = 0;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        if (mColumnWidth > 0 && width > 0 && width != mLastWidth) {
            int space = width - getPaddingRight() - getPaddingLeft();
            setSpanCount(Math.max(1, space / mColumnWidth));
            mLastWidth = width;
        }
        super.onLayoutChildren(recycler, state);
    }
}
