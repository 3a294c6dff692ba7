/*
 * Draws an audio level wave by passing levels, size changes and playback progress to a
 * NeverEndingCanvas, which holds all wave state. The drawer is created only in resume(), using the
 * view's current size and colors. Until then most calls do nothing; startRecording is the
 * exception, since it uses the drawer directly. stopRecording runs a 400 ms linear animation that
 * makes onDraw zoom from the live window onto the recorded span, and when it ends the drawer
 * switches to playback mode.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AudioData;

/**
 * Audio visualizer that maintains state between playback/recording & allows
 * "never ending" recording (levels are kept in a 4096 entry ring buffer).
 * 
 * @see NeverEndingCanvas for implementation details.
 */
public class AudioLevelView extends View {
    private static final String TAG = "AudioLevelView";

	/** Controls the "zoom" effect */
	private float animationPos;
	
	private boolean isAnimating = false;

	/** Paints the wave and maintains the level state. */
	private NeverEndingCanvas drawer;
	
	private ZoomToRecordingAnimation animation;
    /**
     * These colors are copied into the drawer only when resume() creates it, so a later setColors
     * call does not reach an existing drawer.
     */
    private int defaultColor = 0xff595959;
    private int recordingColor = 0xffad0e08;
    private int playbackColor = 0xffe2001a;

	
	

	public AudioLevelView(Context context) {
		super(context);
	}
	
	public AudioLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AudioLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColors(int defaultColor, int recordingColor, int playbackColor) {
        this.defaultColor = defaultColor;
        this.recordingColor = recordingColor;
        this.playbackColor = playbackColor;
    }

	/**
	 * Resets the "live" view for new recordings.
	 */
	public void clear() {
		if(drawer != null) {
			drawer.clear();
			invalidate();
		}
	}
	
	/**
	 * Unlike the other forwarding methods this has no null check, so resume() must have run first.
	 */
	public void startRecording() {
		drawer.startRecording();
	}
	
	public void stopRecording() {
	    DefaultLogger.d(TAG, "stopRecording");
		// A new animation is made on each call; isAnimating is true only between start and end,
		// and the end callback puts the drawer in playback mode with no playback position yet.
		animation = new ZoomToRecordingAnimation();
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				if(drawer != null) {
					drawer.setPlaybackMode();
				}
			}
		});
		
		this.startAnimation(animation);
	}
	
	public void addLevel(double level) {
		if(drawer != null) {
			drawer.addLevel(level);
			invalidate();
		}
	}
	
	public void setPlaybackPercent(float percent) {
		if(drawer != null) {
			// No invalidate here, so the new position shows on the next redraw.
			drawer.setPlaybackPercent(percent);
		}
	}
	
	public double[] getRecordedLevels() {
		return drawer == null ? null : drawer.getRecordedLevels();
	}
	
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(drawer != null) {
			drawer.setSize(w, h);
		}
	}
	
	public void pause() {
		if(animation != null) {
			animation.cancel();
		}
	}
	
	public void resume(AudioData data) {
		if(drawer == null) {
			// If this runs before layout, the size may be 0 by 0; onSizeChanged later passes the
			// real size, because by then the drawer exists.
			drawer = new NeverEndingCanvas(getWidth(), getHeight());
			drawer.setColors(defaultColor, recordingColor, playbackColor);
		}
		if(data == null) {
			drawer.clear();
		} else {
			// If data.levels is null, the drawer keeps its current levels and mode; otherwise it
			// loads them and switches to playback.
			drawer.setRecordedLevels(data.levels);
		}
		invalidate();
	}
	
	@Override 
	protected void onDraw(Canvas c) {
		if(drawer != null) { 
			if(isAnimating) {
				drawer.drawToCanvasZoomToRecording(c, animationPos);
			} else {
				drawer.drawToCanvas(c);
			}
		}
	}


	private class ZoomToRecordingAnimation extends Animation {
		public ZoomToRecordingAnimation() {
			setInterpolator(new LinearInterpolator());
			setDuration(400);
		}
		@Override 
		protected void applyTransformation (float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// The time runs linearly from 0 to 1 over 400 ms, so at 200 ms animationPos is 0.5 and
			// the drawn region is halfway between the live window and the recorded span.
			animationPos = interpolatedTime;
			postInvalidate();
		}	
	}
}
