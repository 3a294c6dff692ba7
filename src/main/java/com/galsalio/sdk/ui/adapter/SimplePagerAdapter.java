package com.galsalio.sdk.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter whose pages are plain views: subclasses make a page's view and release it, the
 * adapter adds it to and removes it from the pager.
 */
public abstract class SimplePagerAdapter extends PagerAdapter {

    /** A new view for the page at this position (not yet added to the container). */
    public abstract View instantiateView(ViewGroup container, int position);

    /** Called after the page's view was removed from the pager. */
    public abstract void destroyView(View view);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = instantiateView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        destroyView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
