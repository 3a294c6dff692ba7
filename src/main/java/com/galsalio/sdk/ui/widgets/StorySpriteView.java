/*
 * Shows a character animation over an optional network background, with a progress spinner until
 * the first frame is loaded. setAnimationData resets the views and fetches the first frame;
 * sprites supplied later through addSprites extend the loop. An AnimationThread then cycles frame
 * indexes at the animation's fps and posts each one to the UI thread. Whether frames cycle is
 * gated by animateSprites, and window attach and detach start and stop the loop.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.models.StoryCharAnimation;

import java.util.List;

public class StorySpriteView extends RelativeLayout {

	private static final String TAG = "StorySpriteView";

	private StoryCharAnimation animation;
	private ProgressBar mProgressBar;
	private NetworkImageView backgroundView;
	private ImageView spriteView;
	private AnimationThread loopThread;
	/**
	 * Frame 0 of the loop, and the image shown whenever the animation stops.
	 */
	private Bitmap firstFrame;
	private boolean animateSprites = false;
	private List<Bitmap> sprites;

	public StorySpriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Children are created with their own default styles.
		mProgressBar = new ProgressBar(context);
		spriteView = new ImageView(context);
		backgroundView = new NetworkImageView(context);

		// 72x72 is in pixels, not dp; the spinner is centered.
		LayoutParams progressParams = new LayoutParams(72, 72);
		progressParams.addRule(CENTER_IN_PARENT);
		addView(mProgressBar, progressParams);

		LayoutParams spriteParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Added after the spinner, so it draws over it; the sprite view draws over both.
		addView(backgroundView, spriteParams);
		addView(spriteView, spriteParams);
	}

	public StorySpriteView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StorySpriteView(Context context) {
		this(context, null);
	}

	public void setAnimationData(StoryCharAnimation animation) {
		Log.d(TAG, "setAnimationData - " + animation);
		// Animations are compared by their three URLs, so setting equal data again keeps the
		// current frames and loop. The argument must be non-null, since its background URL is read
		// below.
		if (!isSameAnimation(animation, this.animation)) {
			this.doStopAnimation();
			this.animation = animation;
			ImageLoader loader = GalsalioCacheManager.getInstance().getImageLoader();
			// Clears the previous background request before the new URL is set.
			backgroundView.setImageUrl(null, loader);
			if (this.animation.getBackgroundUrl() == null) {
				// If this animation has no background, hide the background view
				backgroundView.setVisibility(View.INVISIBLE);
			} else {
				backgroundView.setImageUrl(this.animation.getBackgroundUrl(), loader);
				backgroundView.setVisibility(View.VISIBLE);
			}
			mProgressBar.setVisibility(View.VISIBLE);
			spriteView.setVisibility(View.INVISIBLE);
			// firstFrame still holds the previous bitmap until the new one arrives, so isLoaded
			// stays true in between.
			loadFirstFrame();
		}
	}

	private static boolean isSameAnimation(StoryCharAnimation animationA, StoryCharAnimation animationB) {
		// A null on either side counts as a different animation.
		return animationA != null && animationB != null &&
				TextUtils.equals(animationA.getBackgroundUrl(), animationB.getBackgroundUrl()) &&
				TextUtils.equals(animationA.getSpriteUrl(), animationB.getSpriteUrl()) &&
				TextUtils.equals(animationA.getFirstFrameUrl(), animationB.getFirstFrameUrl());
	}

	private void loadFirstFrame() {
		Log.d(TAG, "loadFirstFrame - " + animation.getFirstFrameUrl());
		// Captured so a callback can tell, by reference, whether its animation is still current.
		final StoryCharAnimation requested = animation;
		GalsalioCacheManager cache = GalsalioCacheManager.getInstance();
		cache.getRemoteImage(animation.getFirstFrameUrl(), new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (requested != animation)
					return;
				Log.e(TAG, "loadFirstFrame failed - " + requested.getFirstFrameUrl(), volleyError);
				// On failure only the spinner is hidden; the sprite view stays invisible.
				mProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
				// Responses for an animation that has since been replaced are ignored.
				if (requested != animation)
					return;
				onFirstFrameLoaded(imageContainer.getBitmap());
			}
		});
	}

	protected void onFirstFrameLoaded(Bitmap firstFrame) {
		mProgressBar.setVisibility(View.INVISIBLE);
		this.firstFrame = firstFrame;
		this.showFrame(this.firstFrame);
		spriteView.setVisibility(View.VISIBLE);
		doStartAnimationIfNeeded();
	}

	public boolean isLoaded() {
		return firstFrame != null;
	}

	public void addSprites(List<Bitmap> sprites) {
		this.sprites = sprites;
		doStartAnimationIfNeeded();
	}

	public void removeSprites() {
		// The loop is stopped only when sprites exist and animation is allowed.
		if (this.sprites != null && this.animateSprites)
			doStopAnimation();
		this.sprites = null;
	}

	public void allowSpriteAnimation(boolean animate) {
		// Only a change of the flag starts or stops anything.
		if (animate != this.animateSprites) {
			this.animateSprites = animate;
			if (animate)
				doStartAnimationIfNeeded();
			else
				doStopAnimation();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		doStartAnimationIfNeeded();
	}

	@Override
	protected void onDetachedFromWindow() {
		doStopAnimation();
		super.onDetachedFromWindow();
	}

	private void doStartAnimationIfNeeded() {
		// With the first frame loaded this restarts even a running loop: if animation is allowed
		// and a loop is running, addSprites starts a fresh loop from frame 0.
		if (animateSprites && (this.firstFrame != null || (this.sprites != null && !isAnimating())))
			doStartAnimation();
	}

	private void doStartAnimation() {
		Log.d(TAG, "doStartAnimation - " + (this.animation == null ? null : this.animation.getSpriteUrl()));
		if (loopThread != null) {
			loopThread.stopAnimation();  // Signal the old animation to stop
		}
		loopThread = new AnimationThread();
		loopThread.start();
	}

	private void doStopAnimation() {
		Log.d(TAG, "doStopAnimation - " + (this.animation == null ? null : this.animation.getSpriteUrl()));
		// Shows the first frame so a stopped animation rests on frame 0.
		if (this.firstFrame != null) {
			this.showFrame(this.firstFrame);
		}
		if (loopThread != null) {
			// Both callers drop their reference after this call, so each thread is stopped at most
			// once.
			loopThread.stopAnimation();  // Signal the old animation to stop
		}
		loopThread = null;
	}

	private boolean isAnimating() {
		return loopThread != null;
	}

	protected void showFrame(int frame) {
		if (frame < 0) {
			// Invalid frame
		} else if (frame == 0) {
			if (this.firstFrame != null) {
				this.showFrame(this.firstFrame);
			}
		} else {
			// Index 0 is the first frame and n maps to sprites[n-1]: with 3 sprites, 1..3 show
			// sprites 0..2; out-of-range indexes show nothing.
			frame--;  // Frame 0 is the first frame, sprites start at 1
			if (this.sprites != null && frame < this.sprites.size()) {
				this.showFrame(this.sprites.get(frame));
			}
		}
	}

	protected void showFrame(Bitmap bitmap) {
		spriteView.setImageBitmap(bitmap);
	}

	/**
	 * Returns the total number of frames to be animated for this Spritemap (includes first frame)
	 */
	protected int getNumFrames() {
		// With 3 sprites and a first frame this is 4; without either it is 0 and the loop shows
		// nothing.
		return this.firstFrame != null && this.sprites != null ? this.sprites.size() + 1 : 0;
	}

	private class AnimationThread extends Thread {

		private AnimationRunnable animation = new AnimationRunnable();

		public AnimationThread(AnimationRunnable animation) {
			super(animation);
			// Keeps the runnable it runs, so stopAnimation can reach its looping flag.
			this.animation = animation;
		}

		public AnimationThread() {
			this(new AnimationRunnable());
		}

		public void stopAnimation() {
			// The loop ends at its next check, after the current sleep; frames already posted may
			// still be shown.
			this.animation.looping = false;
			this.animation = null;
		}

	}

	private class AnimationRunnable implements Runnable {

		private int curFrame = 0;
		/**
		 * volatile because the UI thread writes it while the loop thread reads it.
		 */
		public volatile boolean looping = true;

		@Override
		public void run() {
			// The animation is read once, so a running loop keeps its fps even if the data
			// changes.
			StoryCharAnimation current = StorySpriteView.this.animation;
			if (current == null)
				return;
			// Integer milliseconds per frame: 12 fps gives 83 ms; an fps of 0 throws
			// ArithmeticException here.
			int duration = 1000 / current.getFps();
			while (looping) {
				// Recounted each tick, because sprites can be added or removed while the loop
				// runs.
				int numFrames = getNumFrames();
				if (numFrames > 0) {
					// Copied to a final local because the posted runnable runs later while
					// curFrame keeps advancing.
					final int frame = curFrame;
					post(new Runnable() {
						@Override
						public void run() {
							showFrame(frame);
						}
					});
					curFrame++;
					// Wraps the index: with 4 frames it runs 0,1,2,3,0; if the count shrinks, the
					// next wrap brings it back into range.
					curFrame %= numFrames;
				}
				try {
					Thread.sleep(duration);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the loop.
					break;  // Kill the animation
				}
			}
		}
	}

}
