/*
 * Image button that tints its drawable from the color state list in the tint attribute and
 * repaints only when the chosen color changes. A drawable-state change restarts a TimerUtil, and
 * the color is then worked out in the timer callback. Built from a context alone, it has no tint
 * and no timer.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.galsalio.sdk.core.R;
import com.galsalio.sdk.utils.TimerUtil;

public class TintableImageButton extends ImageButton
{
	private ColorStateList tintColor;
	/**
	 * The last applied color; because it starts at 0, a first resolved color of 0 leaves the
	 * filter as it is.
	 */
	private int mCurrentColor = 0;
	private static int count = 0;
	/**
	 * Each instance takes the next value of the class-wide counter.
	 */
	private int id = count++;
	private TimerUtil mTimer;
	
	public TintableImageButton (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initTint(context, attrs, defStyleAttr, 0);
	}
	
	public TintableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTint(context, attrs, 0, 0);
	}
	
	public TintableImageButton(Context context)
	{
		super(context);
	}
	
	private void initTint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) 
	{
		TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.GalsalioTint, defStyleAttr, defStyleRes);
		tintColor = style.getColorStateList(R.styleable.GalsalioTint_tint);
		style.recycle();
		
		updateTint();
		mTimer = new TimerUtil(50, 1);
	}
	
	private void updateTint()
	{
		if (tintColor != null)
		{
			int color;
			
			if (tintColor.isStateful())
				color = tintColor.getColorForState(getDrawableState(), 0);
			else
				color = tintColor.getDefaultColor();
			
			if (color != mCurrentColor)
			{
				mCurrentColor = color;
				// Color 0 clears the filter; any other color is drawn SRC_ATOP over the drawable's
				// opaque pixels.
				if (color == 0)
					setColorFilter(null);
				else
					setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				
				invalidate();
			}
		}
	}
	
	private void updateTintAfterDelay()
	{
   		mTimer.stopTimer();
   		mTimer.startTimer(new TimerUtil.TimerCallback()					
   			{
   				@Override
   				public void onTimer(int count, boolean isLastTime)
   				{
   					updateTint();
   				}
   			});
	}
	
	@Override
	protected void drawableStateChanged()
	{
	    super.drawableStateChanged();

	    // This check also keeps mTimer from being used before it exists, because mTimer is created
	    // only when the tint is read.
	    if (tintColor != null && tintColor.isStateful())
	    	updateTintAfterDelay();
	}

}
