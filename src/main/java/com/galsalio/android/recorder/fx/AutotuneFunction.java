/*
 * Snaps an estimated frequency onto one of five allowed semitone steps per power-of-two octave and
 * returns the ratio of target to estimate; magnitude is ignored.
 */
package com.galsalio.android.recorder.fx;

public class AutotuneFunction implements SpeedFunction {
	
	private final double LOG2 = Math.log(2);

	@Override
	public void init(float[] outmagnitude, float fs) {
		// nothing to initialize
	}

	@Override
	public float getSpeed(float estmated, float magnitude) {
		// estimate the next 12-note frequency
		double scale = Math.log(estmated) / LOG2;
		double t = (scale * 12) % 12;
		// Example: 440 gives t≈9.37, snapped to 10, target ≈456.1, ratio ≈1.037.
		if(t < 1.5) t = 0;
		else if(t < 4) t = 3;
		else if(t < 6) t = 5;
		else if(t < 8.5) t = 7;
		else if(t < 11) t = 10;
		else t = 12;
		scale = (Math.floor(scale)) + (t/12);
		float nearest = (float)Math.pow(2, scale);
		return nearest / estmated;
	}

}
