/*
 * Draws one poll candidate as a cell of VotingTableLayout and shows its selection state. The table
 * calls select, setNoneSelected or setOtherSelected. The other-selected state dims the view and
 * blurs its image, and the other two restore full opacity and remove the effect. setItem loads the
 * image and title into child views found by id, and setGridFlag decides whether onMeasure makes
 * the cell as tall as it is wide.
 */
package com.galsalio.sdk.ui.shop.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.effects.BlurEffect;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.models.VotingImages;

public class VotingGridItemView extends RelativeLayout implements VotingTableLayout.VotingTableItemView {

	public VotingGridItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VotingGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VotingGridItemView(Context context) {
		super(context);
	}

	@Override
	public void setOtherSelected() {
		setSelected(false);
		blurItem(true);
	}

	@Override
	public void setNoneSelected() {
		setSelected(false);
		blurItem(false);
	}

	@Override
	public void select() {
		setSelected(true);
		blurItem(false);
	}

	private void blurItem(boolean doBlur)
	{
		// Does nothing when the state is unchanged, so repeated calls neither stack blur effects
		// nor remove one twice.
		if (doBlur != isBlurred)
		{
			isBlurred = doBlur;
			setAlpha(doBlur ? ALPHA_DISABLED : ALPHA_ENABLED);

			// imageView is looked up in setItem, so before that only the alpha changes.
			if (imageView != null)
			{
				if (doBlur) {
					imageView.setEffect(new BlurEffect(getContext(), 5.0f));
				} else {
					imageView.removeEffect();
				}
			}
		}
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
	}

	/** Takes a VotingImages object and sets image and text to the image_view and bundle_title subviews, when present */
	@Override
	public void setItem(final VotingImages data) {
		imageView = (LoadingImageView) findViewById(R.id.image_view);
		if (imageView != null){
			imageView.setImageUri(data.image);
		}

		final TextView titleView = (TextView)findViewById(R.id.bundle_title);
		if (titleView != null) {
			titleView.setText(data.title);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// In grid mode the width spec is passed as the height spec too, giving a square cell; e.g.
		// a 300px wide column yields a 300px high item.
		if (!isGrid)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			if (widthMode != MeasureSpec.EXACTLY)
				super.onMeasure(widthMeasureSpec, widthMeasureSpec);
			else
				super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}

	public void setGridFlag(boolean isGrid) { this.isGrid = isGrid; }

	private final float ALPHA_ENABLED = 1.0f;
	private final float ALPHA_DISABLED = 0.4f;
	private boolean isGrid;
	private LoadingImageView imageView;
	private boolean isBlurred;
}
