/*
 * Draws a pager of story images, moving each between left, centre and right slots as the pager
 * position and offset change. setStories builds one set of transitions per page. When there is
 * more than one story it also adds wrap-around copies of the first and last stories past either
 * end. A timer steps through sprite frames while animating. In onDraw, the story whose animation
 * data matches the current animation gets the current sprite, and other animated stories get their
 * first frame. Sprites and the start call may come in either order; whichever comes second starts
 * the timer.
 */
package com.galsalio.sdk.ui.carousel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.ui.pager.ImageCanvasTransition;
import com.galsalio.sdk.ui.pager.ImageRect;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.utils.TimerUtil;

import java.util.ArrayList;
import java.util.List;

public class StoryCarouselView extends View implements TimerUtil.TimerCallback
{
    private static final String TAG = "Galsalio.StoryCarousel";
    /**
     * Read only when setStories builds transitions, so changing it affects only later setStories
     * calls.
     */
    private boolean animationEnabled = true;

    private TimerUtil timer;
    private boolean isAnimating = false;
    private StoryCharAnimation currentAnimation;
    private List<Bitmap> sprites;

    private List<StoryTransitions> transitions = new ArrayList<StoryTransitions>();
    /**
     * Frame 0 is a blank delay frame; frames 1 to size show sprites[frameId - 1].
     */
    private int frameId;
    private int pos;
    private float offset;
    private ImageRect animationRect;

    /**
     * The side slots reach past 0 and 1 horizontally and start halfway down, while the centre slot
     * spans the full height.
     */
    private static final RectF leftPos = new RectF(-0.35f, 0.5f, 0.0f, 1.0f);
    private static final RectF centrePos = new RectF(0.15f, 0.0f, 0.85f, 1.0f);
    private static final RectF rightPos = new RectF(1.0f, 0.5f, 1.35f, 1.0f);

    public StoryCarouselView(Context context)
    {
        super(context);
    }

    public StoryCarouselView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StoryCarouselView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setStories(BitmapPagerCache cache, List<CharStory> stories)
    {
        transitions.clear();

        // With n = 3 the pages are 0, 1 and 2, plus page 3 (a copy of story 0) and page -1 (a copy
        // of story 2), five entries in all. A single story gets no copies.
        int n = stories.size();
        for (int page = 0; page < n; page++)
        {
            CharStory story = stories.get(page);
            transitions.add(new StoryTransitions(cache, story, page));

            if (n > 1)
            {
                if (page == 0)
                    transitions.add(new StoryTransitions(cache, story, page+n));
                if (page == n-1)
                    transitions.add(new StoryTransitions(cache, story, page-n));
            }
        }

        // Transitions is empty until this point, so onDraw never reaches animationRect before it
        // exists.
        animationRect = new ImageRect(centrePos);
    }

    public void setPosition(int position, float positionOffset)
    {
        this.pos = position;
        this.offset = positionOffset;
        invalidate();
    }

    public void setAnimationEnabled(boolean enabled)
    {
        this.animationEnabled = enabled;
    }

    public void startStoryAnimation()
    {
        Log.d(TAG, "startAnimation - " + isAnimating);
        // With animation enabled this branch always runs and restarts at frame 0 even while
        // already animating. With it disabled, the branch runs only when not animating.
        if (!isAnimating || animationEnabled == true)
        {
            isAnimating = true;
            frameId = 0;
            // Without sprites the timer waits; setAnimationSprites starts it once they arrive.
            if (sprites != null)
                startTimer();

            invalidate();
        }
    }

    public void stopStoryAnimation()
    {
        Log.d(TAG, "startAnimation - " + isAnimating);
        if (isAnimating)
        {
            isAnimating = false;
            stopTimer();
            invalidate();
        }
    }

    private void startTimer()
    {
        Log.i(TAG, "startTimer");
        // The timer is created once and reused for later starts.
        if (timer == null)
            timer = new TimerUtil(180, 0);
        timer.startTimer(this);
    }

    private void stopTimer()
    {
        if (timer != null)
            timer.stopTimer();
    }

    public void setAnimationSprites(StoryCharAnimation animation, List<Bitmap> sprites)
    {
        this.sprites = sprites;
        this.currentAnimation = animation;
        frameId = 0;
        // Covers sprites arriving after the animation has already started.
        if (isAnimating)
            startTimer();
    }

