/*
 * Plays a decoded file through AudioTrack on a background HandlerThread, optionally passing the
 * samples through an IAudioEffectLogic, and computes smoothed level-meter values for a file.
 * playAudio runs one PlaybackTask at a time: mPlayer stays set until onPlaybackFinished runs on
 * the main looper, so a second call made while playing does nothing. stopAudio only sets a
 * volatile flag, which the playback loop checks after each block. Finish, error and level
 * callbacks are posted to the main looper, while onAudioPlaybackStarted is called on the caller's
 * thread before the task is posted.
 */
package com.galsalio.android.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;

public class RealtimeAudioPlayer implements IAudioPlayer {

	/**
	 * Weight of the moving average in calculateLevel: half the old value, half the new RMS.
	 */
	private static final double SMOOTHING_LEVEL = 0.5;
	public static final String TAG = DefaultLogger.makeLogTag(RealtimeAudioPlayer.class);
	private PlaybackTask mPlayer;
	private AudioPlayerListener mListener;
	private IAudioDebugger mDebugger;
	private IAudioEffectLogic mRequestedEffect;
	private HandlerThread mThread;
	private HandlerThread mProcessingThread;

	private ProcessAudioTask mAudioProcessor;
	/**
	 * Smoothed RMS that maps to full scale; scaled levels above 1.0 are capped.
	 */
	private double mMaxLevel = 0.8;
	/**
	 * Carries the smoothed level across blocks and across calls, because only calculateLevel ever
	 * writes it.
	 */
	private double mSmoothLevel = 0.0;
	
	
	public RealtimeAudioPlayer(AudioPlayerListener listener) {
		mListener = listener;
	}
	
	@Override
	public void playAudio(Uri uri) {
		DefaultLogger.d(TAG, "playAudio - " +  (mPlayer != null) + "  uri=" + uri.toString());
		// mPlayer is cleared only in onPlaybackFinished, so calls made before that are ignored.
		if (mPlayer == null) {
			// Created on first use and reused for later playbacks until destroy() quits it.
			if (mThread == null) {
				mThread = new HandlerThread("playback", Process.THREAD_PRIORITY_AUDIO);
				mThread.start();
			}
			mPlayer = new PlaybackTask(uri.getPath());
			
			if (mListener != null) {
				mListener.onAudioPlaybackStarted();
			}
			new Handler(mThread.getLooper()).post(mPlayer);
		}
	}

	@Override
	public void stopAudio() {
		if (mPlayer != null) {
			// The loop checks this once per decoded block, so the current block is still written
			// before it returns.
			mPlayer.stopPlayback = true;
		}
	}
	@Override
	public void destroy() {
		stopAudio();
		if (mThread != null) {
			// Ends the playback looper; because mThread is then null, the next playAudio creates a
			// new thread.
			mThread.quit();
			mThread = null;
		}
	}

	/**
	 * Runs on the main looper: the finish callback always comes first, and the error follows only
	 * on failure. Clearing mPlayer lets the next playAudio start.
	 */
	private void onPlaybackFinished(boolean success) {
		if (mListener != null) {
			mListener.onAudioPlaybackFinished();
			if (!success) {
				mListener.onAudioError(new AudioError(
						ConstantVariables.ERRORCODE_AUDIO_PLAYBACK,
						"Error in audio playback"));
			}
		}
		mPlayer = null;
	}

	private void onProcessingFinished() {
		mAudioProcessor = null;
	}

	private class PlaybackTask implements Runnable {
		private String inputFilename;
		private IAudioEffectLogic playbackEffect;
		/**
		 * Written by stopAudio on the caller's thread and read on the playback thread, hence
		 * volatile.
		 */
		public volatile boolean stopPlayback = false;
		
		public PlaybackTask(String inputFile) {
			inputFilename = inputFile;
		}
		
