package com.galsalio.android.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Recorder class.
 * Will start an AudioRecord instance and read RAW audio samples from the microphone. The samples
 * are then pushed to the encoder when recording, else dropped.
 * 
 * The bufferSize used for reading is the minimum buffer size reported by the OS
 * for the current sample rate / channel / encoding settings.
 */
public class Recorder implements Runnable {
	
    /**
     * Shared logger tag; the lines below hold the rules that matter for changing the recorder
     * thread.
     */
    public static final String TAG = DefaultLogger.makeLogTag(Recorder.class);	
	
    /**
     * Controls the method for smoothing, bigger number = more smoothing.
     * It will affect how fast the level goes to 0 after a speak.
     */
    private final static double SMOOTHING_LEVEL = 0.5;	//! Higher number = Slower fade off
    
	/**
	 * Sampling rates we try to use. We'll try in this order until one
	 * is found working.
	 */
	private int[] mFrequencies = new int[] { 22050, 44100, 16000, 11025, 8000 };
	/**
	 * Set on the recorder thread in run() and read by stopCapturingAudio() on the caller's thread.
	 * It is null until a configuration initializes and is null again after release.
	 */
	private AudioRecord mRecorder;
	private RecorderParams mParams = new RecorderParams();
	private OnRecordListener mListener;	
	
	/**
	 * The recorder thread keeps capturing audio while mIsCapturingAudio is set.
	 * While mIsRecording is set, the captured samples are passed to the encoder,
	 * which is opened by the thread when recording starts.
	 */
    private volatile boolean mIsCapturingAudio = true;
    /**
     * Both flags are volatile because the caller's thread writes them and the recorder thread
     * polls them on every loop pass.
     */
    private volatile boolean mIsRecording = false;
    private String mFileName;
    
    /* Level meter variables */
    private double mMaxLevel = 0.8;
    /**
     * Holds the smoothed RMS between buffers. Only calculateLevel() touches it, and only on the
     * recorder thread.
     */
    private double mSmoothLevel = 0;
    
    private static int COUNTER = 0;
    
    private final AtomicBoolean mCaptureStopPosted = new AtomicBoolean(false);
    
    /**
     * Interface definition for a callback to be invoked when Record events are fired.
     */    
    public interface OnRecordListener {

    	/**
    	 * Called when audio recording has started.
    	 */
    	public void onRecordStarted();
    	
    	/**
    	 * Called to notify current position in recording.
    	 * @param seconds Number of seconds until recording reaches max duration.
    	 */
    	public void onRecordPositionUpdate(int seconds);
    	
    	/**
    	 * Called to notify the current level in the microphone.
    	 * @param level Current microphone level, values are in range [0,1].
    	 */
    	public void onLevelMeterUpdate(double level);
    	
    	/**
    	 * Called when audio recording has stopped.
    	 * @param filename Name of file that was saved
    	 */
    	public void onRecordStopped( String filename );
    	
    	/**
    	 * Called when audio capture has stopped.
    	 */
    	public void onAudioCaptureStopped();
    	
    	/**
    	 * Called to notify that an error occurred.
    	 */
    	public void onRecordError( int errorCode );
    }    

    /**
     * Constructor
     */
	public Recorder(OnRecordListener listener) {
		
		// Store the listener object
		this.mListener = listener;
	}	
	
