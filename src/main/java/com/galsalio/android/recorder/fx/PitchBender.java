/*
 * Changes the pitch of a stream of 16-bit samples by moving a fractional read head through the
 * input at a speed interpolated between per-frame values from an ISpeedFunction, while output
 * advances one sample per step. When the read head drifts more than 1.5 pitch periods from the
 * output count, a crossfade moves it one period back toward alignment, which keeps output length
 * near input length. putSamples only stores input in a circular buffer and getSamples only reads
 * from it, both through transform. All positions count samples since the last reset.
 */
package com.galsalio.android.recorder.fx;

import com.galsalio.android.recorder.ConstantVariables;
import com.galsalio.android.recorder.PitchTracker;
import com.galsalio.sdk.logging.DefaultLogger;

public class PitchBender {

    public static final String TAG = DefaultLogger.makeLogTag(PitchBender.class);

    private float mInputPos, mOutputPos, mCrossfadePos;
    private float mCrossfadeAmt;
    private boolean mIsCrossfading;
    private boolean mIsFlushing;

    private int mCacheIdxOffset;
    private float[] mFqs;
    private float[] mCachedSpeeds = new float[3];
    private boolean mSpeedsCached;

    private short[] mBuffer = new short[ConstantVariables.BUFFER_SIZE];
    private int mInputDataReceived;

    private ISpeedFunction mSpeedFunction = new PitchBenderExaggerate(0);
    private PitchTracker.PitchTrackerInfo mInfo;

    /**
     * A zero averageFq is replaced in place by the geometric mean of fqArr, so the caller's info
     * object is changed; the speed function is then initialised with that value.
     */
    public PitchBender(float[] fqArr, PitchTracker.PitchTrackerInfo info) {
        mFqs = fqArr;
        mInfo = info;

        if (info.averageFq == 0) {
            info.averageFq = getAverageFq(fqArr);
        }

        if (mSpeedFunction != null) {
            mSpeedFunction.init(fqArr, info.averageFq);
        }

        mSpeedsCached = false;
    }

    /**
     * Takes the geometric mean as the exponential of the average log: for 100 and 400 Hz this
     * gives exp(ln 200) = 200. An empty array is logged and yields 0.
     */
    private float getAverageFq(float[] fqArr) {
        float fq = 0;

        if (fqArr.length == 0) {
            DefaultLogger.e(TAG, "fqArr length is zero!");
        } else {
            float logFqTotal = 0;
            for (float rw : fqArr) {
                logFqTotal += Math.log(rw);
            }
            fq = (float) Math.exp(logFqTotal / fqArr.length);
        }

        return fq;
    }

    public void reset() {
        mInputPos = 0;
        mOutputPos = 0;
        mCrossfadeAmt = 0;
        mCrossfadePos = 0;
        mIsCrossfading = false;
        mIsFlushing = false;
        mInputDataReceived = 0;
    }

    public void flush() {
        DefaultLogger.d(TAG, "flush - crossfading=" + mIsCrossfading + " inputPos=" + mInputPos
                + " dataReceived=" + mInputDataReceived + " crossfadepos=" + mCrossfadePos);

        // Ending the crossfade and setting mIsFlushing stops forward jumps in transform, so the
        // remaining buffered input is read through instead of skipped; backward jumps can still
        // happen.
        mIsCrossfading = false;
        mIsFlushing = true;
    }

    public void setSpeedFunction(ISpeedFunction speedFunction) {
        mSpeedFunction = speedFunction;
        speedFunction.init(mFqs, mInfo.averageFq);
        mSpeedsCached = false;
    }

    public void invalidateSpeedFunction() {
        mSpeedsCached = false;
    }

    public void putSamples(short[] in, int inputSize) {
        transform(in, null, inputSize, 0);
    }

    public int getSamples(short[] out, int outputSize) {
        return transform(null, out, 0, outputSize);
    }

    public int getNumAvailableSamples() {
        // The extra one leaves room for the next sample that a fractional read blends with; for
        // 100 received and a read head at 40.5 this gives 59.
        return mInputDataReceived - (int) mInputPos - 1;
    }