		@Override
		public void run() {
			final boolean success = playbackAudio();
			// Completion is posted to the main looper, so the listener callbacks and the mPlayer
			// reset happen there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onPlaybackFinished(success);
				}
			});
		}
		
		/**
		 * Returns true when the input is fully written or stopped early, and false on IOException
		 * or when the AudioTrack fails to initialise.
		 */
		public boolean playbackAudio() {
			short[] data = new short[4096];
			short[] converted = new short[2048];
			boolean playing = false;

			Decoder d = null;
			AudioTrack at = null;

			// Snapshot of the requested effect, so a setEffect call during playback leaves this
			// run unchanged.
			playbackEffect = mRequestedEffect;
			try {
				d = new Decoder(inputFilename);

				int sampleRate = d.getInfo().sampleRate;
				// Only a count of 2 maps to stereo; any other channel count plays as mono.
				int channelConfig = d.getInfo().channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				at = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

				if (playbackEffect != null) {
					playbackEffect.init(sampleRate, d.getInfo().channels);
				}

				// Reads up to 4096 samples. A count of 0 or less skips the loop, so an empty file
				// writes nothing and still returns true.
				int samples = d.read(data);

				if(samples == 0 ||at.getState() != AudioTrack.STATE_INITIALIZED ){
					DefaultLogger.w(TAG, "audio playback fail " +
							"state="+at.getState()+ " samples="+ samples);
				}

				if (at.getState() == AudioTrack.STATE_INITIALIZED) {
					while (samples > 0) {
						// With an active effect, samples are pushed in and pulled out in
						// 2048-sample blocks only while a whole block is ready. The rest waits for
						// later input or the final flush.
						if (playbackEffect != null && !playbackEffect.isEffectOff()) {
							playbackEffect.putSamples(data, samples);
							if (mDebugger != null) {
								mDebugger.logSamples(data, samples, true);
							}
							while (playbackEffect.getNumAvailableSamples() >= converted.length) {
								int samplesConverted = playbackEffect.getSamples(converted);	
								if (mDebugger != null) {
									mDebugger.logSamples(converted, false);
								}
								at.write(converted, 0, samplesConverted);
								// Playback starts after the first write; the playing flag keeps
								// play() from being called again.
								if (!playing) {
									at.play();
									playing = true;
								}
							}
						} else {
							at.write(data, 0, samples);
							if (!playing) {
								at.play();
								playing = true;
							}
						}
						// An early stop returns true without draining the effect; the finally
						// block still closes the decoder and releases the track.
						if (stopPlayback) {
							return true; 
						} 
						samples = d.read(data);
					}
					// After the input ends, the effect is flushed and drained in blocks of up to
					// 2048 samples until it reports none available or a stop is requested.
					if (playbackEffect != null) {
						// drain whatever the effect still holds
						playbackEffect.flush();
						do {
							int available = playbackEffect.getNumAvailableSamples();
							if (available <= 0) {
								at.flush();
								break;
							} else {
								samples = playbackEffect.getSamples(converted);
								at.write(converted, 0, samples);
								if (!playing) {
									at.play();
									playing = true;
								}
							}
						} while (!stopPlayback);
					}
					return true;
				}
			} catch (IOException e) {
				DefaultLogger.e(TAG, "exception in playback loop : " + e.toString(), e);
			} finally {
				// Cleanup runs on every path, including an early stop and exceptions; failures in
				// close or release are only printed.
				if (d != null) {
					try {
						d.close();
					} catch (IOException e) {						
						e.printStackTrace();
					}
				}
				try {
					if (at != null) {
						at.release();
					}
					playbackEffect.release();
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	@Override
	public void setTempAudioPath(String tempAudioPath) {

	}

	@Override
	public void setDebugger(IAudioDebugger debugger) {
		mDebugger = debugger;
	}

	@Override
	public void setEffect(IAudioEffectLogic effect) {
		mRequestedEffect = effect;
	}

	@Override
	public IAudioEffectLogic getEffect() {
		return mRequestedEffect;
	}

	@Override
	public void processAudio(Uri audioUri) {
		DefaultLogger.d(TAG, "processAudio - uri=" + audioUri.toString());
		// Runs processAudio directly on the calling thread; only run() posts onProcessingFinished
		// afterwards.
		mAudioProcessor = new ProcessAudioTask(audioUri.getPath());
		mAudioProcessor.processAudio();
	}

	private class ProcessAudioTask implements Runnable {
		private String inputFilename;

		public ProcessAudioTask(String inputFile) {
			inputFilename = inputFile;
		}

		@Override
		public void run() {
			processAudio();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onProcessingFinished();
				}
			});
		}
		
		public boolean processAudio() {
			Decoder d = null;

			try {
				// Each level value covers one block of AudioRecord's minimum mono buffer size for
				// the recorder's frequency and encoding.
				int bufferSize = AudioRecord.getMinBufferSize(RecorderParams.frequency,
	                    AudioFormat.CHANNEL_IN_MONO, RecorderParams.audioEncoding);
				short[] data = new short[bufferSize];
				
				d = new Decoder(inputFilename);
				int samples = d.read(data);
				if(samples == 0){
					DefaultLogger.w(TAG, " samples="+ (samples));
				}

				while (samples > 0) {
					double level = calculateLevel(data, samples);
					DefaultLogger.d(TAG, "Custom Audio level "+level);
					// One update is posted to the main looper per decoded block.
					onLevelMeterUpdate(level);
					samples = d.read(data);
				}
				return true;
			} catch (IOException e) {
				DefaultLogger.e(TAG, "exception in playback loop : " + e.toString(), e);
			} finally {
				if (d != null) {
					try {
						d.close();
					} catch (IOException e) {						
						e.printStackTrace();
					}
				}
			}
			return false;
		}
	}


	/**
	 * Squares samples scaled by 32768, takes the root of their mean to get the RMS, blends it
	 * 50/50 with the previous smoothed value, then divides by mMaxLevel and caps the result at
	 * 1.0. Example: a constant 16384 gives an RMS of 0.5; starting from 0.0, the smoothed value
	 * becomes 0.25 and the level 0.25/0.8 = 0.3125.
	 */
	private double calculateLevel(short[] buf, int numSamples) {
		// With no samples, the smoothed value is returned unchanged and without dividing by
		// mMaxLevel.
		if (numSamples <= 0) {
			return mSmoothLevel;
		}

		double sum = 0.0;
		for (int f = 0; f < numSamples; f++) {
			double val = buf[f]; 
			// Dividing by 32768 maps -32768 to exactly -1.0.
			val /= Short.MAX_VALUE + 1;
			sum += val * val;
		}
		double rms = Math.sqrt(sum / (double)numSamples);
		mSmoothLevel = (mSmoothLevel * SMOOTHING_LEVEL) + (SMOOTHING_LEVEL * rms);
		double level = mSmoothLevel / mMaxLevel;

		if (level > 1.0){
			level = 1.0;
		}
		return level;
	}
	
	private void onLevelMeterUpdate(final double level) {
		// deliver the level to the listener on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the post runs, not when it was queued.
				if (mListener != null) {
					mListener.onAudioLevelMeterUpdate(level);
				}
			}
		});
	}

}
