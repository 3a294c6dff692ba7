/*
 * Error details passed to player listeners, made either from a code and reason or from
 * MediaPlayer's what and extra values.
 */
package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

public class AudioError
{
    public static final String TAG = DefaultLogger.makeLogTag(AudioError.class);

    public int errorCode;
    public String reason;

    public int what;
    public int extra;

    public AudioError(int errorCode, String reason)
    {
        this.errorCode = errorCode;
        this.reason = reason;
    }
    
    /**
     * Used for MediaPlayer error callbacks, with a fixed code and reason.
     */
    public AudioError(int what, int extra)
    {
        this.errorCode = 44003;
        this.reason = "Media player error";
        this.what = what;
        this.extra = extra;
    }
}