	/** Initializes the AudioRecorder instance.
	 * Every sample rate is tried in turn until a recorder initializes.
	 * @param p The params (reference that will update the correct buf/hz/ch numbers.
	 * @return an initialized audiorecorder, or null if no configuration worked
	 */
	private AudioRecord initAudioRecorder( RecorderParams p ) {
		
		AudioRecord candidate = null;

		// The order of mFrequencies decides which rate wins. The first rate with a positive min
		// buffer size and an AudioRecord in STATE_INITIALIZED is kept, and later rates are never
		// tried.
		for ( int freq : this.mFrequencies ) {

			/* set global class vars for current config */
			RecorderParams.frequency = freq; // static var
			// The BufferSize logged here comes from the previous attempt (0 on the first pass),
			// because it is read before getMinBufferSize runs.
			String settings = new String(
					"Channels  =" + RecorderParams.channels + "\n" +
					"SampleRate=" + RecorderParams.frequency + "\n" +
					"BufferSize=" + p.bufferSize );				

			/* Try the settings */
			DefaultLogger.d(TAG,
					"Trying out audio configuration:\n" + settings );				
			
			// Any exception, such as the IllegalArgumentException AudioRecord throws for
			// unsupported parameters, only moves on to the next rate.
			try
			{
				/* update buf size according to static vars */
				p.bufferSize = AudioRecord.getMinBufferSize(
						RecorderParams.frequency,
						AudioFormat.CHANNEL_IN_MONO,
	                    RecorderParams.audioEncoding
	                    );

				/* try to create a recorder */
				if (p.bufferSize > 0) {
					candidate = new AudioRecord(
							RecorderParams.source,
							RecorderParams.frequency,
							RecorderParams.channels,
							RecorderParams.audioEncoding,
							p.bufferSize
		                    );
					
					if (null != candidate && 
						 candidate.getState() == AudioRecord.STATE_INITIALIZED )
					{
						// RecorderParams.frequency keeps this rate, so getEncoderParams() later
						// reports the rate actually in use.
						return candidate; // We are done, candidate is initialized
					} else {
						DefaultLogger.w(TAG,
								"recorder not initialized properly, keep trying");
						candidate.release();
					}
                } else {
                	DefaultLogger.w(TAG, "Audio Buffer Size Not Compatible");
				}
				
            } catch (Exception e) {
				/* got here = exception, log it and try the next sample rate. */
            	DefaultLogger.e(TAG,
            			"Exception initializing Audio Recorder, keep trying : " + e.toString());
            }
		} // We loop the sample frequencies
		
		// RecorderParams.frequency is left at the last rate tried, 8000.
		return null; // No working configuration found
		
	} 


