package com.galsalio.android.recorder;

public class CricketFFT {

    /**
     * Static, so the one-instance rule covers all instances, but only initSafe and releaseSafe
     * read or change it.
     */
    private static boolean isInited;

    static {
        // Loaded once with the class; if the native library is missing, class initialization fails
        // before any FFT call.
        System.loadLibrary("ckfft");
        isInited = false;
    }

    /**
     * use this function for easy access to the FFT (output arrays have samples.length / 2 + 1 entries)
     * 
     * @param samples
     *            raw audio sample input
     * @return amplitudes and phases
     */
    public float[][] easyfft(float[] samples) {
        // how much entries do we need
        int mainArraySize = samples.length;
        // A real FFT of n samples gives n/2+1 bins, from DC up to Nyquist; for example, 1024
        // samples give 513 entries.
        int initSize = mainArraySize / 2 + 1;
        // Native state is set up and torn down inside this call without touching isInited.
        init(mainArraySize);
        float[] amps = new float[initSize];
        float[] phases = new float[initSize];
        rfft(samples, amps, phases);
        float[][] indata = { amps, phases };
        // The result arrays are Java-owned, so native state can be released before returning them.
        release();
        return indata;
    }

    /**
     * initializes the native FFT for the given size; only one instance may be initialized at a time
     * 
     * @param size
     *            how big your buffers will be
     * @throws ExceptionInInitializerError
     *            if another instance is already initialized
     */
    public synchronized void initSafe(int size) throws ExceptionInInitializerError {
        // A second initSafe without a releaseSafe in between throws instead of re-initializing.
        if (isInited)
            throw new ExceptionInInitializerError("Only one instance of CricketFFT is allowed at a time");
        isInited = true;
        init(size);
    }

    /**
     * The flag is cleared only after the native release, so the next initSafe starts from released
     * state.
     */
    public synchronized void releaseSafe() {
        release();
        isInited = false;
    }

    /** size if the input values that this class should expect */
    protected final native void init(int size);

    /**
     * @param indata
     *            input audio samples
     * @param outD
     *            output amplitude of indata
     * @param outR
     *            output phase angle of indata
     */
    public final native void rfft(float[] indata, float[] outD, float[] outR);

    /**
     * 
     * @param indata
     *            output
     * @param amps
     *            amplitudes
     * @param angles
     *            angles
     */
    public final native void irfft(float[] indata, float[] amps, float[] angles);

    protected final native void release();

}
