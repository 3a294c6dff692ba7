/*
 * Reads 16-bit samples from a file through native code, using the loaded ogg and vorbis libraries.
 * The constructor calls create with the file name and the EncoderParams instance, and gets back a
 * stream index. Every read and close passes that index back to native code. RealtimeAudioPlayer
 * reads the sample rate and channel count from getInfo() after construction.
 */
package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.Closeable;
import java.io.IOException;

public class Decoder implements Closeable {

    public static final String TAG = DefaultLogger.makeLogTag(Decoder.class);


    private final EncoderParams mInfo = new EncoderParams();

    public EncoderParams getInfo() {
        return mInfo;
    }

    /**
     * Index from create that identifies this file's stream in every native call; set once, in the
     * constructor.
     */
    @SuppressWarnings("unused")
    private final int oggStreamIdx;

    public Decoder(final String fname) throws IOException {
        oggStreamIdx = create(fname, mInfo);
    }

    @Override
    public void close() throws IOException {
        closeStreamIdx(oggStreamIdx);
    }

    @SuppressWarnings("unused")
    public int read(short[] buffer) throws IOException {
        return readStreamIdx(oggStreamIdx, buffer, 0, buffer.length);
    }

    @SuppressWarnings("unused")
    public int read(short[] buffer, int idx, int len) throws IOException {
        return readStreamIdx(oggStreamIdx, buffer, idx, len);
    }

    /**
     * Reads into a one-element buffer; when the native read returns -1, the method returns -1
     * instead of the buffer value.
     */
    public short read() throws IOException {
        short[] buffer = new short[1];
        int len = readStreamIdx(oggStreamIdx, buffer, 0, 1);
        if (len != -1) {
            return buffer[0];
        }
        return -1;
    }

    private native void closeStreamIdx(int idx) throws IOException;
    private native int readStreamIdx(int idx, short[] buffer, int off, int len)
            throws IOException;
    private native long skipStreamIdx(int idx, long number) throws IOException;
    private native int create(String fname, EncoderParams info) throws IOException;

    static {
        // The libraries load when the class is first initialised, before any native method can
        // run.
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("galsalio-encoder");
    }
}
