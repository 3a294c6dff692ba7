package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Encoder parameters
 */
public class EncoderParams {

    /**
     * Defaults are mono at 44100 Hz; Decoder hands an instance to native create.
     */
    public static final String TAG = DefaultLogger.makeLogTag(EncoderParams.class);
    // channel number
    public int channels = 1;

    // encoder sample rate
    public int sampleRate = 44100;

    // sound quality
    public float quality = 0.4f;

    // ogg file length
    public long length;
}
