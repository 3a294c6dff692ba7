package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.Closeable;
import java.io.IOException;

/**
 * Vorbis encoder class
 */
public class Encoder implements Closeable {

    public static final String TAG = DefaultLogger.makeLogTag(Encoder.class);
    @SuppressWarnings("unused")
    private final int mOggStreamIdx;

    /**
     * Init encoder
     * 
     * @param fname
     *            Destination filename
     * @param info
     *            Encoder parameters
     * @throws IOException
     *             in the event of an error init encoder
     */
    public Encoder(String fname, EncoderParams info) throws IOException {
        // The returned index identifies this stream; every encode and close passes it back.
        mOggStreamIdx = init(fname, info);
    }

    /**
     * Append provided data buffer to the ogg file
     * 
     * @param data
     *            PCM data buffer
     * @throws IOException
     */
    public double encode(short data) throws IOException {
        // Allocates a one-element array per call, so the array overloads suit bulk data better.
        short[] dataArray = new short[] { data };
        return encode(mOggStreamIdx, dataArray, 0, 1);
    }

    /**
     * Append provided data buffer to the ogg file
     * 
     * @param data
     *            PCM data buffer
     * @param off
     *            Data offset
     * @param len
     *            Buffer length
     * @throws IOException
     */
    public double encode(short[] data, int off, int len) throws IOException {
        // Encodes data[off] through data[off + len - 1]; the native double result is returned
        // unchanged.
        return encode(mOggStreamIdx, data, off, len);
    }

    /**
     * Append provided data buffer to the ogg file
     * 
     * @param data
     *            PCM data buffer
     * @throws IOException
     */
    public double encode(short[] data) throws IOException {
        // Encodes the whole array.
        return encode(mOggStreamIdx, data, 0, data.length);
    }

    /**
     * Close ogg file stream
     * 
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        close(mOggStreamIdx);
    }

    public native int init(String fname, EncoderParams info) throws IOException;

    private native double encode(int idx, short[] buffer, int off, int len)
            throws IOException;

    private native void close(int idx) throws IOException;

    static {
        // The same three libraries, in the same order, as Decoder loads.
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
        System.loadLibrary("galsalio-encoder");
    }
}
