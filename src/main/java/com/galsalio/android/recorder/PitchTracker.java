/*
 * Exposes one native pitch analysis of an input file, bounded by minimum and maximum frequency, a
 * peak step, a correlation setting and a noise threshold. It returns a float array and takes a
 * PitchTrackerInfo alongside.
 */
package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

public class PitchTracker {

    public static final String TAG = DefaultLogger.makeLogTag(PitchTracker.class);

    public static class PitchTrackerInfo {
        public int sampleRate;
        public int windowSize;
        public int stepSize;
        public float averageFq;
    }

    public native float[] pitchAnalysis(String inputfile, float minFq, float maxFq, float peakStep,
            int correlation, float noiseThreshold, PitchTrackerInfo info);

    static {
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("ckfft");
        System.loadLibrary("vocoder");
    }

}
