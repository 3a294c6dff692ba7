/*
 * A view that, when its width is fixed exactly, sets its height to match the aspect ratio of the
 * configured background; otherwise it measures normally.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;

public class EmptySceneView extends View {
	public EmptySceneView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EmptySceneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmptySceneView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// Only the width mode decides; when it is EXACTLY, the incoming height spec is ignored.
		if(mode != MeasureSpec.EXACTLY)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			// derive the height from the width and the background aspect ratio
			GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
			int bgw = config.getBackgroundWidth();
			int bgh = config.getBackgroundHeight();
			
			// For example, a 720 px width with a 1080 by 1920 background gives 720*1920/1080 =
			// 1280 px; the background width must be nonzero or this division throws.
			int newHeight = (w*bgh)/bgw;
			int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

			Log.d("EmptySceneView", w + "," + h + " - " + newHeight + " - " + mode);
			super.onMeasure(widthMeasureSpec, newHeightSpec);
		}
	}
}
