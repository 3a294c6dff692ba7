/*
 * Holds shared constants: an intent extra key, a log tag, mutable crossfade and buffer settings, a
 * request code, error codes and a time value.
 */
package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

public class ConstantVariables {

    public static final String EXTRA_GO_TO_PRIVATE_LIST = "EXTRA_GO_TO_PRIVATE_LIST";
    public static final String TAG = DefaultLogger.makeLogTag(ConstantVariables.class);

    public static float CROSSFADE_RATE = 0.1f;
    public static int BUFFER_SIZE = 4096;

    // follow request code
    public static final int FOLLOW_REQUEST_CODE = 6789;

    /**
     * Codes passed in AudioError; the player uses ERRORCODE_AUDIO_PLAYBACK when playback fails.
     */
    public static final int ERRORCODE_PITCHSHIFT_FAIL = 44001;
    public static final int ERRORCODE_AUDIO_PLAYBACK = 44002;
    public static final int ERRORCODE_MEDIAPLAYER_ERROR = 44003;

    // time pack
    public static final int TIME_PACK = 30000;


}
