// Stand-in for the faizmalkani FloatingActionButton library (not served by a registry): a round
// image button, inflated from layouts and clicked like any view.
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
