/*
 * Fills the tab strip with one inflated icon layout per page of the pager's adapter, each at least
 * an equal share of the screen width and all sharing one click listener.
 */
package com.galsalio.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.tabnav.TabsPagerAdapter;

public class IconifiedSlidingTabLayout extends SlidingTabLayout {
    public IconifiedSlidingTabLayout(Context context) {
        super(context);
    }

    public IconifiedSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconifiedSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void populateTabStrip() {
        // The adapter must be a TabsPagerAdapter, which supplies each tab's icon; any other
        // adapter makes this cast throw.
        TabsPagerAdapter adapter = (TabsPagerAdapter) mViewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            // Get the view of the tab
            ViewGroup mTabLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_main_tab_layout, null);

            if (mTabLayout != null) {
                // Set the icon of the tab
                ImageView mTabViewIcon = (ImageView) mTabLayout.findViewById(R.id.imageView_tab_icon);

                // Screen width divided by page count, e.g. 1080 px over 4 pages gives each tab a
                // 270 px minimum.
                int widthDrawable = getResources().getDisplayMetrics().widthPixels / mViewPager.getAdapter().getCount();

                mTabLayout.setMinimumWidth(widthDrawable);
                mTabViewIcon.setImageDrawable(adapter.getDrawableId(i));

                mTabLayout.setOnClickListener(tabClickListener);
                mTabStrip.addView(mTabLayout);
            }
        }
    }

}
