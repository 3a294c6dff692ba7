/*
 * Draws a looping pager of story images that slide between left, centre and right slots as the
 * scroll position changes. A sprite animation plays over the story sitting fully centred.
 * setStories builds the transitions, setPosition supplies page and offset, and onDraw renders
 * them. setAnimationSprites starts a timer whose ticks advance frameId, and isAnimating and
 * frameId are shared by the start and stop calls, onTimer and onDraw.
 */
package com.galsalio.sdk.ui.carousel.defaultCarousel.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.ui.pager.ImageRect;
import com.galsalio.sdk.ui.pager.cache.BitmapPagerCache;
import com.galsalio.sdk.utils.TimerUtil;

import java.util.ArrayList;
import java.util.List;

public class StoryCarouselView extends View implements TimerUtil.TimerCallback {

	public static final String TAG = "Galsalio.StoryCarousel";

	/**
	 * Slots are fractions of the canvas. On a tablet in landscape the side slots lie inside the
	 * view. Otherwise they lie wholly outside the 0..1 width and in the lower half.
	 */
	public static class AnimationPositions {
		public RectF centrePos;
		public RectF leftPos;
		public RectF rightPos;

		public AnimationPositions(Resources res) {
			setPositions(res.getBoolean(R.bool.isTablet)
					&& res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		}

		private void setPositions(boolean isTabletLandscape) {
			if (isTabletLandscape) {
				leftPos = new RectF(0.0f, 0.2f, 0.35f, 0.85f);
				centrePos = new RectF(0.15f, 0.0f, 0.85f, 1.0f);
				rightPos = new RectF(0.65f, 0.2f, 1.0f, 0.85f);
			} else {
				leftPos = new RectF(-0.35f, 0.5f, 0.0f, 1.0f);
				centrePos = new RectF(0.15f, 0.0f, 0.85f, 1.0f);
				rightPos = new RectF(1.0f, 0.5f, 1.35f, 1.0f);
			}
		}
	}

	private TimerUtil timer;
	private int pos;
	private float offset;
	private boolean animationEnabled = true;
	private boolean isAnimating = false;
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

	public StoryCarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStories(BitmapPagerCache cache, List<CharStory> stories, boolean enableScaling) {
		Log.d(TAG, "setStories");

		transitions.clear();

		AnimationPositions animPos = new AnimationPositions(getResources());
		int n = stories.size();
		for (int i = 0; i < n; ++i) {
			CharStory story = stories.get(i);
			transitions.add(new StoryTransitions(cache,
					story, i, animationEnabled, animPos, enableScaling));
			// With two or more stories the first is added again at page n and the last at page -1,
			// so either end still has a neighbour to draw. For 3 stories the pages are -1, 0, 1,
			// 2, 3.
			if (n > 1) {
				if (i == 0) {
					transitions.add(new StoryTransitions(cache, story, i + n, animationEnabled, animPos, enableScaling));
				}
				if (i == n - 1) {
					transitions.add(new StoryTransitions(cache, story, i - n, animationEnabled, animPos, enableScaling));
				}
			}
		}

		/*
		 * animationRect is set to the centre position because only the centred
		 * screen's animation is played.
		 */
		animationRect = new ImageRect(animPos.centrePos);
		if (enableScaling) {
			animationRect.setScaling(true, 0, 0, true);
		}
	}

	public void setPosition(int position, float positionOffset) {
		pos = position;
		offset = positionOffset;
		invalidate();
	}

	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}

	public void startStoryAnimation() {
		Log.d(TAG, "startStoryAnimation - animating=" + isAnimating + " enabled=" + animationEnabled + " sprites=" + (sprites != null));
		// Resetting frameId to 0 makes onDraw show the still first frame until the first tick.
		// Without sprites no timer starts, so isAnimating stays false.
		if (!isAnimating && animationEnabled) {
			frameId = 0;
			if (sprites != null) {
				startTimer();
			}
			invalidate();
		}
	}

	public void stopStoryAnimation() {
		Log.d(TAG, "startAnimation - " + isAnimating);
		if (isAnimating) {
			stopTimer();
			invalidate();
		}
	}


	private void startTimer() {
		Log.i(TAG, "startTimer - " + (timer != null));
		if (timer == null) {
			timer = new TimerUtil(180, 0);
		}
		timer.startTimer(this);

		isAnimating = true;
	}

	private void stopTimer() {
		Log.i(TAG, "stopTimer - " + (timer != null));

		if (timer != null) {
			timer.stopTimer();
		}
		isAnimating = false;
	}



	public void setAnimationSprites(StoryCharAnimation data, List<Bitmap> anim) {
		Log.d(TAG, "setAnimationSprites - " + data.getSpriteUrl());
		sprites = anim;
		currentAnimation = data;
		frameId = 0;
		startStoryAnimation();
	}

	public void clearAnimationSprites() {
		stopStoryAnimation();
		sprites = null;
		currentAnimation = null;
	}

	@Override
	public void onTimer(int curTime, boolean lastTime) {
		if(sprites != null) {
			frameId++;
			// Cycles through sprites.size() + 1 values: 0 draws the first-frame still, and 1..size
			// draw sprites.get(frameId - 1). With 3 sprites the sequence is 1, 2, 3, 0, 1.
			frameId = frameId % (sprites.size() + 1);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (StoryTransitions storyTrans : transitions) {
			storyTrans.leftTransition.drawToCanvas(canvas, pos, offset);
			storyTrans.rightTransition.drawToCanvas(canvas, pos, offset);

			if (storyTrans.hasAnimation()) {
				// A sprite replaces the first frame only when the timer runs, this transition
				// matches the current animation at offset 0 on its page, and frameId is past 0. In
				// every other case the still first frame is drawn.
				if (!isAnimating
						|| !storyTrans.matches(currentAnimation, pos, offset)
						|| frameId <= 0 || sprites == null) {
					storyTrans.firstFrameLeft.drawToCanvas(canvas, pos, offset);
					storyTrans.firstFrameRight.drawToCanvas(canvas, pos, offset);
				} else {
					Bitmap bmp = sprites.get(frameId - 1);
					this.animationRect.setCanvasSize(canvas.getWidth(),
							canvas.getHeight());
					this.animationRect.setBitmapSize(bmp);
					canvas.drawBitmap(bmp, this.animationRect.getMatrix(), null);
				}
			}
		}
	}
}
