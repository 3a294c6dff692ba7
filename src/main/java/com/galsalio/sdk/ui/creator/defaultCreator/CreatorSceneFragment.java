/*
 * Shows the job's story character over its background as a preview and darkens it while audio is
 * recording. The host supplies navigation and audio controllers through setControllers, which
 * registers the fragment for audio events until onDestroy. setJob and onStart both refresh the
 * images, since either may come first. A tap on the preview cancels any recording in progress and
 * moves the creator to the audio screen.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;

public class CreatorSceneFragment extends BaseFragment implements AudioController.AudioEventListener {

    private ExtendedImageView mBackgroundView;
    private ExtendedImageView mCharacterView;
    private View mDarkOverlay;
    
    private CreatorNavController mNavController;
    private AudioController mAudioController;
    
    private IJobCreator mJob;
    
    public CreatorSceneFragment() {
        
    }
    
    /* 
     * LIFECYCLE METHODS 
     */
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_creator_scene, container, false);

        mBackgroundView = (ExtendedImageView) rootView
                .findViewById(R.id.image_preview_background);
        mCharacterView = (ExtendedImageView) rootView
                .findViewById(R.id.image_preview_character);
        mDarkOverlay = rootView
                .findViewById(R.id.image_preview_overlay);
        
        // The whole root view is the tap target.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSceneClicked();
            }
        });
        
        return rootView;
    }
    
    @Override
    public void onStart() {
        
        // Runs before super.onStart and loads the images that setJob could not show before the
        // views existed.
        updateScene();
        
        super.onStart();
    }
    
    public void setControllers(ICreatorControllers activity) {
        mNavController = activity.getCreatorNav();
        mAudioController = activity.getAudioController();
        // Paired with removeListener in onDestroy.
        mAudioController.addListener(this);
    }
    
    public void setJob(IJobCreator job) {
        mJob = job;
        updateScene();
    }
    
    private void updateScene() {
        // Nothing loads until there is a job with a story and the views are inflated.
        if (mJob != null  
                && mJob.getStory() != null 
                && mBackgroundView != null) {
            
            String charUrl = mJob.getStory().characterImage;
            loadCharacter(charUrl);
            
            
            // Without a background, whatever background image was already shown is left in place.
            if (mJob.hasBackground()) {
                if (!mJob.getBackground().getFilename().endsWith(".mp4")) {
                    String bgUrl = mJob.getBackground().getFilename();
                    loadBackground(bgUrl);
                } else {
                    // Drops the four-character extension, e.g. bg/intro.mp4 becomes bg/intro.jpg.
                    String bgUrl = mJob.getBackground().getFilename().substring(0, mJob.getBackground().getFilename().length() - 4) + ".jpg";
                    // for a video background, load the matching .jpg image instead
                    loadBackground(bgUrl);
                }
                
            }
        }
    }

    public void loadBackground(String url) {
    	
		// An empty or null URL clears the image instead of loading one.
		if (TextUtils.isEmpty(url)) {
			mBackgroundView.clearImage();
		}

		else {
			mBackgroundView.setImageUrl(url);
		}
    }
    
    private void loadCharacter(String url) {
        // Scale type is set before the URL so the loaded character is fitted to the view height.
        mCharacterView.setCustomScaleType(ImageConstants.CustomScaleType.FIT_HEIGHT);
        mCharacterView.setImageUrl(url);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAudioController != null)
            mAudioController.removeListener(this);
    }
    
    /* 
     * HANDLE CLICKS
     */
    
    private void onSceneClicked() {
        // Cancels an in-progress recording first so it does not keep running after the screen
        // changes.
        if (mAudioController != null && mAudioController.isRecording()) {
            mAudioController.cancelRecord();
        }
        
        if (mNavController != null)
            mNavController.changeScreen(CreatorNavController.ScreenType.AUDIO, false);
    }

    
    /*
     * AUDIO EVENTS
     */
    @Override
    public void onAudioEvent(AudioController audioController, AudioController.AudioEvent event) {
        // Only record start and stop change the overlay; other event types are ignored.
        if (event.type == AudioController.AudioEvent.EventType.RECORD_START)
            onRecordStarted();
        
        if (event.type == AudioController.AudioEvent.EventType.RECORD_STOP)
            onRecordStopped();
    }
    
    private void onRecordStopped() {
        // INVISIBLE hides the overlay but keeps its layout space.
        mDarkOverlay.setVisibility(View.INVISIBLE);
    }

    private void onRecordStarted() {
        mDarkOverlay.setVisibility(View.VISIBLE);
    }
}
