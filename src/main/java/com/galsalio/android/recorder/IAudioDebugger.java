/*
 * Receives sample buffers to log; the player passes true for pre-effect input.
 */
package com.galsalio.android.recorder;

public interface IAudioDebugger {
    void logSamples(short[] data, int len, boolean input);
    void logSamples(short[] data, boolean input);
}
