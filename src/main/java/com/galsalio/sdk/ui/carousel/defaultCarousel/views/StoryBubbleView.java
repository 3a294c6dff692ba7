/*
 * Speech bubble that shows a story's tooltip. setStory hides the bubble, and hideBubble hides it
 * again. showBubble either sets the text directly or scales the bubble in with an overshoot from
 * its bottom-right corner, then reveals the text character by character. Stories with no tooltip
 * are ignored by both show and hide, so the bubble keeps whatever visibility it had.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.models.CharStory;

public class StoryBubbleView extends RelativeLayout {


    private View bubbleView = this;
	private CharStory story;

	public StoryBubbleView(Context context) {
		super(context);
	}

	public StoryBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoryBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    public void setStory(CharStory story) {
    	this.story = story;
        bubbleView.setVisibility(View.INVISIBLE);
    }


    public void showBubble(boolean animated) {

        if (story == null || TextUtils.isEmpty(story.tooltip)) {
            return;
        }

        // Drops any animation still running from an earlier call so the new one starts from the
        // beginning.
        bubbleView.clearAnimation();
        bubbleView.setVisibility(View.VISIBLE);
        TextView textRight = (TextView) bubbleView.findViewById(R.id.speech_bubble_text);

        //the placeholder TextView always holds the full text, while the
        //bubble text is filled in by an Animation.
        TextView tempText = (TextView) bubbleView.findViewById(R.id.speech_bubble_text_placeholder);
        ImageView bubbleBG = (ImageView) bubbleView.findViewById(R.id.speech_bubble_bg);

        tempText.setText(story.tooltip);

        if (animated) {
            ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 1f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
            scale.setDuration(400);
            scale.setInterpolator(new OvershootInterpolator());
            scale.setFillAfter(true);

            // The text reveal waits 400 ms for the scale to finish, then runs for 600 ms. The set
            // is built with false so each animation keeps its own interpolator and the overshoot
            // applies only to the scale.
            TextAnimation t = new TextAnimation(textRight, story.tooltip);
            t.setStartOffset(400);
            t.setDuration(600);

            AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(scale);
            animSet.addAnimation(t);
            bubbleView.startAnimation(animSet);
        } else {
            textRight.setText(story.tooltip);
        }
    }


    public void hideBubble() {
    	if (story == null || TextUtils.isEmpty(story.tooltip)) {
    		return;
    	}
        bubbleView.clearAnimation();
        bubbleView.setVisibility(View.INVISIBLE);
    }

	private static class TextAnimation extends Animation {

	    private TextView view;
	    private String text;

	    public TextAnimation(TextView v, String text) {
	        super();
	        view = v;
	        this.text = text;
	    }

	    @Override
	    protected void applyTransformation(float i, Transformation t) {
	        int textlen = text.length();
	        // Maps progress to a prefix length: a 20-character text at i = 0.5 shows 10
	        // characters. The clamps keep substring in range if i falls outside 0..1.
	        int numChars = Math.round(textlen * i);

	        if (numChars < 0) {
	            numChars = 0;
	        }

	        if (numChars >= textlen) {
	            numChars = textlen;
	        }

	        view.setText(text.substring(0, numChars));
	    }
	}
}