	@Override
	public void run() {
		
			// Start recorder thread
			DefaultLogger.d(TAG, "Recorder thread starting");
            // Audio priority helps reads keep pace with capture while the same loop also encodes.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            
            // Get global param instance
    		RecorderParams p = this.mParams;
        	
    		// Initialize the audio recorder
    		mRecorder = initAudioRecorder(p);
    		
    		// Start recording
    		if (null == mRecorder) {
    			
    			// Send error back 
    			onRecordError(0);
    			
    		} else {

        		// Allocate buffer
        		short[] buf = new short[p.bufferSize];
        		
        		// Start recording
                try {
        			mRecorder.startRecording();
                } catch(final IllegalStateException e) {
	                DefaultLogger.e(TAG, "Record Error in startRecording() :" + e.getLocalizedMessage(), e);	                
        			onRecordError(-1);
	            }
        			
        		
        		DefaultLogger.d(TAG, "Record Start");
            	// Built after initAudioRecorder(), so it carries the sample rate that was chosen.
            	EncoderParams encoderParams = mParams.getEncoderParams();	        		
            	Encoder encoder = null;
                    				
        		// Loop until finished
        		try {
	        		// Capture and level metering continue while not recording; only mIsRecording
	        		// decides whether samples reach an encoder. The encoder opens lazily on the
	        		// first pass after startRecording() sets the flag.
	        		while ( mIsCapturingAudio ) {  // != shutdown
	        			/* If we are recording and haven't created encoder */
	        			if (mIsRecording && null == encoder) {
	        				
	        				// mFileName is read only here. Changing it later does not affect the
	        				// open file.
	        				encoder = new Encoder(mFileName, encoderParams);
	        				onRecordStarted();
	        			}
	        			
	        			// Read from recorder
						int read = mRecorder.read(buf, 0, p.bufferSize);
						// Either error code ends capture, and the finally block still stops and
						// releases the AudioRecord.
						if ( read == AudioRecord.ERROR_INVALID_OPERATION ) {
							
							// Send error message
		        			onRecordError( AudioRecord.ERROR_INVALID_OPERATION );
		        			DefaultLogger.e(TAG,
		        					"read() returned AudioRecord.ERROR_INVALID_OPERATION");
		        			// quit
							break;
	        				
	        			} else if ( read == AudioRecord.ERROR_BAD_VALUE ) {
	        				
	        				// Send error message
		        			onRecordError( AudioRecord.ERROR_BAD_VALUE );
		        			DefaultLogger.e(TAG,
		        					"read() returned AudioRecord.ERROR_BAD_VALUE");
		        			// quit
		        			break;

						}
						
						if ( read < 0 ) {
							onRecordError( read );
							break;
						}
						
						/* Pass data to encoder */
						if (null != encoder) {
							// read can be smaller than the buffer, so only that many samples are
							// encoded.
							encoder.encode(buf, 0, read);
						}
						
						/* Calculate level meter value and send */
						double level = calculateLevel( buf, read );
						// One main-thread post per buffer read, whether or not recording.
						onLevelMeterUpdate( level );
	
						/* Stop recording */
						if (null != encoder && !mIsRecording) {
							
	        				DefaultLogger.d(TAG, "Record Stop");
													
							// Fill the buffer with low-level random noise
		        			for (int i = 0; i < read; i++) {
		        				// Values lie in [-100, 100) out of a ±32768 range, about 0.3% of
		        				// full scale.
		        				buf[i] = (short) (int) (Math.random() * 200.0 - 100.0);
		        			}
		        			
		        			// Append the noise buffer 8 times to the end of the recording
		        			for (int i = 0; i < 8; i++) {
		        				// The tail is 8 × read samples. For example, 8 × 1024 = 8192
		        				// samples at 22050 Hz is about 0.37 s.
		        				encoder.encode(buf, 0, read);
		        			}
		        			encoder.close();
		        			// Clearing the encoder lets a later startRecording() open a fresh file
		        			// on a following pass.
		        			encoder = null;
		        			// Sent only after close(), so the listener receives a finished file.
		        			onRecordStopped(mFileName);
							
						}	        				
	        		}
        		} catch(IOException e) {
        			/* got here = exception */
        			DefaultLogger.e(TAG, "Record Error:"+e.getLocalizedMessage());
        			onRecordError(-1);
        			
        		// Finally
        		} finally {
					// An encoder still open here, because capture stopped mid-recording, is closed
					// without a noise tail and without onRecordStopped.
					if (null != encoder) {
						try {
							encoder.close(); 
						} catch(Exception e) {
							DefaultLogger.e(TAG, e);
						}
					}
        			// Stop recorder								
        			mRecorder.stop();
					mRecorder.release();
					// Cleared last; onAudioCaptureStopped is posted only once, by whichever of
					// stopCapturingAudio() or this thread calls it first.
					mRecorder = null;
					// The manager joins this thread when handling this event; since the event is
					// posted, the join waits only for the remaining statements.
					onAudioCaptureStopped();
					DefaultLogger.d(TAG, "Recorder thread ending");					
        		}
        	}
	}

	
	/**
	 * Lets the registered listener know that we started the audio recording
	 */
	private void onRecordStarted() {
		// Every listener call is posted to the main looper, so listeners run on the main thread in
		// posting order. mListener is read when the post runs, so a listener cleared in between
		// receives nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if(mListener != null)
					mListener.onRecordStarted();
			}
		});		
	}
	
	/**
	 * Lets the registered listener know when we stopped the audio recording
	 */
	private void onRecordStopped(final String filename) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if(mListener != null)
					mListener.onRecordStopped(filename);
			}
		});		
	}	
	
	/**
	 * Lets the registered listener know about the error that occurred.
	 * @param code Error code
	 */
	private void onRecordError(final int code) {
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if(mListener != null)
					mListener.onRecordError(code);
			}
		});
	}
	
	/**
	 * Notify the microphone level.
	 */
	private void onLevelMeterUpdate(final double level) {
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if(mListener != null)
					mListener.onLevelMeterUpdate(level);
			}
		});
	}

	/**
	 * Lets the registered listener know when we stopped the audio capture
	 */
	private void onAudioCaptureStopped() {
		if (!mCaptureStopPosted.compareAndSet(false, true))
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if(mListener != null)
					mListener.onAudioCaptureStopped();
			}
		});		
	}	

	/**
	 * Calculates the RMS level of the buffer, smooths it with the previous
	 * level and normalizes it against mMaxLevel, clipped to [0..1].
     * 
	 * @param buf The sample buffer.
	 * @param bufferSize The number of used samples (might be lower than the size)
	 * 
	 * @return The level in the range [0..1]
	 */	
	private double calculateLevel( short[] buf, int bufferSize )
	{
		double level; // New level
		double maxPeak = 0;

		/* handle error if bufferSize is 0, or -1 */
		if (bufferSize <= 0) {
			/**
			 * Do not return 0 because it will cause unnecessary flickering of animations
			 * in case the call to read returns 0 every now and then.
			 **/
			level = mSmoothLevel;
			
		} else {
		
			// Calculate the level meter (RMS of the normalized samples)
			for (int i = 0; i < bufferSize; i++) {
				
	            // Dividing by 0x8000 (32768) maps 16-bit samples into [-1, 1); for example, 16384
	            // becomes 0.5.
	            double sample = (double)buf[i] / 0x8000;
	            maxPeak += sample * sample;
	        }
			// RMS value: silence gives 0 and a full-scale square wave gives 1.0.
			maxPeak = Math.sqrt(maxPeak / bufferSize);
	
			/* Smooth it */
			mSmoothLevel = SMOOTHING_LEVEL * mSmoothLevel + (1 - SMOOTHING_LEVEL) * maxPeak;
			
			/** 
			 * Normalize it according to an arbitrary value
	 		 */
			level = mSmoothLevel / mMaxLevel;
			// Only the upper bound needs clipping, since RMS is never negative. With
			// SMOOTHING_LEVEL 0.5, a previous 0.2 and a new 0.6 smooth to 0.4, and 0.4 / 0.8 gives
			// 0.5. Any smoothed value of 0.8 or more gives 1.
			level = level > 1 ? 1 : level;
		}

		return level;
		
	}
	
	/**
	 * Control thread.
	 */
	private void setAudioCapture(boolean b) {
		// The loop sees this only at its next pass, after the current read() returns.
		this.mIsCapturingAudio = b;
	}		

	/**
	 * Returns true if recorder is currently recording audio.
	 * @return True if recording.
	 */
	public boolean isRecording()
	{
		return this.mIsRecording;
	}
	
	/**
	 * Set path for the recorded audio.
	 * @param filename Path to the output file
	 */
	public void startRecording(String filename) {
				
		/* Save filename */
		this.mFileName = filename;
		
		/* Flag to recorder thread that we started recording */
		this.mIsRecording = true;		
	}
	
	/**
	 * Stop recording and save the recorded audio samples to the specified file
	 */
	public void stopRecording() {
		
		/* Flag to recorder thread that we stopped recording */
		this.mIsRecording = false;
	}		
	
	/**
	 * Stop audio capture
	 */
	public void stopCapturingAudio() {
		
		// Stopping capture while recording skips the noise tail and onRecordStopped; the finally
		// block in run() just closes the encoder.
		DefaultLogger.d(TAG, "stopCapturingAudio");
		
		// If recorder hasn't been created, we have to notify our listener
		// ourselves because run() creates it's own listener callback.
		if(this.mRecorder == null)
		{
			// Let the registered listener know that we are done
			onAudioCaptureStopped();
		}
		
		// Stop recording
		this.mIsRecording = false;
		
		// Stop recording thread
		setAudioCapture(false);
	}
	
	/**
	 * Set new listener
	 */
	public void setListener(OnRecordListener listener) {
		// Callbacks already posted check mListener when they run, so passing null drops any that
		// are still queued.
		this.mListener = listener;
	}		

}
