/*
 * Shows the creator preview: the job's background and character images, with a dark overlay
 * visible between the recording start and stop events. Images load through updateScene, which
 * setJob and onStart both call, so the job and the views can arrive in either order. Tapping the
 * scene cancels any recording in progress and returns navigation to the audio screen.
 */
package com.galsalio.sdk.ui.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.AudioController.AudioEvent;
import com.galsalio.sdk.controller.AudioController.AudioEvent.EventType;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;

/**
 * Preview view showing the scene, e.g. background and character.<BR>
 * Darkens the scene while recording.
 */

public class CreatorSceneFragment extends BaseFragment implements AudioController.AudioEventListener {

    private static final String TAG = "CreatorSceneFragment";

    // custom view of background image
    private ExtendedImageView backgroundView;

    // custom view of character image
    private ExtendedImageView characterView;

    /**
     * Job used by the preview to get the current background and character images
     */
    private IJobCreator job;
    /**
     * Shown on RECORD_START and hidden on RECORD_STOP, so it covers the scene only while
     * recording.
     */
    private View darkOverlay;
    private AudioController audioController;
    /**
     * Used only to go to the audio screen; this fragment does not register for screen-change
     * events.
     */
    private CreatorNavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        View rootView = inflater.inflate(R.layout.fragment_creator_scene, container, false);

        backgroundView = (ExtendedImageView) rootView.findViewById(R.id.image_preview_background);
        characterView = (ExtendedImageView) rootView.findViewById(R.id.image_preview_character);
        darkOverlay = rootView.findViewById(R.id.image_preview_overlay);

        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSceneClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        // Loads images before super.onStart, since setJob may have been called before the views
        // existed.
        updateScene();
        super.onStart();
    }

    /** Setup controllers and data models */
    public void setControllers(ICreatorControllers activity) {
        navController = activity.getCreatorNav();

        audioController = activity.getAudioController();
        // Paired with removeListener in onDestroy.
        audioController.addListener(this);
    }

    /** Define what scene to show, e.g. BG and character */
    public void setJob(IJobCreator _job) {
        this.job = _job;
        updateScene();
    }

    /** Update the scene image elements */
    private void updateScene() {
        // Skips loading while the job, its story or the views are missing; onStart or the next
        // setJob tries again.
        if (job != null && job.getStory()!=null && backgroundView != null) {
            String charUrl = job.getStory().characterImage;
            loadCharacter(charUrl);

            // With no background in the job, the view keeps whatever image it already had.
            if (job.hasBackground()) {
                loadBackground(job.getBackground().getFilename());
            }
        }
    }

    public void loadBackground(String bgUrl) {
        backgroundView.setImageUrl(bgUrl);
    }

    private void loadCharacter(String charUrl) {
        // Sets the scale type before the URL so the character is fitted to height when the image
        // loads.
        characterView.setCustomScaleType(ExtendedImageView.CustomScaleType.FIT_HEIGHT);
        characterView.setImageUrl(charUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioController!=null) {
            audioController.removeListener(this);
        }
    }

    private void onSceneClicked() {
        // set back to AudioScreen
        if (audioController != null && audioController.isRecording()) {
            // A tap during recording cancels it rather than stopping it normally.
            audioController.cancelRecord();
        }
        if (navController != null) {
            navController.changeScreen(ScreenType.AUDIO, false);
        }
    }

    @Override
    public void onAudioEvent(AudioController audioController, AudioEvent event) {
        // Only recording start and stop change the overlay; playback events are ignored.
        if (event.type == EventType.RECORD_START) {
            onRecordStarted();
        }
        if (event.type == EventType.RECORD_STOP) {
            onRecordStopped();
        }
    }

    private void onRecordStopped() {
        // INVISIBLE keeps the overlay's layout space, so the scene does not shift when it toggles.
        darkOverlay.setVisibility(View.INVISIBLE);
    }

    private void onRecordStarted() {
        darkOverlay.setVisibility(View.VISIBLE);
    }
}
