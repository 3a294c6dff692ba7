package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view with glow effect
 *
 */
public class GlowTextView extends GalsalioTextView {

    public GlowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlowTextView(Context context) {
        super(context);
    }

    @Override
    public void setSelected(boolean selected) {
        // Adds no behaviour of its own; selection is handled entirely by GalsalioTextView.
        super.setSelected(selected);
    }
}
