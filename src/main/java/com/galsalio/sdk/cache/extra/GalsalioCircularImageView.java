/*
 * Adds no behaviour to CircleImageView: each constructor passes its arguments to the parent, and
 * the two-argument form goes through the three-argument one with style 0.
 */
package com.galsalio.sdk.cache.extra;

import android.content.Context;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Convenience Image View class
 */
public class GalsalioCircularImageView extends CircleImageView {

	public GalsalioCircularImageView(Context context) {
		super(context);
	}

	public GalsalioCircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public GalsalioCircularImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

}
