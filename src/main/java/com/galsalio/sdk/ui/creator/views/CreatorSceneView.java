/*
 * Lays out the creator scene at the configured background's aspect ratio and places the character
 * preview image inside it. onMeasure derives the height from an exact width. onLayout turns the
 * configured character rectangle, whose top and bottom are fractions of the height, into pixel
 * margins and raises a flag. onGlobalLayout, registered by every constructor through init, later
 * writes those margins into the preview image's layout params and clears the flag.
 */
package com.galsalio.sdk.ui.creator.views;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;

public class CreatorSceneView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = "Galsalio.Creator.SceneView";
	
	private int topMargin;
	private int bottomMargin;
	private boolean updateMargin;

	
	public CreatorSceneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CreatorSceneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CreatorSceneView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (changed) {
			// Fractions become pixels here: with height 1000, top 0.1 and bottom 0.85, topMargin
			// is 100 and bottomMargin is 150.
			int height = b-t;		
			RectF charPos = GalsalioContext.getInstance().getConfiguration().getCharacterPos();	
			topMargin = (int)(height*charPos.top);
			bottomMargin = (int)(height*(1.0f-charPos.bottom));
			updateMargin = true;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		int height = MeasureSpec.getSize(heightMeasureSpec);

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

		// keep the background's aspect ratio when the width is fixed
		if (modeW != MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
			int bgw = config.getBackgroundWidth();
			int bgh = config.getBackgroundHeight();

			// Example: width 1080 with a 720x1280 background gives 1080*1280/720 = 1920, and the
			// incoming height mode is reused with that new size.
			int newHeight = width*bgh/bgw;
			int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeight, modeH);
			super.onMeasure(widthMeasureSpec, newHeightSpec);
		}
	}
	
	private String modeToString(int m) {
		String mode = null;
		if ( m == MeasureSpec.AT_MOST ) {
			mode = "AT_MOST";
		}
		else if ( m == MeasureSpec.EXACTLY ) {
			mode = "EXACTLY";
		}
		else if ( m == MeasureSpec.UNSPECIFIED ) {
			mode = "UNSPECIFIED";
		}
		else {
			mode = Integer.toString(m);
		}
		return mode;

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		// The margins are written after layout rather than inside onLayout. The flag stays set
		// until the image is found, and clearing it stops the relayout from setLayoutParams from
		// repeating the update.
		if ( updateMargin ) {
			ImageView v = (ImageView)findViewById(R.id.image_preview_character);
			if ( v != null ) {
				LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
				lp.topMargin = topMargin;
				lp.bottomMargin = bottomMargin;
				v.setLayoutParams(lp);
				
				updateMargin = false;
			}
		}

	}

}
