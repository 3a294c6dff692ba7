package com.galsalio.android.recorder.fx;

/**
 * Speed function for the pitch tracking effect: widens (level > 0) or narrows (level < 0) the
 * distance of each tracked pitch from the average pitch. Level -1 flattens the voice onto its
 * average, level 0 leaves it as it is and level 1 doubles every interval from the average.
 */
public class PitchBenderExaggerate implements ISpeedFunction {

    private float mLevel;
    private float mAverageFq;

    public PitchBenderExaggerate(float level) {
        mLevel = level;
    }

    public void setLevel(float level) {
        mLevel = level;
    }

    @Override
    public void init(float[] magnitudes, float averageFq) {
        mAverageFq = averageFq;
    }

    @Override
    public float getSpeed(float fq, float outputTime) {
        if (fq <= 0 || mAverageFq <= 0) {
            return 1f;
        }
        // target = avg * (fq / avg)^(1 + level); speed is target over current
        float destFq = mAverageFq * (float) Math.pow(fq / mAverageFq, 1 + mLevel);
        return destFq / fq;
    }
}
