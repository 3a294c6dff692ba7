/*
 * Maps a pitch and an output time to a resampling speed, after init.
 */
package com.galsalio.android.recorder.fx;

public interface ISpeedFunction {
    public void init(float[] magnitudes, float averageFq);
    public float getSpeed(float fq, float outputTime);
}
