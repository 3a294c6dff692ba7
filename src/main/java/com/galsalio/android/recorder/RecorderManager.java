package com.galsalio.android.recorder;

import android.os.CountDownTimer;

import com.galsalio.android.recorder.Recorder.OnRecordListener;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Recorder wrapper to manage the recorder thread
 * Handles the timing of the recorder by using a CountDownTimer.
 * 
 * Creating the recorder will start a record thread that constantly
 * reads pcm data in the Recorder instance.
 * Calling startRecorder() will pass the output path
 * to the Recorder instance
 * Calling stopRecorder() will disable further pcm input storage to the file.
 */
public class RecorderManager implements Recorder.OnRecordListener {

	/** Static instance */
	private static RecorderManager SINGLETON;
	
	/**
	 * Recorder manages all the state
	 */
	private enum RecordState {
		NONE,
		CREATED,
		RECORDING,
		DESTROYING,
		RECORD_STARTING,
		RECORD_STOPPING
		};
	
	/** The recording instance */
	private Recorder mRecorder = null;
	/**
	 * mState is where the recorder is, and mRequestedState is where callers want it. Callbacks
	 * compare the two to chain the next step.
	 */
	private RecordState mState = RecordState.NONE;
	private RecordState mRequestedState = RecordState.NONE;
	private OnRecordListener mListener;
	/**
	 * Held during a reset and installed only in onAudioCaptureStopped. mListener stays null
	 * meanwhile, so the old recorder's final events go nowhere.
	 */
	private OnRecordListener mNewListener;
	
	private String mRequestedRecordFilename;
	
	/** Timer functionality */
	private CountDownTimer mTimer;
	private int mMaxDuration = 30;
	
	/** The thread that reads the PCM data from AudioRecord instance and writes to encoder */
	private Thread mThread;
	
	/** Logger tag */
	public static final String TAG = DefaultLogger.makeLogTag(RecorderManager.class);
	
	// Prevent instantiation. Use getInstance
	private RecorderManager() {
	}
	
	/*
	 * Singleton getInstance()
	 */
	public static RecorderManager getInstance(OnRecordListener listener) {
		// There is no locking. Recorder delivers its callbacks on the main looper, and this state
		// has no other guard.
		if (null == SINGLETON) {
			SINGLETON = new RecorderManager();
		}
		// Every getInstance() call resets, so an active recorder is torn down and rebuilt even
		// when the listener is unchanged.
		SINGLETON.resetWithListener(listener); // Update with listener
		return SINGLETON;
	}
	
    // Sets the listener that receives the recorder events
	public void setListener(OnRecordListener listener) {
		mListener = listener;
	}
	
	public void resetWithListener(OnRecordListener listener) {
		mListener = null; // make sure no events arrive while resetting
		if (mState == RecordState.NONE) {
			mListener = listener;
		} else {
			mNewListener = listener;
			resetRecorder();
		}
	}
	
	/**
	 * Pauses the recording
	 */
	public void pause() {
		DefaultLogger.i(TAG, "pause");
		destroyRecorder();
	}
	
	/**
	 * Resumes from previous pause
	 */
	public void resume() {
		DefaultLogger.i(TAG, "resume");
		createRecorder();
	}
	

