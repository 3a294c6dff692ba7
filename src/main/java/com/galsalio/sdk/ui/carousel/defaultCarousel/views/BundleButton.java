/*
 * Carousel button for one bundle. After inflation it finds its toggle image, "new" flag and
 * selection indicator. setBundle sets the image and shows the flag only when the bundle's store
 * data is unseen. Selecting the button passes the state to the toggle, hides the flag and shows
 * the indicator.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.views;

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

public class BundleButton extends RelativeLayout {

	View mSelectionIndicator;
	ImageView mNewToggle;
	ImageButton mBundleToggle;

	CharBundle mBundle;

	public BundleButton(Context context) {
		this(context, null);
	}

	public BundleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BundleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children can only be found once inflation is done, so the view fields stay null until
		// then and setBundle or setSelected must not run earlier.
		init();
	}

	private void init() {
		mBundleToggle = (ImageButton) findViewById(R.id.toggle_bundle);
		mNewToggle = (ImageView) findViewById(R.id.new_flag);
		mNewToggle.setVisibility(INVISIBLE);
		mSelectionIndicator = findViewById(R.id.image_selector);
		mSelectionIndicator.setVisibility(isSelected() ? VISIBLE : INVISIBLE);
	}

	@Override
	public void setContentDescription(CharSequence contentDescription) {
		super.setContentDescription(contentDescription);
		// The toggle field is still null before inflation, so the description is forwarded only
		// once it exists.
		if (mBundleToggle != null) {
			mBundleToggle.setContentDescription(contentDescription);
		}
	}

	public void setBundle(CharBundle bundle, Drawable drawable) {
		mBundle = bundle;
		UIUtils.setVisible(mNewToggle, !bundle.getStoreData().isSeen());
		mBundleToggle.setImageDrawable(drawable);
	}

	public CharBundle getBundle() {
		return mBundle;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		mBundleToggle.setSelected(selected);
		if (selected) {
			mNewToggle.setVisibility(INVISIBLE);
		}
		mSelectionIndicator.setVisibility(selected ? VISIBLE : INVISIBLE);
	}
}
