/*
 * Draws a circular countdown: a filled outer circle, a pie slice for the current fraction starting
 * at the top, and a smaller inner circle that covers the slice's centre so it reads as a ring.
 * percent is set directly by setPercent or stepped each frame by a private Animation that
 * interpolates between two fractions.
 */
package com.galsalio.sdk.ui.creator.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.galsalio.sdk.R;

public class RecordCountdownArc extends View {

	private float percent;
	private Paint paint = new Paint();
	private RectF rect = new RectF();

	public RecordCountdownArc(Context context) {
		super(context);
	}

	public RecordCountdownArc(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordCountdownArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPercent(float perc){
		// Any running animation is cleared first, so it can't overwrite the fixed value on its
		// next frame.
		try { this.clearAnimation();
		} catch(Exception ex){
		}
		this.percent = perc;
		invalidate();
	}

	public void animatePercent(float startPerc, float endPerc, float duration){
		Animation arcAni = new ArcAnimation(startPerc, endPerc);
		// The duration is in seconds, so 2.5 becomes 2500 ms.
		arcAni.setDuration((long)(duration * 1000));
		this.percent = startPerc;
		try { this.clearAnimation();
		} catch(Exception ex){
		}		
		this.startAnimation(arcAni);
		invalidate();
	}

	private void onAnimationPercent(float perc){
		this.percent = perc;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = canvas.getWidth();
		float h = canvas.getHeight();

		rect.set(0,0,w,h);

		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		// outer circle
		paint.setColor(getResources().getColor(R.color.accent_mixed));
		// Radii use the width only, so the circles fit a square view; the inner radius is 0.375 of
		// the width.
		canvas.drawCircle(w * .5f, h * .5f, w * .5f, paint);
		
		// progress arc
		paint.setColor(getResources().getColor(R.color.accent_secondary));
		// percent is a fraction of a full turn: 0.25 sweeps 90 degrees clockwise from 12 o'clock.
		canvas.drawArc(rect, -90, 360 * percent, true, paint);
		
		// inner circle
		paint.setColor(getResources().getColor(R.color.accent_brand));
		canvas.drawCircle(w * .5f, h * .5f, w * .375f, paint);
	}
	
	private class ArcAnimation extends Animation { 
		
		private float startPercent;
		private float endPercent;
		
		public ArcAnimation(float startPercent, float endPercent){			
			this.startPercent = startPercent;
			this.endPercent = endPercent;
		}

		@Override  
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear between the two endpoints: going from 1 to 0, an interpolated time of 0.5
			// gives 0.5.
			float currentPercent = startPercent + (endPercent - startPercent) * interpolatedTime;
			onAnimationPercent(currentPercent);		
		} 
	}
}