    public void clearAnimationSprites()
    {
        // This also clears isAnimating, so sprites set later will not start the timer until
        // startStoryAnimation is called again.
        stopStoryAnimation(); // stop timer
        this.sprites = null;
        this.currentAnimation = null;
    }

    @Override
    public void onTimer(int count, boolean isLastTime)
    {
        if (sprites != null)
        {
            frameId++;
            // With 4 sprites, frameId cycles 0, 1, 2, 3, 4, 0 and so on, frame 0 drawing nothing.
            frameId %= sprites.size() + 1; // add 1 for "delay" frame
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        for (StoryTransitions storyTrans : transitions)
        {
            storyTrans.leftTransition.drawToCanvas(canvas, pos, offset);
            storyTrans.rightTransition.drawToCanvas(canvas, pos, offset);

            // True only for stories built with animation enabled, since only those get first-frame
            // transitions.
            if (storyTrans.hasAnimation())
            {
                // match to current animation data
                if (isAnimating && storyTrans.matches(currentAnimation) &&
                    frameId > 0 && sprites != null)
                {
                    Bitmap bitmap = sprites.get(frameId-1); // frameId 0 is blank frame
                    // Updated on every draw, so the sprite placement follows the current canvas
                    // size.
                    animationRect.setCanvasSize(canvas.getWidth(), canvas.getHeight());
                    animationRect.setBitmapSize(bitmap);
                    canvas.drawBitmap(bitmap, animationRect.getMatrix(), null);
                }
                else // not animating, or animating another story: draw the first frame
                {
                    storyTrans.firstFrameLeft.drawToCanvas(canvas, pos, offset);
                    storyTrans.firstFrameRight.drawToCanvas(canvas, pos, offset);
                }
            }
        }
    }

    /**
     * A non-static inner class, because its constructor reads the view's animationEnabled flag.
     */
    private class StoryTransitions
    {
        public ImageCanvasTransition leftTransition;
        public ImageCanvasTransition rightTransition;

        // transitions for when playing animation
        public ImageCanvasTransition firstFrameLeft;
        public ImageCanvasTransition firstFrameRight;

        private int storyId;
        private StoryCharAnimation animationData;

        public StoryTransitions(BitmapPagerCache cache, CharStory story, int page)
        {
            storyId = story.getId();

            // only use animation if animation is enabled and story uses it
            animationData = story.getAnimation();
            // The animation data is stored even when it goes unused. An animated story built while
            // animation is disabled has no first frame, so its sprites are never drawn.
            if (story.hasAnimation() && animationEnabled)
            {
                leftTransition = makeLeft(cache, animationData.getBackgroundUrl(), page);
                rightTransition = makeRight(cache, animationData.getBackgroundUrl(), page);

                firstFrameLeft = makeLeft(cache, animationData.getFirstFrameUrl(), page);
                firstFrameRight = makeRight(cache, animationData.getFirstFrameUrl(), page);
            }
            else // not animating, no first frame
            {
                leftTransition = makeLeft(cache, story.storyImage, page);
                rightTransition = makeRight(cache, story.storyImage, page);
            }
        }

        private ImageCanvasTransition makeLeft(BitmapPagerCache cache, String url, int page)
        {
            // Active from the story's page up to 1.3 pages later, moving from the centre slot to
            // the left slot while fading from 1.0 to 0.2 alpha.
            ImageCanvasTransition transition = new ImageCanvasTransition(cache,
                url,
                page,
                page + 1.3f);
            transition.setRect(centrePos, leftPos);
            transition.setAlpha(1.0f, 0.2f);
            return transition;
        }

        private ImageCanvasTransition makeRight(BitmapPagerCache cache, String url, int page)
        {
            // The mirror of makeLeft: active from 1.3 pages before the story's page up to it,
            // moving from the right slot into the centre while alpha rises from 0.2 to 1.0.
            ImageCanvasTransition transition = new ImageCanvasTransition(cache,
                url,
                page-1.3f,
                page);
            transition.setRect(rightPos, centrePos);
            transition.setAlpha(0.2f, 1.0f);
            transition.setRangeInclusive(false, false);
            return transition;
        }

        public boolean matches(StoryCharAnimation anim)
        {
            // Compared by identity, so a match needs the same object passed to setAnimationSprites
            // that story.getAnimation() returned; null never matches.
            return anim != null && anim == animationData;
        }

        public boolean hasAnimation()
        {
            return firstFrameLeft != null;
        }
    }
}
