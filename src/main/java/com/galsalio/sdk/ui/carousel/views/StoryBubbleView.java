/*
 * Shows a story's tooltip in a speech bubble. setStory hides the bubble. showBubble either sets
 * the text at once or scales the bubble in and then types the tooltip out letter by letter.
 * hideBubble cancels any animation and hides the bubble. Both show and hide do nothing when there
 * is no story or its tooltip is empty. A placeholder text view always gets the full tooltip at
 * once.
 */
package com.galsalio.sdk.ui.carousel.views;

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

public class StoryBubbleView extends RelativeLayout
{
    private CharStory story;
    /**
     * Always this view itself; every visibility change and animation targets the whole layout.
     */
    private View bubbleView = this;

    public StoryBubbleView(Context context)
    {
        super(context);
    }

    public StoryBubbleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StoryBubbleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setStory(CharStory story)
    {
        this.story = story;
        bubbleView.setVisibility(View.INVISIBLE);
    }

    public void showBubble(boolean animate)
    {
        // The text views are looked up only past this guard, so an empty tooltip never touches
        // them.
        if (story == null || TextUtils.isEmpty(story.tooltip))
            return;

        // cancel any running animation
        bubbleView.clearAnimation();
        bubbleView.setVisibility(View.VISIBLE);

        final TextView bubbleTextView = (TextView)bubbleView.findViewById(R.id.speech_bubble_text);
        final TextView placeholderTextView = (TextView)bubbleView.findViewById(R.id.speech_bubble_text_placeholder);
        final ImageView view = (ImageView)bubbleView.findViewById(R.id.speech_bubble_bg);
        placeholderTextView.setText(story.tooltip);

        if (animate)
        {
            // Scales from 0 to full size, pivoting on the view's bottom-right corner (relative
            // factor 1 on both axes).
            ScaleAnimation bubbleScaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                ScaleAnimation.RELATIVE_TO_SELF, 1,
                ScaleAnimation.RELATIVE_TO_SELF, 1);
            bubbleScaleAnimation.setDuration(400);
            bubbleScaleAnimation.setInterpolator(new OvershootInterpolator());
            // Keeps the final full scale once the animation ends instead of snapping back.
            bubbleScaleAnimation.setFillAfter(true);

            TextAnimation bubbleTextAnimation = new TextAnimation(bubbleTextView, story.tooltip);
            // Starts when the 400 ms scale ends and types for 600 ms, so the text is complete 1000
            // ms after the start.
            bubbleTextAnimation.setStartOffset(400);
            bubbleTextAnimation.setDuration(600);

            // Passing false lets each child keep its own interpolator, so the overshoot applies
            // only to the scale.
            AnimationSet bubbleAnimation = new AnimationSet(false);
            bubbleAnimation.addAnimation(bubbleScaleAnimation);
            bubbleAnimation.addAnimation(bubbleTextAnimation);

            bubbleView.startAnimation(bubbleAnimation);
        }
        else // just set everything visible, no animation
        {
            bubbleTextView.setText(story.tooltip);
        }
    }

    public void hideBubble()
    {
        if (story == null || TextUtils.isEmpty(story.tooltip))
            return;

        // Clearing first stops a running set, which could otherwise keep updating the text while
        // the bubble is hidden.
        bubbleView.clearAnimation();
        bubbleView.setVisibility(View.INVISIBLE);
    }

    /**
     * On each animation frame, shows a prefix of the text whose length grows with the interpolated
     * time.
     */
    private static class TextAnimation extends Animation
    {
        private TextView view;
        private String text;

        public TextAnimation(TextView view, String text)
        {
            this.view = view;
            this.text = text;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            final int textlen = text.length();

            // A 10-character tooltip at time 0.45 shows round(4.5) = 5 characters. The clamps keep
            // substring in range if the time falls outside 0..1.
            int numChars = Math.round(textlen * interpolatedTime);
            if (numChars < 0)
                numChars = 0;
            if (numChars >= textlen)
                numChars = textlen;
            view.setText(text.substring(0, numChars));
        }
    };
}
