/*
 * Builds a composite bundle button out of an inflated layout. After inflation it looks up three
 * children by id: a toggle image button, a "new" flag image and a selection indicator. setBundle
 * stores the bundle, sets the toggle's image and shows the flag while the bundle's store data is
 * unseen. setSelected passes the selection on to the toggle and the indicator.
 */
package com.galsalio.sdk.ui.carousel.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.utils.UIUtils;

public class BundleButton extends RelativeLayout
{
    ImageButton mBundleToggle;
    ImageView mNewToggle;
    CharBundle mBundle;
    View mSelectionIndicator;

    public BundleButton(Context context)
    {
        this(context, null);
    }

    public BundleButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BundleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The children can only be found once inflation has finished, so the fields stay null
        // until here and setBundle or setSelected called earlier would throw.
        init();
    }

    private void init()
    {
        mBundleToggle = (ImageButton) findViewById(R.id.toggle_bundle);
        mNewToggle = (ImageView) findViewById(R.id.new_flag);
        mNewToggle.setVisibility(View.INVISIBLE);
        mSelectionIndicator = findViewById(R.id.image_selector);
        mSelectionIndicator.setVisibility(isSelected() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription)
    {
        super.setContentDescription(contentDescription);
        // This can run before init has found the toggle, hence the null check.
        if (mBundleToggle != null)
            mBundleToggle.setContentDescription(contentDescription);
    }

    public void setBundle(CharBundle bundle, Drawable drawable)
    {
        mBundle = bundle;
        // Both the bundle and its store data must be non-null.
        UIUtils.setVisible(mNewToggle, !bundle.getStoreData().isSeen());
        mBundleToggle.setImageDrawable(drawable);
    }

    public CharBundle getBundle()
    {
        return mBundle;
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        mBundleToggle.setSelected(selected);

        // Selecting hides the new flag, but deselecting never shows it again.
        if (selected)
            mNewToggle.setVisibility(View.INVISIBLE);
        mSelectionIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
