/*
 * Presents a real ViewPager as a circular list: current-item and adapter calls are forwarded to
 * the wrapped pager, with item indices shifted past one extra page at each end whenever there is
 * more than one item. setAdapter must receive a SimplePagerAdapter, which is wrapped in a
 * CircularPagerAdapterWrapper before being handed to the real pager. A PageListener on the real
 * pager jumps from an end page to its matching inner page once scrolling goes idle. It then relays
 * scroll and selection events, translated back to item indices, to a single client listener.
 */
package com.galsalio.sdk.ui.widgets;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.galsalio.sdk.ui.adapter.CircularPagerAdapterWrapper;
import com.galsalio.sdk.ui.adapter.SimplePagerAdapter;

/**
 * Wraps a SimplePagerAdapter so that is can be viewed as a circular list.
 *
 */
public class CircularViewPagerWrapper extends ViewPager {

    private ViewPager pager;
    /**
     * Only one client listener is kept, and both setOnPageChangeListener and
     * addOnPageChangeListener replace it.
     */
    private ViewPager.OnPageChangeListener listener;
    private CircularPagerAdapterWrapper adapterWrapper;
    private PageListener pageListener = new PageListener();

    public CircularViewPagerWrapper(ViewPager pager) {
        super(pager.getContext());
        this.pager = pager;
        // Page events come from the real pager, so the translating listener is attached there
        // rather than to this view.
        pager.addOnPageChangeListener(pageListener);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {

    }

    public ViewPager getRealPager() {
        return pager;
    }

    @Override
    public PagerAdapter getAdapter() {

        return adapterWrapper != null ? adapterWrapper.getBaseAdapter() : null;
    }

    @Override
    public int getCurrentItem() {
        return viewToItemPos(pager.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        pager.setCurrentItem(itemToViewPos(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        pager.setCurrentItem(itemToViewPos(item));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // A null adapter is ignored, leaving any earlier adapter on the real pager.
        if (adapter != null) {

            if (!(adapter instanceof SimplePagerAdapter))
                throw new IllegalArgumentException("Must use SimplePagerAdpater");

            this.adapterWrapper = new CircularPagerAdapterWrapper(adapter);
            pager.setAdapter(this.adapterWrapper);

            // We need to make sure to load view for every position, otherwise the adapter will not look right
            // during frame transitions after scrolling.
            pager.setOffscreenPageLimit(adapter.getCount());
        }
    }

    public int getItemCount() {
        // With one or zero pages no extra end pages are assumed and the count is returned as is.
        // For example, 5 real pages give 3 items.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        // Subtract 2 for fake pages on each end.
        if (count > 1) count = count - 2;

        return count;
    }

    private int itemToViewPos(int itemPos) {
        // Steps past the leading extra page, so with 3 items, item 0 lands on view position 1.
        return getItemCount() > 1 ? itemPos + 1 : itemPos;
    }

    private int viewToItemPos(int viewPos) {
        int pos = viewPos;
        int count = getItemCount();

        // With 3 items (5 real pages), view 0 gives -1 and wraps to item 2, view 4 gives 3 and
        // wraps to item 0, and view 2 gives item 1. The end pages therefore report the same item
        // as the page the idle jump lands on.
        if (count > 1) {
            pos = pos - 1;
            if (pos < 0) {
                pos = count + pos;
            }
            if (pos >= count) {
                pos = pos - count;
            }
        }

        return pos;
    }

    /**
     * Get the view at a particular item position
     */
    protected View getViewAtPosition(int itemIndex) {
        // A View object is returned directly. Otherwise the real pager's children are scanned, so
        // only pages currently attached can be found, and null is returned if none matches.
        Object obj = adapterWrapper.getObjectAtPosition(itemIndex);
        View view = null;

        if(obj instanceof View) {
            view = (View) obj;
        } else { // List the child views of the pager until it matches the object at the requested position
            for (int k = 0; k < getRealPager().getChildCount(); k++) {
                View child = getRealPager().getChildAt(k);
                if (adapterWrapper.isViewFromObject(child, obj)) {
                    view = child;
                    break;
                }
            }
        }

        return view;
    }

    /**
     * Convenience method to access the current view being displayed.
     */
    public View getCurrentView() {
        // The real pager's view position is passed as is, not converted to an item index.
        int viewPos = getRealPager().getCurrentItem();
        return getViewAtPosition(viewPos);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            int count = getItemCount();

            Log.i("CircularViewPager", "onPageScrollStateChanged state=" + state + " count=" + count + " item=" + pager.getCurrentItem());

            // The jump waits for idle so the swipe animation finishes first. With 3 items, resting
            // on view 0 jumps without animation to view 3, and resting on view 4 jumps to view 1,
            // so swiping can continue in either direction.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (count > 1) {
                    if (pager.getCurrentItem() == 0) {
                        pager.setCurrentItem(count, false);
                    } else if (pager.getCurrentItem() == count + 1) {
                        pager.setCurrentItem(1, false);
                    }
                }
            }

            // The client listener is told of the state change after any jump has been made.
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            if (listener != null) {
                // Only the position is converted to an item index; offsets pass through unchanged.
                listener.onPageScrolled(viewToItemPos(position), offset, offsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (listener != null) {
                listener.onPageSelected(viewToItemPos(position));
            }
        }
    }
}
