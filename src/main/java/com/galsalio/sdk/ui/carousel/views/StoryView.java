/*
 * Shows one CharStory either as an animated sprite or as a still image, with an optional
 * speech-bubble tooltip. setStory must run once the child views with the expected ids exist,
 * because it looks them up there; it chooses animation only when the story has one and the screen
 * is not 10 inches. setFocus and removeFocus then turn sprite animation on or off and show or hide
 * the bubble, and destroy releases the sprites. showBubble scales the bubble in and then types its
 * text with TextAnimation.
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
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.ui.widgets.StorySpriteView;

public class StoryView extends RelativeLayout
{

    private static final String TAG = "Galsalio.StoryView";

    private CharStory story;
    private boolean useAnimation;

    /**
     * True when the screenInches integer resource equals 10; on such screens animated stories fall
     * back to the still image.
     */
    private boolean is10Inch = false;

    /**
     * These child views stay null until setStory looks them up, so the methods that touch them
     * need setStory to have run first.
     */
    private LoadingImageView  imageView;
    private StorySpriteView spriteView;
    private View bubbleView;


    public StoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public StoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StoryView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Every constructor runs this, so is10Inch is fixed before any story is set.
        is10Inch = (context.getResources().getInteger(R.integer.screenInches)==10 );
    }

    /**
     * The children are looked up again on every call; a null story clears the field but leaves
     * visibility and useAnimation from the previous story unchanged.
     */
    public void setStory(CharStory story) {

        this.story = story;

        this.spriteView = (StorySpriteView) findViewById(R.id.story_image_animated);
        this.imageView = (LoadingImageView) findViewById(R.id.story_image_still);
        this.bubbleView = findViewById(R.id.speech_bubble);


        if( null!=this.story ) {
            useAnimation = story.hasAnimation() && !is10Inch;
            if( useAnimation ) {
                spriteView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                spriteView.setAnimationData(story.getAnimation());
            } else {
                spriteView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageUri(story.storyImage);
            }
            // The bubble is GONE when there is no tooltip, and INVISIBLE otherwise so it keeps its
            // layout space until showBubble makes it visible; an empty tooltip is still INVISIBLE
            // but is never shown.
            bubbleView.setVisibility( (null==story.tooltip ? View.GONE : View.INVISIBLE) );
        }
    }

    public CharStory getStory() {
        return story;
    }

    public boolean isAnimated() {
        return useAnimation;
    }

    /**
     * Sprites are removed only when the story was animated; afterwards story is null, so the
     * focus, load and destroy methods do nothing more.
     */
    public void destroy() {
        if( null!=story ) {

            if( useAnimation ) {
                spriteView.removeSprites();
            }
            story = null;
        }
    }

    public StorySpriteView getSpriteView() {
        return spriteView;
    }


    public void setFocus(boolean showToolTip) {
        if( null!=story ) {
            Log.d(TAG, "setFocus - " + story.storyId + "  tooltip=" + story.tooltip);

            if (useAnimation) {
                spriteView.allowSpriteAnimation(true);
            }
            // The bubble appears only when the tooltip is non-empty and the caller asks for it.
            if (!TextUtils.isEmpty(story.tooltip) && showToolTip) {
                showBubble(true);
            }
        }
    }

    public void removeFocus() {
        if( null!=story ) {
            Log.d(TAG, "removeFocus - " + story.storyId);

            if (useAnimation) {
                spriteView.allowSpriteAnimation(false);
            }
            // The bubble is hidden whenever a tooltip exists, whether or not setFocus showed it.
            if (!TextUtils.isEmpty(story.tooltip)) {
                hideBubble();
            }
        }
    }



    public boolean isLoaded() {
        // Without a story this is false; otherwise it asks whichever child view setStory made
        // visible.
        return null==story ? false : (useAnimation ? spriteView.isLoaded() : imageView.isLoaded());
    }

    /**
     * Needs a non-null story, since story.tooltip is read directly.
     */
    protected void showBubble(boolean animation)
    {
        // Clearing first stops any running bubble animation before a new one starts.
        bubbleView.clearAnimation();
        bubbleView.setVisibility(View.VISIBLE);

        TextView text = (TextView) bubbleView.findViewById(R.id.speech_bubble_text);
        TextView textPlaceholder = (TextView) bubbleView.findViewById(R.id.speech_bubble_text_placeholder);
        ImageView bg = (ImageView) bubbleView.findViewById(R.id.speech_bubble_bg);

        // The placeholder receives the full tooltip at once, while the visible text view is filled
        // either in steps or all at once.
        textPlaceholder.setText(story.tooltip);

        if(animation) {

            // Grows from zero to full size around the bubble's bottom-right corner, with an
            // overshoot; fillAfter keeps the final full scale.
            ScaleAnimation scaleAnim = new ScaleAnimation(0.f, 1f, 0.f, 1f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            scaleAnim.setDuration(400);
            scaleAnim.setInterpolator(new OvershootInterpolator());
            scaleAnim.setFillAfter(true);

            TextAnimation textAnim = new TextAnimation(text, story.tooltip);
            // Typing begins at 400 ms, as the scale finishes, and lasts 600 ms, so the whole
            // effect takes 1000 ms.
            textAnim.setStartOffset(400);
            textAnim.setDuration(600);

            // The set is built with false, so each child animation keeps its own interpolator and
            // the overshoot applies only to the scale.
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(scaleAnim);
            set.addAnimation(textAnim);

            bubbleView.startAnimation(set);

        } else {
            text.setText(story.tooltip);
        }
    }

    protected void hideBubble() {
        bubbleView.clearAnimation();
        // INVISIBLE rather than GONE keeps the bubble's layout space, matching the state setStory
        // leaves it in.
        bubbleView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reveals a growing prefix of the text as the animation runs, giving a typing effect.
     */
    private static class TextAnimation extends Animation{

        private TextView view;
        private String text;

        public TextAnimation(TextView view, String text){
            this.view = view;
            this.text = text;
        }

        @Override
        protected void applyTransformation (float interpolatedTime, Transformation t){
            int textlen = text.length();
            // For example, with a 10-character tooltip and an interpolatedTime of 0.25,
            // Math.round(2.5) gives 3 characters. The clamps below keep substring in range if the
            // time falls outside 0 to 1.
            int numChars = Math.round(textlen * interpolatedTime);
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
