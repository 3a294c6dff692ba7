/*
 * Turns an estimated frequency and magnitude into a speed ratio.
 */
package com.galsalio.android.recorder.fx;

public interface SpeedFunction {

	public void init(float[] outmagnitude, float fs);
	public float getSpeed(float estmated, float magnitude);
	
}