	public void startRecorder(String filename, int maxSeconds) {
		
		// Set duration
		mMaxDuration = maxSeconds;
		
		// Set final state
		mRequestedState = RecordState.RECORDING;

		DefaultLogger.d(TAG, "startRecorder - mState=" +mState.toString() +"  requested=" +mRequestedState.toString());
		
		// Check state
		if (mState == RecordState.NONE) {
			// recorder not created, create it now
			createRecorder();
			mRequestedState = RecordState.RECORDING;
		}
		
		// createRecorder() sets CREATED synchronously, so a start from NONE proceeds at once while
		// the thread is still initializing; the encoder opens when the thread sees the flag.
		if (mState == RecordState.CREATED) {
			mRequestedRecordFilename = null; // clear any pending recording
			mRecorder.startRecording(filename);
			// RECORDING is set only by onRecordStarted, after the encoder is open.
			mState = RecordState.RECORD_STARTING;
			
			// Start timer
			startTimer(maxSeconds);
		} else {
			DefaultLogger.w(TAG, "startRecorder : could not start, currently " +mState.toString());
			if (mState == RecordState.DESTROYING  || mState == RecordState.RECORD_STOPPING) {
				// wait until destroying is finished, then re-create the recorder
				mRequestedRecordFilename = filename;
				
				// Resume from pause
				DefaultLogger.i(TAG, "resume");
				createRecorder(); // Resume
				mRequestedState = RecordState.RECORDING;
			}
		}
	}

	public void stopRecorder() {
		
		// After destroyRecorder() the request stays NONE, so a stop does not revive the recorder.
		if (mRequestedState != RecordState.NONE)
			mRequestedState = RecordState.CREATED;

		DefaultLogger.d(TAG, "stopRecorder - mState=" +mState.toString() +"  requested=" +mRequestedState.toString());
		if (mState == RecordState.RECORDING) {
			mState = RecordState.RECORD_STOPPING;
			// The thread finishes the file and reports onRecordStopped, which returns the state to
			// CREATED.
			mRecorder.stopRecording();
		} else {
			DefaultLogger.w(TAG, "stopRecorder : could not stop, currently " +mState.toString());
		}

	}

	/**
	 * Returns true if the recorder is recording audio.
	 * @return True if recorder is recording, false otherwise.
	 */
	public boolean isRecording() {
		if (mRecorder == null)
			return false;
		else
			return mRecorder.isRecording();
	}	
	
	// ****************************************************************
	// Recorder interface
	// ****************************************************************
	
	@Override
	public void onRecordPositionUpdate(int secondsRemaining) {
	}

	@Override
	public void onLevelMeterUpdate( double level ) {
		
		if (null != mListener) {
			mListener.onLevelMeterUpdate(level);
		}
	}

	@Override
	public void onRecordStarted() {
		mState = RecordState.RECORDING;
		DefaultLogger.d(TAG, "onRecordStarted - mState=" +mState.toString() +"  requested=" +mRequestedState.toString());
		
		if (null != mListener) {
			mListener.onRecordStarted();
		}
		// A stop issued during RECORD_STARTING was only logged; it is replayed here once the start
		// completes.
		if (mRequestedState == RecordState.CREATED) {
			// someone disabled the recorder while starting it. So stop it.
			stopRecorder();
		}
	}
	
	@Override
	public void onRecordStopped(String filename) {
		
		mState = RecordState.CREATED;
		DefaultLogger.d(TAG, "onRecordStopped - state=" +mState.toString() +"  requested=" +mRequestedState.toString());
		
		stopTimer(); // Stop timer
		
		if (null != mListener) {
			mListener.onRecordStopped(filename);
		}
		
		if (mRequestedState == RecordState.RECORDING) {
			// someone started the recorder while it was stopping it. So start recorder again.
			startRecorder(mRequestedRecordFilename, mMaxDuration);
		}
	}
	
	@Override
	public void onRecordError(int code) {
		DefaultLogger.e(TAG, "onRecordError");
		destroyRecorder();
		if (null != mListener) {
			mListener.onRecordError(code);
			mListener.onRecordPositionUpdate(mMaxDuration);
		}
	}		
	
