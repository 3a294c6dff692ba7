/*
 * Draws a paged carousel of story images onto a canvas, following an external pager's position and
 * offset, and plays a sprite animation over the centred story. setStories builds one
 * StoryTransitions per story plus wrap-around clones, and setPosition stores the pager state and
 * redraws. setAnimationSprites supplies frames that a timer steps through. onDraw paints each
 * story's left and right transitions, and for animated stories it paints either the current sprite
 * frame or the static first frame.
 */
package com.galsalio.sdk.ui.storypicker.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.ui.pager.ImageRect;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.utils.TimerUtil;

import java.util.ArrayList;
import java.util.List;

public class StoryCarouselView extends View implements TimerUtil.TimerCallback {
	public static final String TAG = DefaultLogger.makeLogTag(StoryCarouselView.class);
	
	private boolean animationEnabled = true;
	private boolean isAnimating = false;

	private int pos;
	private float offset;
	private TimerUtil timer;
	/**
	 * A value of 0 shows the first-frame image; values 1 to sprites.size() select sprites[frameId
	 * - 1].
	 */
	private int frameId;
	private List<Bitmap> sprites;

	private StoryCharAnimation currentAnimation;
	private ImageRect animationRect;
	
	private List<StoryTransitions> transitions = new ArrayList<StoryTransitions>();
	
	public StoryCarouselView(Context context) {
		super(context);
	}

	public StoryCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoryCarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setStories(BitmapPagerCache cache, List<CharStory> stories, boolean enableScaling) {
		DefaultLogger.d(TAG, "setStories");
		transitions.clear();
		AnimationPositions p = new AnimationPositions(getResources());
		
		int size = stories.size();
		
		for (int i = 0; i < size; ++i) {
			CharStory story = stories.get(i);
			transitions.add(new StoryTransitions(cache, story, i, animationEnabled, p, enableScaling));
			// add two clones to help in circular scroll
			if (size>1) {
				// With 3 stories the pages built are 0, 3 (clone of the first), 1, 2 and -1 (clone
				// of the last), so a neighbour exists on both sides when the pager wraps.
				if (i == 0) {
					transitions.add(new StoryTransitions(cache, story, i + size, animationEnabled, p, enableScaling));
				}
				if (i == size - 1) {
					transitions.add(new StoryTransitions(cache, story, i - size, animationEnabled, p, enableScaling));
				}
			}
		}
		
		// The sprite animation is always drawn in the centre rectangle of the page.
		animationRect = new ImageRect(p.centrePos);
		if (enableScaling){
			animationRect.setScaling(true, 0, 0, true);
		}
	}
	
	/** 
	 * Updates the current page position and offset and redraws the view.
	 */
	public void setPosition(int pagerPosition, float pagerOffset) {
		pos = pagerPosition;
		offset = pagerOffset;
		invalidate();
	}
	
	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}

	public void startStoryAnimation() {
		DefaultLogger.d(TAG, "startStoryAnimation - animating="+isAnimating+" enabled="+animationEnabled+" sprites="+(sprites!=null));
		// Without sprites this only resets to frame 0 and redraws, so the static first frame
		// shows; the timer starts only once sprites exist.
		if (!isAnimating && animationEnabled) {
			frameId = 0;
			if (sprites != null) {
				startTimer();
			}
			invalidate();
		}
	}
	
	public void stopStoryAnimation() {
		DefaultLogger.d(TAG, "startAnimation - "+isAnimating);
		if (isAnimating) {
			stopTimer();
			invalidate();
		}
	}
	
	private void startTimer() {
		DefaultLogger.i(TAG, "startTimer - "+(timer!=null));
		if(timer == null){
			timer = new TimerUtil(180, 0);
		}
		timer.startTimer(this);
		isAnimating = true;
	}
	
	private void stopTimer() {
		DefaultLogger.i(TAG, "stopTimer - "+(timer!=null));
		if (timer!=null){
			timer.stopTimer();
		}
		isAnimating = false;
	}

	public void setAnimationSprites(StoryCharAnimation animationData, List<Bitmap> sprites) {
		DefaultLogger.d(TAG, "setAnimationSprites - "+animationData.getSpriteUrl());
		this.sprites = sprites;
		this.currentAnimation = animationData;
		
		frameId = 0;
		// If the timer is already running, this call does nothing, so new sprites keep the running
		// timer but restart from frame 0.
		startStoryAnimation(); 
	}


	public void clearAnimationSprites() {
		// The timer is stopped before the sprites are dropped, so no further ticks advance frames
		// over a null list.
		stopStoryAnimation();
		sprites = null;
		currentAnimation = null;
	}

	@Override
	public void onTimer(int currentTime, boolean isLastTime) {
		if (sprites != null) {
			frameId++;
			// Cycles through size + 1 states: with 4 sprites, frameId runs 1, 2, 3, 4, 0, and for
			// the 0 tick the first-frame image is drawn instead.
			frameId %= (sprites.size() + 1);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Read once, so every transition in this pass compares against the same animation
		// instance.
		StoryCharAnimation animData = currentAnimation;
		
		for (StoryTransitions t : transitions) {
			t.leftTransition.drawToCanvas(canvas, pos, offset);
			t.rightTransition.drawToCanvas(canvas, pos, offset);

			// draw first frame or animation frame to canvas
			if(t.hasAnimation()){
				// A sprite frame replaces the first frame only for the transition at the pager's
				// exact current page, at rest with offset 0, and tied to the animation the sprites
				// were set for.
				if(isAnimating && t.matches(animData, pos, offset) && frameId > 0 && sprites != null) {
					Bitmap frame = sprites.get(frameId - 1);
					// The canvas size is set on every draw so the matrix follows the current
					// canvas dimensions.
					animationRect.setCanvasSize(canvas.getWidth(), canvas.getHeight());
					animationRect.setBitmapSize(frame);
					canvas.drawBitmap(frame, animationRect.getMatrix(), null);
				}else{
					t.firstFrameLeft.drawToCanvas(canvas, pos, offset);
					t.firstFrameRight.drawToCanvas(canvas, pos, offset);
				}
			}
		}
	}
	
	public static class AnimationPositions {
		public RectF leftPos;
		public RectF rightPos;
		public RectF centrePos;

		public AnimationPositions(Resources res) {
			// The side-by-side layout is used only on tablets in landscape; phones and portrait
			// tablets use the other layout.
			boolean isLandscape = res.getBoolean(R.bool.isTablet) && res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			setPositions(isLandscape);
		}

		private void setPositions(boolean landscape) {
			// relative positions to page
			if (landscape) {
				// tablet landscape
				leftPos = new RectF(0, .2f, .35f, .85f);
				centrePos = new RectF(0.15f, 0, .85f, 1);
				rightPos = new RectF(.65f, .2f, 1, .85f);
			} else {
				// Values are fractions of the page; in portrait the side rectangles lie outside 0
				// to 1 horizontally, so the neighbours sit just off-screen in the lower half.
				leftPos = new RectF(-.35f, .50f, 0, 1);
				centrePos = new RectF(0.15f, 0, .85f, 1);
				rightPos = new RectF(1f, .5f, 1.35f, 1);
			}

		}
	}
	
}
