package com.galsalio.android.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder.AudioSource;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Wrapper class for the RecorderParams.
 * Fields hold the defaults.
 */
public class RecorderParams {
	
    /**
     * Logger tag 
     */	
    public static final String TAG = DefaultLogger.makeLogTag(RecorderParams.class);
	
	/**
	 * Default source is the mobile microphone
	 */
	public static int source = AudioSource.MIC;
			
	//! Audio sample rate
    public static int frequency = 22050;		//! sample rate

    //! Audio encoding is 16 bit PCM
    public static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * These static fields are shared by every instance, and initAudioRecorder() overwrites
     * frequency with each rate it tries.
     */
    public static int channels = 1;
    
    //! Buffer size
    public int bufferSize = 0; // will get filled when initializing the audio recorder

	/**
	* Debug print.
	*/
	@Override
	public String toString() {

		String txt = "RecorderParams [" +
			"bufferSize=" + bufferSize + ", " +
			"source=" + source + ", " +
			"frequency=" + frequency + ", " +
    		"audioEncoding=" + audioEncoding + ", " +
    		"channels=" + channels + "]";
		
		return txt;
	}
	
	/**
     * Initiate the Recorder Parameters.
     */
	public RecorderParams() {
		
	}
	
	/**
	 * Build a new instance of {@link EncoderParams} based on this instance.
	 * 
	 * @return New instance
	 */
	public EncoderParams getEncoderParams() {
		
		EncoderParams encoderParams = new EncoderParams();
		// Reads the static fields, so the result reflects the rate chosen by the latest
		// initAudioRecorder() run.
		encoderParams.sampleRate = this.frequency;
		encoderParams.channels = this.channels;
		
		return encoderParams;
	}
}
