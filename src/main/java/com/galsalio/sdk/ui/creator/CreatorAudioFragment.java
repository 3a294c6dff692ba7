/*
 * Displays recorded audio as a level graph, and lets the user play it back once recording is
 * finished and the FX screen is showing. The fragment registers with the audio and navigation
 * controllers only when setControllers has supplied them and onStart has run, in either order.
 * onStop unregisters and resets, so the next start registers again. Audio events drive the
 * recording display, level updates, the loading state and a linear playback animation whose length
 * is the recording's duration. Screen changes re-check the play button and the no-audio error
 * view.
 */
package com.galsalio.sdk.ui.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.AudioController.AudioEvent;
import com.galsalio.sdk.controller.AudioController.AudioEvent.EventType;
import com.galsalio.sdk.controller.AudioController.AudioEventListener;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.controller.CreatorNavController.NavEventListener;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;
import com.galsalio.sdk.ui.widgets.AudioLevelView;
import com.galsalio.sdk.utils.UIUtils;

public class CreatorAudioFragment extends AbstractCreatorAudioFragment 
    implements AudioEventListener, NavEventListener
{

	protected static final String TAG = "Galsalio.CreatorAudioFragment";

	protected AudioController audioController;
	protected CreatorNavController navController;
    protected AudioLevelView audioView;
    private View playBtn;
    private View loadingBar;
    private AudioPlaybackAnimation playbackAnimation;
    private View rootView;
    private View noAudioErrorView;
    /**
     * isStarted is true between onStart and onStop. isInited records whether the listeners are
     * currently registered, so init never adds them twice.
     */
    private boolean isStarted = false;
    private boolean isInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup frmContainer, Bundle savedInstanceState) 
    {
        rootView = inflater.inflate(R.layout.fragment_creator_audio, frmContainer, false);
        audioView = (AudioLevelView) rootView.findViewById(R.id.audio_level_view);
        audioView.setColors(
                UIUtils.getColorFromTheme(getActivity(), R.attr.galsalio_audio_color_normal),
                UIUtils.getColorFromTheme(getActivity(), R.attr.galsalio_audio_color_recording),
                UIUtils.getColorFromTheme(getActivity(), R.attr.galsalio_audio_color_playing)
        );
        playBtn = rootView.findViewById(R.id.play_btn);
        loadingBar = rootView.findViewById(R.id.loading_bar);
        noAudioErrorView = rootView.findViewById(R.id.error_no_audio);

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayStop();
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentClicked();
            }
        });

        return rootView;
    }

    /**
     * This may run before or after onStart; init registers only once both have happened.
     */
    @Override
    public void setControllers(ICreatorControllers activity) {
		Log.d(TAG,"setControllers");
    	navController = activity.getCreatorNav();
		audioController = activity.getAudioController();
        init();
    }

    @Override
    public void onStop() {
        // cleanUp runs before super.onStop and clears isInited, so a later onStart registers the
        // listeners again and refreshes the view.
        isStarted = false;
        cleanUp();
        super.onStop();
    }

    @Override
    public void onStart() {
        isStarted = true;
        init();
        super.onStart();
    }

    private void init() {
        Log.d(TAG, "init - controller="+(audioController!=null)+" isStarted="+isStarted+"  isInited="+isInited);
        // setControllers assigns navController together with audioController, so navController is
        // used here without its own null check.
        if (audioController != null && isStarted && !isInited) {
            navController.addListener(this);
            audioController.addListener(this);

            updateView();
            isInited = true;
        }
    }

    private void cleanUp()
    {
        if (audioController != null)
            audioController.removeListener(this);
        // Pauses the level view; updateView resumes it with the controller's audio data on the
        // next init.
        if (audioView != null)
            audioView.pause();
        if (navController != null)
            navController.removeListener(this);
        isInited = false;
    }
    
    @Override
	public void onAudioEvent(AudioController controller, AudioEvent evt) {
        // Level events are the only type that is not logged.
        if (evt.type != EventType.AUDIO_LEVEL)
		    Log.d(TAG,"onAudioEvent - "+evt);

    	if (evt.type == AudioEvent.EventType.PLAY_LOADING)
			onPlaybackLoading();
    	else if (evt.type == AudioEvent.EventType.PLAY_START)
            onPlaybackStarted();
    	else if (evt.type == AudioEvent.EventType.PLAY_STOP)
    		onPlaybackStopped();
    	else if (evt.type == AudioEvent.EventType.PLAY_ERROR)
    		updatePlayButton();
    	else if (evt.type == AudioEvent.EventType.RECORD_START)
    		onRecordingStarted();
    	else if (evt.type == AudioEvent.EventType.RECORD_STOP)
    		onRecordingStopped(evt.recordedAudio);
        else if (evt.type == EventType.AUDIO_LEVEL)
            onAudioLevel(evt.level);
	}
    
    public void onAudioLevel(double level)
    {
    	// Levels are added to the graph only while recording, so levels reported at any other time
    	// leave the recorded graph unchanged.
    	if (audioController.isRecording())
    		audioView.addLevel(level);
    }


	protected void onPlaybackLoading()
    {
        loadingBar.setVisibility(View.VISIBLE);
        updatePlayButton();
    }

    public void onPlaybackStarted()
    {
    	// If no recording finished during this fragment's lifetime, the animation is built here
    	// from the audio duration. Otherwise the one built in onRecordingStopped is reused.
    	if (playbackAnimation == null) 
    	{
    		AudioData audio = audioController.getAudioData();
    		playbackAnimation = new AudioPlaybackAnimation(audio.durationMillis);
    	}
        loadingBar.setVisibility(View.INVISIBLE);
    	audioView.startAnimation(playbackAnimation);
        updatePlayButton();
    }

    public void onPlaybackStopped()
    {
    	// Cancel and reset return the animation to its start, so the next playback begins at 0
    	// percent. The graph's playback marker is set back to 0 to match.
    	if (playbackAnimation != null) {
            playbackAnimation.cancel();
            playbackAnimation.reset();
    	}
    	audioView.setPlaybackPercent(0f);
        audioView.invalidate();
    	
        loadingBar.setVisibility(View.INVISIBLE);
        updatePlayButton();
    }

    public void onRecordingStarted()
    {
    	audioView.startRecording();
        updatePlayButton();
    }

    public void onRecordingStopped(AudioData audio)
    {
    	// A null audio means there is no recording, so the graph is cleared. Otherwise the level
    	// samples gathered by the view are stored on the AudioData.
    	if (audio == null) {
    		audioView.clear();
    	} else {
            audio.levels = (audioView == null) ? null : audioView.getRecordedLevels();
    		// A new animation sized to this recording replaces any earlier one; e.g. a 4500 ms
    		// recording animates from 0 to 1 over 4.5 seconds.
    		playbackAnimation = new AudioPlaybackAnimation(audio.durationMillis);		
    		audioView.stopRecording();
    	}
        updatePlayButton();
    }

    /**
     * Subclasses should override this to handle a click on the fragment
     */
    protected void onFragmentClicked()
    {
        // do nothing
    }

    /**
     * The button's selected state is set before the controller call, so it shows the requested
     * state at once. The later PLAY_START or PLAY_STOP event syncs it again through
     * updatePlayButton.
     */
    protected void onPlayStop()
    {
        // toggle playback
        if (audioController != null)
        {
            if (audioController.isPlaying()) {
                showIsPlaying(false);
                audioController.stopPlayback();
            } else {
                showIsPlaying(true);
                audioController.play();
            }
        }
    }

    @Override
	public void onScreenChanged(ScreenType prevScreen, ScreenType newScreen, boolean hardwareBackClicked) {
        updateNoAudioError();
        updatePlayButton();
    }

    public void setBackgroundColor(int color)
    {
        if (rootView != null)
            rootView.setBackgroundColor(color);
    }
    
    @Override
    public void updateView()
    {
        // resume redraws the graph from the controller's audio data, which covers a fragment that
        // was stopped and then started again.
        if (audioView != null && audioController != null)
            audioView.resume(audioController.getAudioData());
        updatePlayButton();
        updateNoAudioError();
    }
    
    private void showIsPlaying(boolean isPlaying)
    {
    	playBtn.setSelected(isPlaying);
    }
    
    protected void updatePlayButton()
    {
    	// Nothing happens while stopped or before the controllers are set; updateView rebuilds
    	// this state on the next init.
    	if (isStarted && audioController != null) {

            // only show play button when recording is finished and we are editing FX
            boolean isEditingFX = navController != null && navController.getCurrentScreen() == ScreenType.FX;
	    	// Example: with a finished recording on the FX screen the button is shown. On any
	    	// other screen, or while recording, it is hidden but keeps its layout space.
	    	boolean isShown = audioController.hasRecording() && !audioController.isRecording() && isEditingFX;
	    	boolean isPlaying = audioController.isPlaying();
	    	boolean isLoading = audioController.isLoading();
	    	Log.d(TAG,"updateAudioButton - isShown="+isShown+"  isPlaying="+isPlaying+"  isLoading="+isLoading);
	    	playBtn.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
	    	showIsPlaying(isPlaying);
	    	loadingBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    	}
    }

    protected void updateNoAudioError() {
        if (isStarted) {
            // if audio is missing show alert view, hide audio level view
            boolean showErrorAlert = audioController != null && navController != null
                    && navController.getCurrentScreen() == ScreenType.FX
                    && audioController.getAudioData() == null;
            UIUtils.setVisible(noAudioErrorView, showErrorAlert);
            UIUtils.setVisible(audioView, !showErrorAlert);
        }
    }

    /**
     * Moves the playback marker across the graph. With a linear interpolator, interpolatedTime
     * equals the elapsed fraction, so halfway through a 4000 ms clip the marker sits at 0.5.
     */
    private class AudioPlaybackAnimation extends Animation
	{
		public AudioPlaybackAnimation(int duration)
		{
			Log.d(TAG,"playback animation duration="+duration);
			setInterpolator(new LinearInterpolator());
			setDuration(duration);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
	    	// Updates stop once the controller no longer reports playback, even if the animation
	    	// is still running. postInvalidate asks for the graph to be redrawn.
	    	if (audioView != null && audioController.isPlaying()) {
                audioView.setPlaybackPercent(interpolatedTime);
                audioView.postInvalidate();
            }
		}
	}

}