    public int transform(short[] in, short[] out, int inputSize, int outputSize) {

        // Frame k is centred at input position k * stepSize + windowSize / 2, which the frame
        // index below inverts.
        final float baseWindow = 0.5f * mInfo.windowSize;
        // sampleRate / fq is one pitch period in samples, e.g. 44100 / 220 ≈ 200.5.
        final float inputLen = mInfo.sampleRate;

        int maxInputPos = mInputDataReceived + inputSize - 1;
        int i;

        for (i = 0; i < outputSize; i++) {
            if (mInputPos > maxInputPos || (mIsCrossfading && mCrossfadePos > maxInputPos)) {
                break;
            }

            if (mIsCrossfading) {
                float val1 = getDataPointFrac(in, mInputPos);
                float val2 = getDataPointFrac(in, mCrossfadePos);
                out[i] = (short) interpolate(val1, val2, mCrossfadeAmt);
            } else {
                out[i] = (short) getDataPointFrac(in, mInputPos);
            }

            // get interpolated fq
            float fiIdx = (mInputPos - baseWindow) / mInfo.stepSize;
            float fiIdxBase = (float) Math.floor(fiIdx);
            float idxLerpAmt = fiIdx - fiIdxBase;
            int fqIdx = (int) fiIdxBase;

            float fq, speed;
            int len = mFqs.length;
            if (fqIdx < 0) { // case for mInputPos < baseWindow
                fq = mFqs[0];
                speed = getSpeed(0);
            } else if (fqIdx >= len - 1) { // after or on the border of the last fq range
                fq = mFqs[len - 1];
                speed = getSpeed(len - 1);
            } else {
                // interpolate fq
                fq = interpolate(mFqs[fqIdx], mFqs[fqIdx + 1], idxLerpAmt);
                speed = interpolate(getSpeed(fqIdx), getSpeed(fqIdx + 1), idxLerpAmt);
            }

            float windowLen = inputLen / fq;

            // update pos
            mInputPos += speed;
            // Input moves by speed while output moves by one, so a speed above 1 raises pitch and
            // lets the read head run ahead.
            mOutputPos++;

            if (mIsCrossfading) {
                mCrossfadePos += speed;
                mCrossfadeAmt += ConstantVariables.CROSSFADE_RATE;

                if (mCrossfadeAmt >= 1) {
                    mIsCrossfading = false;
                    mInputPos = mCrossfadePos;
                }
            } else if (mOutputPos - mInputPos > windowLen * 1.5 && !mIsFlushing) {
                mIsCrossfading = true;
                mCrossfadeAmt = ConstantVariables.CROSSFADE_RATE;
                mCrossfadePos = mInputPos + windowLen;
            } else if (mInputPos - mOutputPos > windowLen * 1.5) {
                mIsCrossfading = true;
                mCrossfadeAmt = ConstantVariables.CROSSFADE_RATE;
                mCrossfadePos = mInputPos - windowLen;
            }
        }

        bufferRemainingInput(in, inputSize);

        return i; // num samples returned
    }

    /**
     * Example: idx 5 fills slots for frames 4, 5 and 6 and returns slot 1; idx 6 then hits slot 2;
     * idx 7 falls outside and refills with frames 6, 7 and 8. Speeds use the output time at
     * refill, not at each read.
     */
    private float getSpeed(int idx) {
        int len = mCachedSpeeds.length;
        int speedIdx = idx - mCacheIdxOffset;

        // invalidate if we're out of the cache window
        if (mSpeedsCached && (speedIdx < 0 || speedIdx >= len)) {
            mSpeedsCached = false;
        }

        // refill cache
        if (!mSpeedsCached) {
            mCacheIdxOffset = idx - 1;
            speedIdx = 1; // original speedIdx was invalid so we need to set it to the correct pos
            // in the cache now
            for (int i = 0; i < len; i++) {
                int fqIdx = mCacheIdxOffset + i;
                if (fqIdx < 0) {
                    continue;
                } else if (fqIdx >= mFqs.length) {
                    break;
                }

                mCachedSpeeds[i] = mSpeedFunction.getSpeed(mFqs[fqIdx], mOutputPos
                        / mInfo.sampleRate);
            }
            mSpeedsCached = true;
        }

        return mCachedSpeeds[speedIdx];
    }

    private float getDataPointFrac(short[] in, float pos) {
        float posBase = (float) Math.floor(pos);
        float posFrac = pos - posBase;
        int posInt = (int) posBase;

        if (posFrac == 0) {
            return getDataPoint(in, posInt);
        } else {
            return interpolate(getDataPoint(in, posInt), getDataPoint(in, posInt + 1), posFrac);
        }
    }

    private short getDataPoint(short[] in, int pos) {
        // if requested pos is a lot earlier than the start of the private buffer just reuse the
        // first item from the buffer
        if (pos < 0) {
            return mBuffer[0];
        } else if (pos < mInputDataReceived) {
            return mBuffer[pos % mBuffer.length];
        } else {
            // in = array of the currently passed in audio data - mInputDataReceived = number of
            // samples the pass in arrays have been starting pos inside the current pass in array
            return in[pos - mInputDataReceived];
        }
    }

    private void bufferRemainingInput(short[] in, int inputSize) {
        int bufferSize = mBuffer.length;
        // Only the last mBuffer.length samples can survive, so copying starts there; e.g. buffer
        // 1000 and input 2500 start at 1500. Each sample goes to its absolute index modulo the
        // length, which matches getDataPoint.
        int startPos = inputSize - bufferSize;

        if (startPos < 0)
            startPos = 0;

        for (int i = startPos; i < inputSize; i++) {
            int bufferPos = (mInputDataReceived + i) % bufferSize;
            mBuffer[bufferPos] = in[i];
        }

        mInputDataReceived += inputSize;
    }

    private static float interpolate(float val1, float val2, float x) {
        return val1 * (1 - x) + val2 * x;
    }

}
