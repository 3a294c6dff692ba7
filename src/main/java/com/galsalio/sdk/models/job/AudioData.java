/*
 * Holds one recorded audio clip: its file name, an optional array of level samples and its length
 * in milliseconds, all as public mutable fields.
 */
package com.galsalio.sdk.models.job;

import com.galsalio.sdk.logging.DefaultLogger;

public class AudioData {
    
    public static final String TAG = DefaultLogger.makeLogTag(AudioData.class);

    public String filename;
    public double[] levels;
    public int durationMillis;

    public AudioData(String filename, double[] levels, int durationMillis) {
        this.filename = filename;
        this.levels = levels;
        this.durationMillis = durationMillis;
    }
    
}
