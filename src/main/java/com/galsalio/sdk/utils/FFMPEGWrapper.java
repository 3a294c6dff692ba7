/*
 * Lazily creates one process-wide holder of the library's FFmpeg instance. The holder starts
 * loading the binary when it is built and records whether that load succeeded. Callers get it
 * through getInstance and can check isLoaded before running commands.
 */
package com.galsalio.sdk.utils;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Holds the one FFmpeg instance of the app, with its binary loaded once.
 */
public class FFMPEGWrapper {

    private static final String TAG = DefaultLogger.makeLogTag(FFMPEGWrapper.class);

    /**
     * Created on first use under the class lock; later contexts passed in are ignored.
     */
    private static FFMPEGWrapper instance;

    public final FFmpeg ffmpeg;
    /**
     * Set from the load callback, so it reads false until the load reports success, and it stays
     * false if the load fails or is not supported.
     */
    private boolean loaded = false;

    private FFMPEGWrapper(Context context) {
        // The application context is used so that the holder keeps no activity alive.
        ffmpeg = FFmpeg.getInstance(context.getApplicationContext());
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    loaded = true;
                }

                @Override
                public void onFailure() {
                    DefaultLogger.e(TAG, "could not load the ffmpeg binary");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            DefaultLogger.e(TAG, "ffmpeg is not supported here - " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one holder and start the binary load
     * once.
     */
    public static synchronized FFMPEGWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new FFMPEGWrapper(context);
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
