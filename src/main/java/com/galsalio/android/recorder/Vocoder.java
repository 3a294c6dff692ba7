/*
 * Java front for a native vocoder: the static block loads four native libraries when the class
 * initializes, and every operation (init, carrier loading, sample input, flush, output, release)
 * is a native method, so no audio state is held in Java fields.
 */
package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Vocoder class is a wrapper of the native vocoder library
 */
public class Vocoder
{
    /**
     * Logger tag 
     */	
    public static final String TAG = DefaultLogger.makeLogTag(Vocoder.class);	
	
	static 
	{
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("ckfft");
		System.loadLibrary("vocoder");
	}
	
	
	public final native void init(int sampleRate);
	public final native void loadCarrierFile(String path);
	public final native int putSamples(short inputBuffer[], short outputBuffer[], int nSamples);
	public final native int putSamplesOffset(short inputBuffer[], short outputBuffer[], int nSamples, int bufferOffset, int n);
	public final native int putSamplesUsingCarrierFile(short outputBuffer[], int nSamples);
	public final native void flush();
	public final native int getSamples(short outputBuffer[]);
	public final native int getNumAvailableSamples();
	public final native void release();
	
}
