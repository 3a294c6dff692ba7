/*
 * Image view that tints its drawable from the tint attribute's color state list. When the list is
 * stateful, it works out the color again right away on every drawable-state change.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galsalio.sdk.core.R;

public class TintableImageView extends ImageView
{
	private ColorStateList tintColor;
	
	public TintableImageView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initTint(context, attrs, defStyleAttr, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTint(context, attrs, 0, 0);
	}
	
	public TintableImageView(Context context)
	{
		super(context);
	}
	
	private void initTint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) 
	{
		TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.GalsalioTint, defStyleAttr, defStyleRes);
		tintColor = style.getColorStateList(R.styleable.GalsalioTint_tint);
		style.recycle();
		
		updateTint();
	}
	
	private void updateTint()
	{
		if (tintColor != null)
		{
			int color;
			
			// A stateful list is matched against the current drawable state, and gives 0 when no
			// state matches.
			if (tintColor.isStateful())
				color = tintColor.getColorForState(getDrawableState(), 0);
			else
				color = tintColor.getDefaultColor();
			
			// No last color is kept, so the filter is set again even when the color is unchanged;
			// 0 clears it.
			if (color == 0)
				setColorFilter(null);
			else
				setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	protected void drawableStateChanged()
	{
	    super.drawableStateChanged();

	    if (tintColor != null && tintColor.isStateful())
	    	updateTint();
	}
}
