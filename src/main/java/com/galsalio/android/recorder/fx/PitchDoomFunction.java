/*
 * Makes output pitch follow a fixed, looping sequence of semitone offsets from the average pitch,
 * stepping every 0.35 s of output, whatever the input melody.
 */
package com.galsalio.android.recorder.fx;

import com.galsalio.sdk.logging.DefaultLogger;

public class PitchDoomFunction implements ISpeedFunction {

    public static final String TAG = DefaultLogger.makeLogTag(PitchDoomFunction.class);

    private static final float[] NOTES = {
            -5, -3, -2, 0, 2, -2, 2, 2,
            1, -3, 1, 1, 0, -4, 0, 0,
            -5, -3, -2, 0, 2, -2, 2, 7,
            5, 2, -2, 2, 5, 5, 5, 5
    };
    private static final float TIME_STEP = 0.35f;

    private float mAverageFq;

    @Override
    public void init(float[] magnitudes, float averageFq) {
        mAverageFq = averageFq;
    }

    @Override
    public float getSpeed(float fq, float outputTime) {
        int noteIdx = Math.round(outputTime / TIME_STEP) % NOTES.length;

        // At 0.7 s, index 2 gives −2 semitones and 2^(−2/12) ≈ 0.891, so with a 200 Hz average and
        // a 200 Hz frame the speed is about 0.891.
        float destFq = mAverageFq * (float) Math.pow(2.0, NOTES[noteIdx] / 12.0);

        float speed = destFq / fq;
        return speed;
    }

}
