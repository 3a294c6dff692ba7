/*
 * Loads a native library when the class is initialized, and gives out one shared instance whose
 * native state is set up by init with the sample rate and channel count of the first getInstance
 * call. Callers push samples in with putSamples and read results back with getSamples;
 * getNumAvailableSamples and flush also work on that native state. clearInstance releases the
 * native resources and drops the reference, so the next getInstance builds and initializes a fresh
 * instance.
 */
package com.galsalio.android.recorder;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The Soundtouch class.
 */
public final class SoundTouch
{
	// ************************************************************
	// Constants
	// ************************************************************	
	
    /**
     * Logger tag 
     */	
    public static final String TAG = DefaultLogger.makeLogTag(SoundTouch.class);
	
	/** Static instance of the SoundTouch class */
	private static SoundTouch SOUNDTOUCH;
	
	// ************************************************************
	// Loading library
	// ************************************************************
	
	static
	{
		// Prefer the armeabi-v7a build when the device supports it
		if ( hasArchitecture("armeabi-v7a") ) {
			
		    // If the v7a build is missing or cannot be linked, the UnsatisfiedLinkError is caught
		    // and the generic library is loaded instead.
		    try {
		        System.loadLibrary("soundtouch-v7a");
		    }

		    /*
		     * fallback
		     */
		    catch (UnsatisfiedLinkError e) {
		        System.loadLibrary("soundtouch");
		    }

		} else {
			System.loadLibrary("soundtouch");
		}
		
	} 
	
	
	// ************************************************************
	// Methods
	// ************************************************************	
	
	private SoundTouch() {
	}
	
	/**
	 * Singleton instance of the SoundTouch class.
	 * After clearInstance() has been called, init() will be 
	 * called automatically.
	 * 
	 */
	public static SoundTouch getInstance(int sampleRate, int channels) {
		
		// Later calls return the existing instance and ignore their arguments: getInstance(44100,
		// 1) after getInstance(22050, 1) still returns the instance set up at 22050.
		if (null == SOUNDTOUCH) {
			
			SOUNDTOUCH = new SoundTouch();
			SOUNDTOUCH.init(sampleRate, channels);
		}
		
		return SOUNDTOUCH;
	}
	
	/**
	 * Clear instance and frees native resources.
	 */
	public static void clearInstance() {
		
		// Native resources are released before the reference is cleared; calling this with no
		// instance just leaves it null.
		if (null != SOUNDTOUCH)
			SOUNDTOUCH.release();
		
		SOUNDTOUCH = null;
	}
	
	// ************************************************************
	// Helper methods
	// ************************************************************	
	
    private static boolean hasArchitecture(final String requiredArch) {
        boolean has = false;

        if (requiredArch != null) {
            // Before Lollipop only the single primary CPU_ABI is compared; later, every entry of
            // SUPPORTED_ABIS is checked, and a null array counts as empty.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                has = requiredArch.equals(android.os.Build.CPU_ABI);
            } else {
                final List<String> combinedArchitectures = new LinkedList<>();

                if( android.os.Build.SUPPORTED_ABIS != null )
                    combinedArchitectures.addAll(Arrays.asList(android.os.Build.SUPPORTED_ABIS));

                has = combinedArchitectures.contains(requiredArch);
            }
        }

        return has;
    }	
	
	// ************************************************************
	// Native methods
	// ************************************************************		
	
	public final native void init(int sampleRate, int channels);
	public final native void setPitchShift(float pitch);
	public final native void putSamples(short inputBuffer[], int nSamples);
	public final native void flush();
	public final native int getSamples(short outputBuffer[]);
	public final native int getNumAvailableSamples();
	public final native void release();
	
	/**
	 * Uses the whole array length as the sample count.
	 */
	public void putSamples(short inputBuffer[]) {
		putSamples(inputBuffer, inputBuffer.length);
	}
	
}
