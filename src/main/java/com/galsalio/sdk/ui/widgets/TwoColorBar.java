/*
 * Horizontal bar filled in two colors, with the left part sized by the fraction set through
 * setPercent. The colors come from setColors or, in the attribute constructors, from android:color
 * for the left and android:background for the right. Until the paints exist, nothing is drawn.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TwoColorBar extends View 
{
	private float percent = 0;
	private Paint paintLeft, paintRight;
	
	public TwoColorBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		final int[] STYLE_ATTRS =
		{
	        android.R.attr.background, android.R.attr.color
		};
		
	    TypedArray ta = context.obtainStyledAttributes(attrs, STYLE_ATTRS);
	    // Indexes 0 and 1 follow the order of STYLE_ATTRS; a missing attribute gives 0.
	    int bgColor = ta.getColor(0, 0);
	    int fgColor = ta.getColor(1, 0);
	    ta.recycle();
	    
	    setColors (fgColor, bgColor);
	}
	
	public TwoColorBar(Context context, AttributeSet attrs) 
	{
	    this(context, attrs, 0);
	}

	public TwoColorBar(Context context)
	{
		// The paints stay null here, so onDraw draws nothing until setColors is called.
		super(context);
	}
	
	public void setColors (int colorLeft, int colorRight)
	{
        paintLeft = new Paint();
        paintLeft.setStyle(Paint.Style.FILL);
        paintLeft.setColor(colorLeft);

        paintRight = new Paint();
        paintRight.setStyle(Paint.Style.FILL);
        paintRight.setColor(colorRight);
        
        invalidate();
	}
	
	/**
	 * @param percent floating point fraction (0.0-1.0) of view that left color fills
	 */
	public void setPercent (float percent)
	{
		this.percent = percent;
		if (paintLeft != null)
			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (paintLeft != null)
		{
	        int w = canvas.getWidth();
	        int h = canvas.getHeight();
	
	        // On a 200 pixel canvas with percent 0.25, mid is 50: the left color covers 0–50 and
	        // the right color covers 50–200.
	        float mid = w * percent;
	        canvas.drawRect(0, 0, mid, h, paintLeft);
	        canvas.drawRect(mid, 0, w, h, paintRight);
		}
	}
}
