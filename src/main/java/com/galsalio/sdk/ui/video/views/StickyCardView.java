/*
 * Shows a sticky card with a title, a subtitle, an illustration and one dismiss button, filled
 * from StickyCardData by setStickyCard. The child views are bound in onFinishInflate, so
 * setStickyCard only works on a view inflated from a layout. A click on the dismiss button posts a
 * REMOVE event with the card id on the video event bus, then has the constructor-created
 * controller record the id as dismissed and the card type as shown.
 */
package com.galsalio.sdk.ui.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.video.StickyCardData;
import com.galsalio.sdk.ui.video.controller.StickyCardController;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.utils.UIUtils;

public class StickyCardView extends FrameLayout implements View.OnClickListener {
	private TextView mDismissTextView;
	private TextView mTitleTextView, mSubtitleTextVIew;
	private ImageView mIlluImageView;
	/**
	 * Set only by setStickyCardData; dismissing does nothing while it is null.
	 */
	private StickyCardData mStickyData;
	private StickyCardController mController;
	/**
	 * Created in every constructor; this is the controller that click handling uses.
	 */
	private StickyCardController mStickyCardController;

	public StickyCardView(Context context) {
		super(context);
		mStickyCardController = new StickyCardController(context);
	}

	public StickyCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStickyCardController = new StickyCardController(context);
	}

	public StickyCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mStickyCardController = new StickyCardController(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mController = new StickyCardController(getContext());

		// The dismiss control is found as a Button and stored as a TextView, because only its
		// text, colour, clickability and listener are used.
		mDismissTextView = (Button)findViewById(R.id.sticky_public_btn_discard);
		mDismissTextView.setOnClickListener(this);
		mIlluImageView = (ImageView)findViewById(R.id.sticky_img_intro);
		mTitleTextView = (TextView)findViewById(R.id.sticky_txt_intro);
		mSubtitleTextVIew = (TextView)findViewById(R.id.sticky_sub_txt_intro);
	}

	/**
	 * A disabled button is drawn in a neutral colour and ignores clicks; an enabled one uses the
	 * secondary accent colour.
	 */
	public void disableDismissBtn(boolean disable) {
		if (disable) {
			mDismissTextView.setClickable(false);
			mDismissTextView.setTextColor(getResources().getColor(R.color.neutral_medium_dark));
		} else {
			mDismissTextView.setClickable(true);
			mDismissTextView.setTextColor(getResources().getColor(R.color.accent_secondary));
		}
	}

	public void setStickyCard(StickyCardData sticky, boolean disableDismissBtn) {
		disableDismissBtn(disableDismissBtn);

		int viewType = sticky.getNormalStickyType();
		// The switch has only a default branch, so every sticky type is shown by
		// setStickyCardData.
		switch(viewType) {
		default:
			setStickyCardData(sticky);
			break;
		} 
	}

	private void setStickyCardData(StickyCardData stickyCardData) {
		// A null card is ignored, and any previously shown data and texts are kept.
		if (stickyCardData != null) {
			mStickyData = stickyCardData;
			mTitleTextView.setText(stickyCardData.getNormalStickyTitle());
			mSubtitleTextVIew.setText(stickyCardData.getNormalStickySubTitle());
			mDismissTextView.setText(stickyCardData.getNormalStickyBtn1Text());
			try {
				mIlluImageView.setImageResource(stickyCardData.getNormalStickyIllu());
			} catch (OutOfMemoryError e) {
				GalsalioCacheManager.getInstance().getGalsalioCache().clearCache();
				DefaultLogger.e("Galsalio.StickyCardView", "Could not load sticky card!" , e);
			}
		}
	}

	private void fixIllustrationHeightifNecessary() {
		final LinearLayout stickyDesc = (LinearLayout) findViewById(R.id.sticky_description_layout);
		mStickyData.getNormalStickyType();

		// The original height is read once, so each layout pass compares against it rather than
		// against an already enlarged value.
		final int illuH = mIlluImageView.getLayoutParams().height;
		UIUtils.addOnGlobalLayoutListener(stickyDesc, new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				// When the description is taller than the illustration, the illustration grows by
				// 10%, e.g. 200 to 220 pixels, keeping its width, aligned to the top, centred, and
				// given the card's top margin.
				if(illuH < stickyDesc.getHeight()) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							mIlluImageView.getLayoutParams().width, (int) (illuH * 1.1));
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.galsalio_cardview_img_margin_top), 0, 0);
					mIlluImageView.setLayoutParams(layoutParams);		
				}
			}
		});
	}


	protected void onDismiss() {
		if (mStickyData != null) {
			VideoEventBus.get().post(new StickyCardEvent(StickyCardEvent.EventType.REMOVE, mStickyData.getNormalStickyId()));
			mStickyCardController.updateDismissedList(mStickyData.getNormalStickyId());
		}
	}

	@Override
	public void onClick(View v) {
		// The id check makes clicks from any other view that uses this listener do nothing.
		if (mStickyData != null && v.getId() == R.id.sticky_public_btn_discard) {
			onDismiss();
			mStickyCardController.setStickyShown(mStickyData.getNormalStickyType());
		}
	}
}
