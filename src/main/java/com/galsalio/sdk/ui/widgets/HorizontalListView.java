/*
 * Scrolls a single horizontal LinearLayout filled with the views of a ListAdapter. populate asks
 * the adapter for each position's view, passing the current child at that index for reuse, and
 * swaps in a child only when a different view comes back. It then trims any extra children. An
 * observer reruns populate on every adapter change, and init moves that observer from the old
 * adapter to the new one.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views that scrolls sideways. The row is rebuilt whenever the adapter
 * reports a change, reusing the views it had.
 */
public class HorizontalListView extends HorizontalScrollView {

    /**
     * The scroll view's only child, so all item views live here.
     */
    private final LinearLayout mRow;
    private ListAdapter mAdapter;

    /**
     * Both change and invalidation lead to a full rebuild.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        setHorizontalScrollBarEnabled(false);
        // A WRAP_CONTENT width lets the row grow wider than the view, which is what makes it
        // scroll.
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Also the way to detach: passing null unregisters the observer and empties the row.
     */
    public void init(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    private void populate() {
        // With no adapter the count is 0, so the loop is skipped and every child is removed below.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The child at the same index is offered for reuse; beyond the current children there
            // is nothing to offer.
            View old = i < mRow.getChildCount() ? mRow.getChildAt(i) : null;
            View view = mAdapter.getView(i, old, mRow);
            // When the adapter returns the offered view, it stays in place untouched.
            if (view != old) {
                if (old != null) {
                    mRow.removeViewAt(i);
                }
                // A view that sits at another index in the row is pulled out first, since a view
                // cannot be added twice.
                if (view.getParent() == mRow) {
                    mRow.removeView(view);
                }
                // The index is capped at the child count because the removals above can leave
                // fewer than i children.
                mRow.addView(view, Math.min(i, mRow.getChildCount()));
            }
        }
        // For example, 5 children and a count of 3 remove the child at index 3 twice.
        while (mRow.getChildCount() > count) {
            mRow.removeViewAt(count);
        }
    }
}
