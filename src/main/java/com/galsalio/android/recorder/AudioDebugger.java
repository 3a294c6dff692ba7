/*
 * Logs short audio sample buffers, whole or up to a given length, tagged with an isChipmunack
 * flag.
 */
package com.galsalio.android.recorder;

public interface AudioDebugger {

    void logSamples(short[] samples, boolean isChipmunack);
    void logSamples(short[] samples, int length, boolean isChipmunack);
    
}
