/*
 * Circular progress indicator made of a filled disc, a pie wedge swept clockwise from twelve
 * o'clock by the current fraction, and a smaller disc on top that leaves only a ring visible. The
 * fraction is set directly with setPercent or tweened by ArcAnimation, whose per-frame callbacks
 * write the field and trigger a redraw.
 */
package com.galsalio.sdk.ui.creator.defaultCreator.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;

public class RecordCountdownArc extends View {
	
	private final static String TAG = DefaultLogger.makeLogTag(RecordCountdownArc.class);


	public RecordCountdownArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecordCountdownArc(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordCountdownArc(Context context) {
		super(context);
	}

	private Paint paint = new Paint();
	/**
	 * Fraction of a full turn, from 0 to 1; onDraw multiplies it by 360 degrees.
	 */
	private float percent;
	
	private RectF rect = new RectF();
	
	public void setPercent(float per) {
		
		try {
			// Stops a running tween so its next frame cannot overwrite the value set here.
			clearAnimation();
		} catch (Exception e) {
			DefaultLogger.e(TAG, e);
		}
		
		this.percent = per;
		invalidate();
	}
	
	private class ArcAnimation extends Animation
	{
		private float startPercent = 0;
		private float endPercent = 0;
		
		public ArcAnimation(float startPercent, float endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }
	
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear blend: going from 0.2 to 1.0, an interpolated time of 0.5 gives 0.6.
            float per = startPercent + (endPercent - startPercent) * interpolatedTime;
            onAnimationPercent(per);
        }
    }

	public void animatePercent(float startPer, float endPer, float duration) {
		ArcAnimation a = new ArcAnimation(startPer, endPer);
		// Duration is given in seconds, so 2.5 becomes 2500 ms.
		a.setDuration((long) (duration * 1000));
		
		// Set before starting so the first draw already shows the start value.
		this.percent = startPer;
		
		try {
			clearAnimation();
		} catch (Exception e) {
			DefaultLogger.e(TAG, e);
		}
		
		startAnimation(a);
		invalidate();
	}
	
	private void onAnimationPercent(float per) {
		this.percent = per;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		float width = canvas.getWidth();
		float height = canvas.getHeight();

		rect.set(0, 0, width, height);

		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(getResources().getColor(R.color.accent_mixed));
		canvas.drawCircle(width * 0.5f, height * 0.5f, width * 0.5f, paint);
		
		paint.setColor(getResources().getColor(R.color.accent_secondary));
		canvas.drawArc(rect, -90, 360 * percent, true, paint);
		
		paint.setColor(getResources().getColor(R.color.accent_brand));
		// All radii come from the width, so the rings are sized for a square view; the inner disc
		// at 0.375 of the width leaves a ring 0.125 of the width thick.
		canvas.drawCircle(0.5f * width, 0.5f * height, 0.375f * width, paint);

	}

}
