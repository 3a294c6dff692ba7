package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Simple TextView that fades in, idles, then fades out.
 */
public class TooltipTextView extends GalsalioTextView
{
	/**
	 * Defaults: 200 ms fade-in, 2400 ms shown, 200 ms fade-out, 2800 ms in total.
	 */
	private long animationMillis = 200;
	private long showMillis = 2400;

	public TooltipTextView (Context context)
	{
		super(context);
		init();
	}

    public TooltipTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public TooltipTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init()
    {
    	// Starts hidden; only show() makes it visible.
    	setVisibility (View.INVISIBLE);
    }

    /**
     * Convenience method for setting animation and display times before calling show()
     * Defaults will fade in/display/fade out within 3 seconds.
     */
    public void setDuration (long animateMillis, long displayMillis)
    {
    	animationMillis = animateMillis;
    	showMillis = displayMillis;
    }
    
    /**
     * Fade in, be displayed, then fade out.
     * Uses animation endtime callback to hide the view.
     */
    public void show()
    {
    	setVisibility (View.VISIBLE);
    	// false lets each child animation keep its own timing and interpolator.
    	AnimationSet animSet = new AnimationSet(false);
   		Animation anim;
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(animationMillis); 
        animSet.addAnimation(anim);

        anim = new AlphaAnimation(1.0f, 0.0f);
        // Fade-out begins after fade-in plus display time: 200 + 2400 = 2600 ms, ending at 2800
        // ms.
        anim.setStartOffset(animationMillis + showMillis);
        anim.setDuration(animationMillis);
        anim.setAnimationListener (new Animation.AnimationListener()
        	{
                @Override
                public void onAnimationStart(Animation animation){}
                
                @Override
                public void onAnimationRepeat(Animation animation){}
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                	// The alpha animation does not change visibility, so the view is hidden
                	// explicitly once the fade-out ends.
                	setVisibility (View.INVISIBLE);
                }
        	});
        animSet.addAnimation(anim);
        // Drops any animation still running from an earlier show() so the sequence starts over.
        clearAnimation();
        startAnimation(animSet);
    }

    /**
     * Hide without waiting for animations to complete.
     */
    public void hideImmediately()
    {
        clearAnimation();
        setVisibility (View.INVISIBLE);
    }
}
