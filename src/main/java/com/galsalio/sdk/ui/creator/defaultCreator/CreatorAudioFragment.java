/*
 * Shows the recorded audio as a level graph, with a play/stop button, a loading bar and a no-audio
 * error. It gets its audio and navigation controllers from `setControllers`. It registers as a
 * listener on both controllers only after the audio controller is set and the fragment is started,
 * and it unregisters in `onStop`. Audio events are sent to handlers that update the graph and the
 * button. During playback, a linear `Animation` lasting as long as the recording feeds a 0–1
 * progress fraction into the graph.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;
import com.galsalio.sdk.ui.widgets.AudioLevelView;
import com.galsalio.sdk.utils.UIUtils;

/**
 *
 * Handles creating and playing back audio
 */
public class CreatorAudioFragment extends AbstractCreatorAudioFragment implements AudioController.AudioEventListener, CreatorNavController.NavEventListener {
	/**
	 * Log tag; the "Galsalio." prefix groups this fragment's output with the other SDK logs.
	 */
	protected static final String TAG = "Galsalio." + CreatorAudioFragment.class.getSimpleName();

	/**
	 * Both controllers stay null until `setControllers` runs, which is why most methods check them
	 * for null first.
	 */
	protected AudioController mAudioController;
    protected CreatorNavController mNavController;

	protected AudioLevelView mAudioView;
	private View mRootView;
	private View mPlayButton;
	private View mLoadingBar;
	private View mNoAudioErrorView;

	/**
	 * `mIsStarted` follows `onStart` and `onStop`. `mIsInitiated` stops `init`, which is called
	 * from both `onStart` and `setControllers`, from registering the listeners twice.
	 */
	private boolean mIsStarted = false;
	private boolean mIsInitiated = false;