	@Override
	public void onAudioCaptureStopped() {
		
		DefaultLogger.d(TAG, "onAudioCaptureStopped - mState=" +mState.toString() +"  requested=" +mRequestedState.toString());
		try {
			// Posted from the thread's finally block, so this join returns after the thread's last
			// few statements.
			mThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DefaultLogger.d(TAG, "mThread join complete");
		
		mThread = null;
		mRecorder.setListener(null);
		mRecorder = null;
		if (null != mListener) {
			mListener.onAudioCaptureStopped();
		}
		mState = RecordState.NONE;
		if (null != mNewListener) {
			mListener = mNewListener;
			mNewListener = null;
		}
		// Replays the request recorded while destroying. CREATED re-creates; RECORDING re-creates
		// and starts with the saved file name and duration; NONE (after pause) stays down.
		if (mRequestedState == RecordState.CREATED)
			createRecorder();
		else if (mRequestedState == RecordState.RECORDING) {
			createRecorder();
			startRecorder(mRequestedRecordFilename, mMaxDuration);
		}
	}
	
	// ****************************************************************
	// Private methods
	// ****************************************************************		
	
	/**
	 * Creates the Recorder instance. This will also create and start
	 * the audio recording thread.
	 */
	private void createRecorder() {
		// Overwrites any pending RECORDING request.
		mRequestedState = RecordState.CREATED;
		DefaultLogger.d(TAG, "createRecorder - mState=" +mState.toString() +"  requested=" +mRequestedState.toString());
		
		// Check state
		if (mState == RecordState.DESTROYING) {
			// Can't create because previous recorder object is
			// being destroyed
			DefaultLogger.w(TAG, "Cannot create recorder, still destroying old recorder!");
			
		} else if (mState != RecordState.NONE) {
			DefaultLogger.w(TAG, "Recorded already created");
		} else {
		
			// Create Recorder
			DefaultLogger.d(TAG, "createRecorder");
			mRecorder = new Recorder(this);
			mThread = new Thread(mRecorder);
			mThread.start();
			
			// CREATED is set as soon as the thread starts, before the AudioRecord exists. An init
			// failure arrives later as onRecordError.
			mState = RecordState.CREATED;
		}
	}	
	
	/**
	 * Breaks the audio record thread. When the record thread ends
	 * it will close any open audio file.
	 */
	private void destroyRecorder() {
		// A NONE request keeps onAudioCaptureStopped from creating a new recorder unless something
		// asks again, as resetRecorder() does.
		mRequestedState = RecordState.NONE;
		DefaultLogger.d(TAG, "destroyRecorder - mState=" +mState.toString() +"  requested=" +mRequestedState.toString());
		if (mState == RecordState.DESTROYING || mState == RecordState.NONE) {
			return;
		}
		stopTimer(); // Stop timer
		
		mState = RecordState.DESTROYING;
		// DESTROYING lasts until onAudioCaptureStopped.
		mRecorder.stopCapturingAudio();
	}
	
	/**
	 * Helper for resetting the recorder. The old instance is destroyed
	 * first and a new one is requested; it is created once the old
	 * instance has finished stopping.
	 */
	public void resetRecorder() {
		DefaultLogger.d(TAG, "resetRecorder");
		destroyRecorder();
		createRecorder();
	}

	// ****************************************************************
	// Extra methods
	// ****************************************************************	
	
	/**
	 * Starts the timer
	 * @param totalDuration Total time in seconds.
	 */
	private void startTimer(int totalDuration) {
    	
    	// Ticks every 500 ms. onTick rounds the remaining milliseconds to seconds: 29600 becomes
    	// 30 and 29400 becomes 29.
    	mTimer = new CountDownTimer(totalDuration*1000, 500) {
    		
    	     @Override
    	     public void onTick(long millisUntilFinished) {
    	    	 if( mListener != null )
    	    		 mListener.onRecordPositionUpdate( Math.round(millisUntilFinished/1000.0F) );
    	     }
    
    	     @Override
    	     public void onFinish() {
    	         if( mListener != null )
    	    		 mListener.onRecordPositionUpdate(0); // 00:00
    	    	 // Stops as if the caller had; with maxSeconds 30 this fires about 30 s after
    	    	 // startRecorder().
    	    	 stopRecorder();
    	     }
    	  };
    	  mTimer.start();    	
	}
	
	/**
	 * Stops the timer
	 */
	private void stopTimer() {
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}


}
