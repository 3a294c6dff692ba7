/*
 * Text view whose constructors all pass their context, attributes and style to a
 * TextCaseTransformation. That object reads the textCase attribute and installs itself to change
 * how the text is shown only when the value is above zero.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that applies the text case given in its attributes.
 */
public class GalsalioTextView extends TextView
{
	public GalsalioTextView (Context context)
	{
		super(context);
		new TextCaseTransformation(context, null, 0).apply(this);
	}
	
	public GalsalioTextView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		new TextCaseTransformation(context, attrs, 0).apply(this);
	}

	public GalsalioTextView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		new TextCaseTransformation(context, attrs, defStyle).apply(this);
	}
	
	public GalsalioTextView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		// Only defStyleAttr is passed on, so defStyleRes plays no part in the case lookup.
		new TextCaseTransformation(context, attrs, defStyleAttr).apply(this);
	}
}
