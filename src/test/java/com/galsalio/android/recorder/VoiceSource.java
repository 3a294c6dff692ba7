package com.galsalio.android.recorder;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone for tests: a voiced sound (three harmonics) whose pitch glides a quarter octave
 * around 220 Hz once a second, for the given number of seconds, then silence. Reads pause a
 * little, as a real microphone would.
 */
public class VoiceSource implements ShadowAudioRecord.AudioRecordSource {

    public static final int RATE = 22050;
    private final int mVoiceSamples;
    private int mPos;
    private double mPhase;

    public VoiceSource(double seconds) {
        mVoiceSamples = (int) (seconds * RATE);
    }

    /** The first count samples of the voice. */
    public static short[] voice(int count, int rate) {
        short[] out = new short[count];
        double phase = 0;
        for (int i = 0; i < count; i++) {
            out[i] = next(i, rate, phase);
            phase += 2 * Math.PI * pitch(i, rate) / rate;
        }
        return out;
    }

    private static double pitch(int i, int rate) {
        return 220 * Math.pow(2, 0.25 * Math.sin(2 * Math.PI * i / rate));
    }

    private static short next(int i, int rate, double phase) {
        return (short) (6000 * Math.sin(phase) + 3000 * Math.sin(2 * phase) + 1500 * Math.sin(3 * phase));
    }

    @Override
    public synchronized int readInShortArray(short[] data, int off, int len, boolean blocking) {
        for (int i = 0; i < len; i++, mPos++) {
            data[off + i] = mPos < mVoiceSamples ? next(mPos, RATE, mPhase) : 0;
            mPhase += 2 * Math.PI * pitch(mPos, RATE) / RATE;
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }

    /** All samples of an Ogg file, read with the app's Decoder. */
    public static short[] decode(String path) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        short[] buf = new short[4096];
        try (Decoder d = new Decoder(path)) {
            for (int n = d.read(buf); n > 0; n = d.read(buf)) {
                for (int i = 0; i < n; i++) {
                    bytes.write(buf[i] & 0xFF);
                    bytes.write(buf[i] >> 8);
                }
            }
        }
        java.nio.ShortBuffer sb = java.nio.ByteBuffer.wrap(bytes.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] out = new short[sb.remaining()];
        sb.get(out);
        return out;
    }

    /** Samples handed to the recorder so far. */
    public synchronized int position() {
        return mPos;
    }

    /** Fundamental frequency of data[from..from+len) by autocorrelation, 60..500 Hz. */
    public static double pitch(short[] data, int from, int len) {
        int best = 1;
        double bestCorr = 0;
        for (int lag = RATE / 500; lag <= RATE / 60; lag++) {
            double corr = 0;
            for (int i = from; i < from + len - lag; i++) {
                corr += (double) data[i] * data[i + lag];
            }
            if (corr > bestCorr) {
                bestCorr = corr;
                best = lag;
            }
        }
        return (double) RATE / best;
    }

    /** Sorted pitches, in octaves above 1 Hz, of the 50 ms windows of data[from..to). */
    public static double[] pitches(short[] data, int from, int to) {
        double[] p = new double[(to - from) / (RATE / 20)];
        for (int k = 0; k < p.length; k++) {
            p[k] = Math.log(pitch(data, from + k * RATE / 20, RATE / 20)) / Math.log(2);
        }
        java.util.Arrays.sort(p);
        return p;
    }

    /** Interquartile range, in octaves, of the pitch over data[from..to). */
    public static double pitchSpread(short[] data, int from, int to) {
        double[] p = pitches(data, from, to);
        return p[3 * p.length / 4] - p[p.length / 4];
    }

    /** Root mean square of data[from..to). */
    public static double rms(short[] data, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) data[i] * data[i];
        }
        return Math.sqrt(sum / Math.max(1, to - from));
    }
}
