package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of one icon per page; the icon of the current page is shown selected, so a state-list
 * icon tells it apart.
 */
public class ZoobePageIndicator extends LinearLayout {

    private int mIconResId;
    private int mCount;
    private int mCurrentItem;

    public ZoobePageIndicator(Context context) {
        this(context, null);
    }

    public ZoobePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setIconResId(int resId) {
        mIconResId = resId;
        rebuild();
    }

    public void setCount(int count) {
        if (count != mCount) {
            mCount = count;
            rebuild();
        }
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == mCurrentItem);
        }
    }

    private void rebuild() {
        removeAllViews();
        for (int i = 0; i < mCount; i++) {
            ImageView icon = new ImageView(getContext());
            if (mIconResId != 0) icon.setImageResource(mIconResId);
            addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        setCurrentItem(mCurrentItem);
    }
}
