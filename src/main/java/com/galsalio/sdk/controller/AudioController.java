package com.galsalio.sdk.controller;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;

import com.galsalio.android.recorder.AudioError;
import com.galsalio.android.recorder.IAudioPlayer;
import com.galsalio.android.recorder.RealtimeAudioPlayer;
import com.galsalio.android.recorder.Recorder;
import com.galsalio.android.recorder.RecorderManager;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.controller.AudioController.AudioEvent.EventType;
import com.galsalio.sdk.data.fx.IAudioEffect;
import com.galsalio.sdk.data.fx.IAudioEffectReadyListener;
import com.galsalio.sdk.data.fx.PitchShiftEffect;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.utils.IAudioDebuggerImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central controller to handle all audio recording and playback 
 */
public class AudioController implements AudioManager.OnAudioFocusChangeListener, IAudioPlayer.AudioPlayerListener,
        Recorder.OnRecordListener {

	private static final String TAG = DefaultLogger.makeLogTag(AudioController.class);

    public enum AudioState {
        STOPPED, RECORDING, LOADING_AUDIO, PLAYING, PROCESSING
    }

	/**
	 * Written by public methods and also by the recorder and player callbacks below, which their
	 * section headers say arrive on the recording and audio threads.
	 */
	private volatile AudioState mAudioState = AudioState.STOPPED;
	private boolean mDebugMode = false;
	private boolean mIsCancellingRecording;
	/**
	 * In seconds: getTotalRecordTimeSeconds returns it, and record() passes it to startRecorder.
	 */
	private int mMaxDuration = 30;
	private long mRecordingStartTime;
    private Context mContext;
    private GalsalioConfiguration mConfig;
    private String mTempAudioPath;
    private RecorderManager mRecorderManager;
    private IAudioPlayer mAudioPlayer;
    private IAudioDebuggerImpl mDebugger;
    private AudioData mAudioData;
    private List<AudioEventListener> mAudioListeners = new CopyOnWriteArrayList<AudioEventListener>();
    /**
     * Starts as a pitch shift. setEffect never replaces it with null, but the other methods still
     * check for null.
     */
    private IAudioEffect mEffect = new PitchShiftEffect();
    
    /**
     * Applies from the next record() call, not to a recording already running.
     */
    public void setmMaxDuration(int maxDuration) {
		this.mMaxDuration = maxDuration;
	}


	/**
     * Initialize recorder and player (only once)
     * @param context
     * @param config
     */
    public void init(Context context, GalsalioConfiguration config) {
        // mRecorderManager also serves as the initialized flag, so later calls are ignored even
        // with a different context or config.
        if (mRecorderManager == null) {
            mContext = context;
            mConfig = config;
            // Resolved once. onRecordStopped gives this same path back to the player after every
            // recording.
            mTempAudioPath = mConfig.getTempAudioFile(mContext);
            mRecorderManager = RecorderManager.getInstance(this);
            mAudioPlayer = new RealtimeAudioPlayer(this);
            mAudioPlayer.setTempAudioPath(mTempAudioPath);
            mAudioPlayer.setEffect(mEffect);

            if (mDebugMode) {
                mDebugger = new IAudioDebuggerImpl(context);
                mAudioPlayer.setDebugger(mDebugger);
            }
        }
    }
    
    /**
     * Pause everything and cleanup
     */
    public void release() {
        // it's ok to stop recorder
        mRecorderManager.pause();
        // destroy player (will stop if it's playing)
        mAudioPlayer.destroy();
    }

    /**
     * Resume after a pause or startup
     */
    public void resume() {
        // re-set recorder state so it will be ready to go
        mRecorderManager.resume();
    }


    public boolean isRecording() {
        return mAudioState == AudioState.RECORDING;
    }

    public boolean isPlaying() {
        // Counts LOADING_AUDIO as playing, so a play that is still starting is stopped on focus
        // loss.
        return mAudioState == AudioState.LOADING_AUDIO || mAudioState == AudioState.PLAYING;
    }

    public boolean isLoading() {
        return mAudioState == AudioState.LOADING_AUDIO;
    }

	public boolean isProcessing() {
		// True for every state except STOPPED, including RECORDING and PLAYING.
		// isProcessingCustomAudio covers PROCESSING alone.
		return mAudioState != AudioState.STOPPED;
	}

    public boolean isProcessingCustomAudio() {
        return mAudioState == AudioState.PROCESSING;
    }

	public boolean hasRecording() {
		return mAudioData != null;
	}

    /*
     * This should be called immediately before using the recorder so it can be used by other applications
     */
    protected boolean requestAudioFocus() {
        AudioManager aman = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Requests music-stream focus even when recording.
        int aResult = aman.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return aResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /*
     * This should be called immediately after the recorder is done
     */
    protected void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    ///////////////////////////
    // Recording
    ///////////////////////////
	
	/**
	 * Record to file
     */
	public void record() {
        // Be a good Android citizen, ask for audio focus on new Audio Focus Manager stuff
        if (!requestAudioFocus()) {
            DefaultLogger.w(TAG, "Could not get audio focus");
            // Reports through the recorder error path, so listeners get RECORD_STOP with
            // success=false and the stored recording is dropped.
            onRecordError(0);
            return;
        }

        // Clean up old recordings
        deleteOldRecordings();

        // The current time in milliseconds gives each new recording its own file name.
        String filename = Long.toString(System.currentTimeMillis());
        String outputFile = mConfig.getRecordAudioFile(mContext, filename);

        // Reset before starting, so a cancel from an earlier session cannot discard this
        // recording.
        mIsCancellingRecording = false; //Reset cancel state
        DefaultLogger.d("AudioTest", "creating audio files - " + outputFile + " / " + Environment.getExternalStorageState() + " / " + mContext.getFilesDir().toString());

        mRecorderManager.startRecorder(outputFile, mMaxDuration);
	}

    /**
     * Remove previous recordings
     */
	private void deleteOldRecordings() {
		// Failures here are logged and swallowed, and recording goes ahead. This includes a null
		// array, which makes the loop throw.
		try {
			File[] oldFiles = mConfig.getExistingRecordings(mContext);
			for (File file : oldFiles) {
                DefaultLogger.i(TAG, "deleting file " + file.toString());
				// The delete result is ignored, so a file that cannot be deleted stays on disk.
				file.delete();
			}
		} catch (Exception e) {
			DefaultLogger.e(TAG, "Unable to delete old audio files", e);
		}
	}
	
	/**
	 * Stop recorder.  Use this when you DO want to keep the audio
	 */
	public void stopRecord() {
        mRecorderManager.stopRecorder();
        // Focus is released at once, without waiting for onRecordStopped.
        abandonAudioFocus();
    }


	/**
	 * Stop the recorder.  Use this when you DON'T want to keep the last recording
	 */
	public void cancelRecord() {
        DefaultLogger.d(TAG, "cancelRecord");
		// Must be set before stopRecord so that onRecordStopped sees it and discards the file.
		mIsCancellingRecording = true;
		stopRecord();
	}
	
    ///////////////////////////
    // Playback
    ///////////////////////////

    public void play() {
        // Does nothing until a recording exists.
        if (mAudioData != null && mAudioData.filename != null) {
            play(mAudioData.filename);
        }
    }
	
	/**
	 * Play a custom audio file
	 * @param filename
	 */
	protected synchronized void play(final String filename) {

        String effectStr = "no effect";
        if (mEffect != null) {
            effectStr = mEffect.getType() + " ready?=" + mEffect.isEffectReady();
        }
        DefaultLogger.i(TAG, "play - " + filename + "  state=" + mAudioState + "  effect=" + effectStr);
        // Ignored unless STOPPED, and no event is sent in that case.
        if (mAudioState == AudioState.STOPPED) {

            // Be a good Android citizen, ask for audio focus on new Audio Focus Manager stuff
            if (!requestAudioFocus()) {
                DefaultLogger.w(TAG, "Could not get audio focus");
                // Dispatches PLAY_ERROR and leaves the state STOPPED.
                onAudioError(null);
                return;
            }

			// Set before waiting on the effect, so repeated play calls are ignored during the
			// wait.
			mAudioState = AudioState.LOADING_AUDIO;
			dispatchEvent(EventType.PLAY_LOADING);

            // Wait until the effect is ready before playing
            if (mEffect != null && mEffect.isEffectReady() == false) {
                mEffect.setEffectReadyListener(new IAudioEffectReadyListener() {
                    @Override
                    public void onEffectReady() {
                        doPlay(filename);
                    }
                });
            } else {
                doPlay(filename);
            }

		}
	}

    private void doPlay(String filename) {
        mAudioPlayer.playAudio(Uri.parse(filename));
    }

    public void stopPlayback() {
        // Does not change the state. It returns to STOPPED only when the player calls back with
        // finished or error.
        mAudioPlayer.stopAudio();
        abandonAudioFocus();
    }

    ///////////////////////////
    // Audio Effect
    ///////////////////////////

	public void setEffect(IAudioEffect effect) {
        // Null and the current instance are ignored. A new effect is prepared against the current
        // recording straight away.
        if (effect != null && effect != mEffect) {
            mEffect = effect;
            if (mAudioPlayer != null) {
                mAudioPlayer.setEffect(effect);
            }
            preprocessAudioEffect();
        }
	}

    public IAudioEffect getEffect() {
        return mEffect;
    }

    public void setEffectLevel(float level) {
        if (getEffect() != null) {
            getEffect().setLevel(level);
        }
    }

    public float getEffectLevel() {
        return getEffect() == null ? 0 : getEffect().getLevel();
    }

    /**
     * Preprocessing of current audio effect.  This will occur on background task after audio is recorded
     */
    private void preprocessAudioEffect() {
        // Nothing is prepared before a recording exists. Every path that sets mAudioData calls
        // this again.
        if (mAudioData != null && mAudioData.filename != null) {
            mEffect.prepareEffectIfNecessary(mContext, mAudioData.filename);
        }
    }

	public int getTotalRecordTimeSeconds() {
		return mMaxDuration;		
	}

    ///////////////////////////
    // RecorderManager.OnRecordListener methods - called from rec thread
    ///////////////////////////
		
	@Override
	public void onRecordError(int error) {
        DefaultLogger.e(TAG, "onRecordError - " + error);
        mAudioState = AudioState.STOPPED;
        mAudioData = null;

		AudioEvent event = new AudioEvent(EventType.RECORD_STOP);
		event.success = false;
		dispatchEvent(event);
	}
	
	@Override
	public void onRecordStarted() {
		mRecordingStartTime = System.currentTimeMillis();
		mAudioState = AudioState.RECORDING;
		dispatchEvent(EventType.RECORD_START);
	}
	
	@Override
	public void onRecordStopped(String path) {
        DefaultLogger.i(TAG, "onRecordStopped - filename=" + path + " cancelling=" + mIsCancellingRecording);

		// Wall-clock time from onRecordStarted to this callback, narrowed to int.
		int audioDurationMillis = (int)(System.currentTimeMillis() - mRecordingStartTime);
		mAudioState = AudioState.STOPPED;

		// Now that the recorder is done, you can reset output to use the track data thing
		mAudioPlayer.setTempAudioPath(mTempAudioPath);

		AudioEvent event = new AudioEvent(EventType.RECORD_STOP);
		// A null path or a cancel both fail. cancelledByUser tells a user cancel apart from a
		// recorder failure.
		if (path != null && !mIsCancellingRecording) {
			mAudioData = new AudioData(path, null, audioDurationMillis);
			event.recordedAudio = mAudioData;
			event.success = true;

            preprocessAudioEffect();
        } else {
			mAudioData = null;
			event.cancelledByUser = mIsCancellingRecording;
			event.success = false;
		}
        // Cleared before dispatch, so a listener that starts a new recording begins with a clean
        // flag.
        mIsCancellingRecording = false;
		dispatchEvent(event);
	}

    /**
     * Save a custom recording (either captured on another thread, or already existing on device).  Save it to the temp audio path so we can
     * play it back immediately
     * @param path
     * @param totalDuration
     */
    public void setCustomRecording(String path, long totalDuration) {
        DefaultLogger.i(TAG, "onRecordStopped - filename=" + path + " cancelling=" + mIsCancellingRecording);
        // PROCESSING holds only while processAudio runs on the calling thread.
        mAudioState = AudioState.PROCESSING;
        if (path != null) {
            mAudioPlayer.processAudio(Uri.parse(path));
        }
        mAudioState = AudioState.STOPPED;

        AudioEvent event = new AudioEvent(EventType.RECORD_STOP);
        if (path != null && !mIsCancellingRecording) {
            // Narrowed to int because AudioData takes an int duration.
            mAudioData = new AudioData(path, null, (int)totalDuration);
            event.recordedAudio = mAudioData;
            event.success = true;

            preprocessAudioEffect();
        } else {
            mAudioData = null;
            event.cancelledByUser = mIsCancellingRecording;
            event.success = false;
        }
        mIsCancellingRecording = false;
        dispatchEvent(event);

    }

	@Override
	public void onRecordPositionUpdate(int seconds) {
		AudioEvent event = new AudioEvent(EventType.RECORD_SECONDS_LEFT);
		event.seconds = seconds;
		dispatchEvent(event);
	}
	
	@Override
	public void onLevelMeterUpdate(double fraction) {
		AudioEvent event = new AudioEvent(EventType.AUDIO_LEVEL);
		event.level = fraction;
		dispatchEvent(event);
	}

    @Override
    public void onAudioCaptureStopped() {

    }

    ///////////////////////////
    // AudioPlayerListener methods - (called from audio thread)
    ///////////////////////////

    @Override
	public void onAudioPlaybackStarted() {
        DefaultLogger.i(TAG, "onAudioPlaybackStarted");

		// mDebugger exists only if debug mode was on during init.
		if (mDebugMode && mDebugger != null) {
			mDebugger.start();
		}

		mAudioState = AudioState.PLAYING;
		dispatchEvent(EventType.PLAY_START);
	}
	
	@Override
	public void onAudioPlaybackFinished() {
        DefaultLogger.i(TAG, "onAudioPlaybackFinished");

		if (mDebugMode && mDebugger != null) {
			mDebugger.stop();
		}
		
		mAudioState = AudioState.STOPPED;
		abandonAudioFocus();
		dispatchEvent(EventType.PLAY_STOP);
	}
	
	@Override
	public void onAudioError(AudioError err) {
		// err is not passed on. Listeners get PLAY_ERROR with no detail.
		mAudioState = AudioState.STOPPED;
		abandonAudioFocus();
		dispatchEvent(EventType.PLAY_ERROR);
	}

    /**
     * This can be called as a remedy to last-ditch attempt to free up mic from another process
     */
    public void onMicrophonePlugged() {
        DefaultLogger.d(TAG, "onMicrophonePlugged isrecording=" + isRecording());

        resetRecorderManager();
    }

    public void resetRecorderManager() {
        // destroy recorder, then create new one with old manager objects (notification + handler)
        if (mRecorderManager != null) {
            // Does nothing before init.
            mRecorderManager.resetRecorder();
        }
    }


    ///////////////////////////
	// Bookkeeping
	///////////////////////////

	public static class AudioEvent {
		public EventType type;
		public boolean success;
        public AudioData recordedAudio;
		public double level;
		public int seconds;
        public boolean cancelledByUser;

        public AudioEvent(EventType type) {
            this.type = type;
        }
		
		@Override
		public String toString() {
			return "[AudioEvent " + type.toString() + " - success=" + success + "]";
		}
		
		public enum EventType {
			PLAY_LOADING,
			PLAY_START,
			PLAY_STOP,
			RECORD_START,
			RECORD_STOP,
			AUDIO_LEVEL,
            RECORD_SECONDS_LEFT,
			PLAY_ERROR,
            /**
             * Raised from the player's level meter, whereas AUDIO_LEVEL comes from the recorder.
             */
            PRE_AUDIO_LEVEL
		}
	}

    public AudioData getAudioData() {
        return mAudioData;
    }

    public void setAudioData(AudioData audio) {
        this.mAudioData = audio;
        // Passing null is allowed. It just skips effect preparation.
        preprocessAudioEffect();
    }

	///////////////////////////
		
	public static interface AudioEventListener {
		void onAudioEvent(AudioController controller, AudioEvent event);
	}
	
	private void dispatchEvent(EventType eventType) {
		dispatchEvent(new AudioEvent(eventType));
	}
	
	private void dispatchEvent(AudioEvent event) {
		// Listeners run synchronously on whichever thread raised the event. Iteration runs over a
		// snapshot, so adding or removing a listener meanwhile does not disturb it.
		for (AudioEventListener listener : mAudioListeners) {
			listener.onAudioEvent(this, event);
		}
	}
	
	/**
	 * Add an audio event listener
	 * @param listener
	 */
	public void addListener(AudioEventListener listener) {
		// A listener that is already registered, by equals, is not added a second time.
		if (!mAudioListeners.contains(listener)) {
			mAudioListeners.add(listener);
		}
	}

    /**
     * Remove an audio event listener
     * @param listener
     */
	public void removeListener(AudioEventListener listener) {
		mAudioListeners.remove(listener);
	}

    /**
     * When another application has acquired audio focus on the device
     * @param focusChange
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        DefaultLogger.i(TAG, "onAudioFocusChange " + focusChange);
        // Every focus-loss constant is negative. Gains are ignored, and nothing resumes when focus
        // comes back.
        if (focusChange < 0) { // This means we LOST the audio focus
            // Stop the recording / playback so they can use the audio
            if (isRecording()) stopRecord();
            if (isPlaying()) stopPlayback();
        }
    }

    @Override
    public void onAudioLevelMeterUpdate(double level) {
        AudioEvent event = new AudioEvent(EventType.PRE_AUDIO_LEVEL);
        event.level = level;
        dispatchEvent(event);
    }
}
