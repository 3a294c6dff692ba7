/*
 * Keeps a scrollable row of tabs, one per ViewPager page, in step with the pager. setViewPager
 * builds the tabs through populateTabStrip and registers PageListener. While the pager scrolls,
 * PageListener moves the TabStrip's indicator and the scroll position; when a page is selected, it
 * marks that tab and tells the tab listener. A tab click selects its page in the pager, which then
 * drives the same path. Layout options (custom tab view, even distribution) are read only while
 * the tabs are built.
 */
package com.galsalio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;

/**
 * Strip of tabs bound to a ViewPager: one tab view per page, a line under the selected tab that
 * follows the pager, an optional count badge per tab, and a listener told of each selected page.
 * Tabs are plain texts, or the layout given to setCustomTabView; subclasses may build their own
 * tabs in populateTabStrip.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface ISlidingTabSelectedListener {
        void onTabSelected(int position);
    }

    protected ViewPager mViewPager;
    protected final TabStrip mTabStrip;

    private ISlidingTabSelectedListener mTabListener;
    private final PageListener mPageListener = new PageListener();
    private boolean mDistributeEvenly;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    /** The badge of a tab is the view with this id inside the tab view. */
    private int mTabViewCountId = R.id.notiCount;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the scroll view's width, so weighted tabs
        // fill the whole width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTabListener(ISlidingTabSelectedListener listener) {
        mTabListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // The indicator takes its color from this array by page position, in turn.
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    public void setSelectedTabVisiblity(boolean visible) {
        mTabStrip.mIndicatorVisible = visible;
        mTabStrip.invalidate();
    }

    /** Must be called before setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /** Tabs are inflated from layoutResId; the page title goes to textViewId, badges to countViewId. */
    public void setCustomTabView(int layoutResId, int textViewId, int countViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewCountId = countViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs and the old pager's listener are removed first, so repeated calls neither add
        // duplicate tabs nor leave an old pager driving this strip.
        mTabStrip.removeAllViews();
        if (mViewPager != null)
            mViewPager.removeOnPageChangeListener(mPageListener);
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                View tab = mTabStrip.getChildAt(i);
                // Zero width with weight 1 gives each tab an equal share; this is set only here,
                // so setDistributeEvenly has effect only when called before setViewPager.
                if (mDistributeEvenly)
                    tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                tab.setSelected(i == viewPager.getCurrentItem());
            }
        }
    }

    protected void populateTabStrip() {
        // The pager must already have an adapter; one tab is built for each page it counts.
        final PagerAdapter adapter = mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                // The title view is looked up by id inside the inflated layout; when it is not
                // found, the tab simply gets no title.
                titleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                // Default tabs are centered text views with 12dp padding on every side, turned
                // into pixels for the screen density.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                titleView.setPadding(padding, padding, padding, padding);
                tabView = titleView;
            }
            if (titleView != null)
                titleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabView);
        }
    }

    /** Shows count on the badge of the tab at position; an empty count hides the badge. */
    public void setCount(int position, String count) {
        View tab = mTabStrip.getChildAt(position);
        // A position with no tab, or a tab with no view of the badge id, leaves everything
        // unchanged.
        View badge = tab == null ? null : tab.findViewById(mTabViewCountId);
        if (badge instanceof TextView) {
            ((TextView) badge).setText(count);
            // Both null and "" hide the badge; GONE also frees its space in the tab.
            badge.setVisibility(count == null || count.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null)
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
    }

    protected class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // The clicked view is matched by identity with each tab, and its index becomes the
                // pager's page.
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions past the last tab are ignored, which can happen when the adapter has more
            // pages than tabs were built.
            if (position < mTabStrip.getChildCount()) {
                mTabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++)
                mTabStrip.getChildAt(i).setSelected(i == position);
            // Moves the indicator onto the selected tab even when no scroll callbacks came before.
            mTabStrip.onPageScrolled(position, 0f);
            if (mTabListener != null)
                mTabListener.onTabSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** The row of tab views; draws the line under the selected tab. */
    protected static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mThickness;
        private int[] mColors = {0xFF33B5E5};
        private boolean mIndicatorVisible = true;
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // Without this, LinearLayout skips onDraw and the indicator is never drawn.
            setWillNotDraw(false);
            // The indicator is 3dp thick, turned into pixels.
            mThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        void onPageScrolled(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mPosition);
            if (!mIndicatorVisible || tab == null)
                return;
            int left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(mPosition + 1);
            // While the pager moves toward the next page, both edges slide toward that tab's
            // edges. With the tab at 0..100, the next at 100..250 and offset 0.4, the line covers
            // 40..160.
            if (mOffset > 0f && next != null) {
                left = (int) (left + mOffset * (next.getLeft() - left));
                right = (int) (right + mOffset * (next.getRight() - right));
            }
            // Colors repeat by position; with two colors, tab 3 uses the second.
            mPaint.setColor(mColors[mPosition % mColors.length]);
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
