package com.galsalio.sdk.ui.adapter;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a SimplePagerAdapter's pages as a circle: with more than one page, a copy of the last
 * page comes before the first and a copy of the first after the last (view positions 0 and n+1),
 * so the pager can jump between the copies and the real pages.
 */
public class CircularPagerAdapterWrapper extends PagerAdapter {

    private final SimplePagerAdapter mAdapter;
    private final SparseArray<Object> mObjects = new SparseArray<Object>();

    public CircularPagerAdapterWrapper(PagerAdapter adapter) {
        mAdapter = (SimplePagerAdapter) adapter;
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public PagerAdapter getBaseAdapter() {
        return mAdapter;
    }

    /** The page object shown at this view position, or null when it isn't made. */
    public Object getObjectAtPosition(int viewPos) {
        return mObjects.get(viewPos);
    }

    /** The base adapter's position shown at a view position. */
    public int toRealPosition(int viewPos) {
        int count = mAdapter.getCount();
        if (count <= 1) return viewPos;
        return ((viewPos - 1) % count + count) % count;
    }

    @Override
    public int getCount() {
        int count = mAdapter.getCount();
        return count > 1 ? count + 2 : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mAdapter.instantiateView(container, toRealPosition(position));
        container.addView(view);
        mObjects.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        mAdapter.destroyView(view);
        if (mObjects.get(position) == object) mObjects.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
