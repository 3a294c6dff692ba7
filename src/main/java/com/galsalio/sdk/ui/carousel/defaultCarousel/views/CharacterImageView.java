package com.galsalio.sdk.ui.carousel.defaultCarousel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.ui.BitmapCropTransparent;

public class CharacterImageView extends ExtendedImageView {

	private final static String TAG = "Galsalio." + CharacterImageView.class.getSimpleName();

	private Rect layoutRect = new Rect();
	private Rect newLayout = new Rect();

	public CharacterImageView(Context context) {
		super(context);
	}

	public CharacterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CharacterImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A null bitmap is ignored, so the previous image stays.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			super.setImageBitmap(cropToFit(bm));
		}
	}

	private Bitmap cropToFit(Bitmap bm) {
		Rect bounds = BitmapCropTransparent.getTransparentBounds(bm);

		// crop to the view's aspect ratio, skipping a tenth of the width at the top
		int vw = getWidth();
		int vh = getHeight();
		int bmpW = bounds.width();
		// Before layout the width is 0, so the opaque height is kept. For example, 200 px wide
		// bounds in a 100x150 view give relativeH 300; top moves down 20 and bottom is capped at
		// the old bottom.
		int relativeH = vw > 0 ? bmpW * vh / vw : bounds.height();
		bounds.top += bmpW / 10;
		bounds.bottom = Math.min(bounds.top + relativeH, bounds.bottom);

		return BitmapCropTransparent.crop(bm, bounds);
	}

	@Override
	protected void onLayout(boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		newLayout.set(left, top, right, bottom);

		// Only real size changes are logged. Zero-sized passes are skipped but still recorded.
		if (newLayout.width() != 0 && newLayout.height() != 0 && !newLayout.equals(layoutRect)) {
			Log.d(TAG, "onLayout - " + newLayout);
		}
		layoutRect.set(newLayout);
	}

}