	/**
	 * Built lazily on first playback, and rebuilt after each recording so that its duration
	 * matches the current audio.
	 */
	private AudioPlaybackAnimation mPlaybackAnimation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_creator_audio, container, false);

		mAudioView = (AudioLevelView) mRootView.findViewById(R.id.audio_level_view);
		// Theme colors for the graph's three states, in order: normal, recording and playing.
		mAudioView.setColors(UIUtils.getColorFromTheme(getActivity(), R.attr.galsalio_audio_color_normal),
                UIUtils.getColorFromTheme(getActivity(), R.attr.galsalio_audio_color_recording),
                UIUtils.getColorFromTheme(getActivity(), R.attr.galsalio_audio_color_playing));

		mPlayButton = mRootView.findViewById(R.id.play_btn);
		mLoadingBar = mRootView.findViewById(R.id.loading_bar);
		mNoAudioErrorView = mRootView.findViewById(R.id.error_no_audio);

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayStop();
			}
		});

		mRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFragmentClicked();
			}
		});

		return mRootView;
	}

	@Override
	public void setControllers(ICreatorControllers activity) {
		DefaultLogger.d(TAG, "setControllers");

        this.mNavController = activity.getCreatorNav();
		this.mAudioController = activity.getAudioController();

		init();
	}

	@Override
	public void onStop() {
		// Clearing the flag first makes `updatePlayButton` and `updateNoAudioError` do nothing
		// from now until the next `onStart`.
		mIsStarted = false;
		cleanUp();
		super.onStop();
	}

	@Override
	public void onStart() {
		mIsStarted = true;
		init();
		super.onStart();
	}

	/**
	 * Registers the listeners and refreshes the view only once. For example, if `setControllers`
	 * runs before `onStart`, its call does nothing and the call from `onStart` registers.
	 * `mNavController` is expected to be non-null here because `setControllers` sets it together
	 * with the audio controller.
	 */
	private void init() {
		DefaultLogger.d(TAG, "init - controller=" + (mAudioController != null)
                + " mIsStarted=" + mIsStarted + "  mIsInitiated=" + mIsInitiated);
		if(mAudioController != null && mIsStarted && !mIsInitiated) {
            mNavController.addListener(this);
			mAudioController.addListener(CreatorAudioFragment.this);
			updateView();
			mIsInitiated = true;
		}
	}

	private void cleanUp() {
		if(mAudioController != null) {
			mAudioController.removeListener(CreatorAudioFragment.this);
		}
		if(mAudioView != null) {
			mAudioView.pause();
		}
        if(mNavController != null) {
            mNavController.removeListener(this);
        }
		// Resetting this lets the next `onStart` register the listeners again.
		mIsInitiated = false;
	}

	@Override
	public void onAudioEvent(AudioController audioController, AudioController.AudioEvent event) {
		if(event.type != AudioController.AudioEvent.EventType.AUDIO_LEVEL) {
			DefaultLogger.d(TAG, "onAudioEvent - " + event);
		}

		// Each event type goes to its own handler; a `PLAY_ERROR` only refreshes the button, and
		// unlisted types are ignored.
		if(event.type == AudioController.AudioEvent.EventType.PLAY_LOADING) {
			onPlaybackLoading();
		} else if(event.type == AudioController.AudioEvent.EventType.PLAY_START) {
			onPlaybackStarted();
		} else if(event.type == AudioController.AudioEvent.EventType.PLAY_STOP) {
			onPlaybackStopped();
		} else if(event.type == AudioController.AudioEvent.EventType.PLAY_ERROR) {
			updatePlayButton();
		} else if(event.type == AudioController.AudioEvent.EventType.RECORD_START) {
			onRecordingStarted();
		} else if(event.type == AudioController.AudioEvent.EventType.RECORD_STOP) {
			onRecordingStopped(event.recordedAudio);
		} else if(event.type == AudioController.AudioEvent.EventType.AUDIO_LEVEL) {
			onAudioLevel(event.level);
		} else if(event.type == AudioController.AudioEvent.EventType.PRE_AUDIO_LEVEL) {
			onPreAudioLevel(event.level);
		}
	}

	/**
	 * Live levels are drawn only while recording; `PRE_AUDIO_LEVEL` levels, in contrast, are
	 * always drawn.
	 */
	public void onAudioLevel(double level) {
		if(mAudioController.isRecording()) {
			mAudioView.addLevel(level);
		}
	}

	private void onPreAudioLevel(double level) {
		mAudioView.addLevel(level);
	}

	protected void onPlaybackLoading() {
		mLoadingBar.setVisibility(View.VISIBLE);
		updatePlayButton();
	}

	public void onPlaybackStarted() {
		// If no recording made the animation first, its duration comes from the controller's
		// current audio data.
		if(mPlaybackAnimation == null) {
			AudioData audio = mAudioController.getAudioData();
			mPlaybackAnimation = new AudioPlaybackAnimation(audio.durationMillis);
		}
		mLoadingBar.setVisibility(View.GONE);
		mAudioView.startAnimation(mPlaybackAnimation);
		updatePlayButton();
	}

	public void onPlaybackStopped() {
		if(mPlaybackAnimation != null) {
			// Cancelling and resetting lets the next `startAnimation` run again from zero, while a
			// percent of 0 moves the graph's playback mark back to the start.
			mPlaybackAnimation.cancel();
			mPlaybackAnimation.reset();
		}
		mAudioView.setPlaybackPercent(0);
		mAudioView.invalidate();
		mLoadingBar.setVisibility(View.GONE);
		updatePlayButton();
	}

	public void onRecordingStarted() {
		mAudioView.startRecording();
		updatePlayButton();
	}

	public void onRecordingStopped(AudioData audio) {
		// A null recording clears the graph. Otherwise the graph's levels are stored on the
		// `AudioData`, and the animation is rebuilt to the new duration.
		if(audio == null) {
			mAudioView.clear();
		} else {
			audio.levels = mAudioView == null ? null : mAudioView.getRecordedLevels();
			mPlaybackAnimation = new AudioPlaybackAnimation(audio.durationMillis);
			mAudioView.stopRecording();
		}
		updatePlayButton();
	}

	protected void onPlayStop() {
		if(mAudioController != null) {
			if(mAudioController.isPlaying()) {
				// The button's selected state is flipped at once; later controller events resync
				// it through `updatePlayButton`.
				showIsPlaying(false);
				mAudioController.stopPlayback();
			} else {
				showIsPlaying(true);
				mAudioController.play();
			}
		}
	}

	@Override
	public void onScreenChanged(CreatorNavController.ScreenType prevScreen, CreatorNavController.ScreenType newScreen, boolean isHardwareBack) {
		updateNoAudioError();
		updatePlayButton();
	}

    public void setBackgroundColor(int color) {
        if (mRootView != null) {
            mRootView.setBackgroundColor(color);
        }
    }

    @Override
	public void updateView() {
		if(mAudioView != null && mAudioController != null) {
			mAudioView.resume(mAudioController.getAudioData());
		}
		updatePlayButton();
		updateNoAudioError();
	}

	private void showIsPlaying(boolean isPlaying) {
		mPlayButton.setSelected(isPlaying);
	}

	protected void updatePlayButton() {
		if (mIsStarted && mAudioController != null) {
			// The button shows only on the FX screen when a finished recording exists. For
			// example, on FX while still recording, `isRecording` is true, so the button is
			// hidden.
			boolean isShown = ((mNavController != null) && (mNavController.getCurrentScreen() == CreatorNavController.ScreenType.FX));
			if (mAudioController.hasRecording() && !mAudioController.isRecording() && isShown) {
				isShown = true;
			} else {
				isShown = false;
			}
			boolean isPlaying = mAudioController.isPlaying();
			boolean isLoading = mAudioController.isLoading();

			DefaultLogger.d(TAG, "updateAudioButton - isShown=" + isShown + "  isPlaying=" + isPlaying
					+ "  isLoading=" + isLoading);
			mPlayButton.setVisibility(isShown ? View.VISIBLE : View.GONE);
			showIsPlaying(isPlaying);
			mLoadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
	}

	protected void updateNoAudioError() {
		if(mIsStarted) {
            // The error replaces the graph only on the FX screen when there is no audio data; in
            // every other case the graph is shown.
            boolean isEmpty = mAudioController != null && mNavController != null
                    && (mNavController.getCurrentScreen() == CreatorNavController.ScreenType.FX)
                    && mAudioController.getAudioData() == null;
			UIUtils.setVisibleOrGone(mNoAudioErrorView, isEmpty);
			UIUtils.setVisibleOrGone(mAudioView, !isEmpty);
		}
	}

	/**
	 * With a linear interpolator, `interpolatedTime` equals the elapsed fraction. For example,
	 * with a 4000 ms duration, at 1000 ms the graph's playback percent is 0.25.
	 */
	private class AudioPlaybackAnimation extends Animation {
		public AudioPlaybackAnimation(int duration) {
			DefaultLogger.d(TAG, "playback animation duration=" + duration);
			setInterpolator(new LinearInterpolator());
			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Progress is drawn only while the controller reports that it is playing.
			if(mAudioView != null && mAudioController.isPlaying()) {
				mAudioView.setPlaybackPercent(interpolatedTime);
				mAudioView.postInvalidate();
			}
		}
	}

	/**
	 * Does nothing here; hook for a click anywhere on the fragment's root view.
	 */
	protected void onFragmentClicked() {
		// Overridden by sub classes
	}

}
