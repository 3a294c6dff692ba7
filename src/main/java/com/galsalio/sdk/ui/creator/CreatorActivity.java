/*
 * Hosts the message creator, where the user records audio, picks effects and a background, then
 * sends the job off to build a preview video. The current screen lives in a CreatorNavController,
 * and recording and playback live in an AudioController. Both are shared with the scene, button,
 * audio, fx and countdown fragments through one CreatorControllers object, while the selections
 * themselves sit on the app-held JobCreator. onSafeCreate builds the controllers, fragments and
 * receivers. onSafeStart creates the JobController, starts the network service and pushes the
 * stored job into the fragments, and onStop tears the JobController down again. Camera and gallery
 * images go through CropActivity before becoming a UserBackground on the job, and a finished
 * preview opens the video detail screen for a result.
 */
package com.galsalio.sdk.ui.creator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.util.JobStateManager.JobStep;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.AudioController.AudioEvent;
import com.galsalio.sdk.controller.AudioController.AudioEvent.EventType;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.controller.IJobController;
import com.galsalio.sdk.controller.JobController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.VideoBackground;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.receivers.HeadsetStateReceiver;
import com.galsalio.sdk.receivers.IncomingCallReceiver;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.service.NetworkServiceInterface;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.creator.adapters.BackgroundListAdapter;
import com.galsalio.sdk.ui.creator.adapters.CreatorControllers;
import com.galsalio.sdk.ui.creator.adapters.CreatorFragmentController;
import com.galsalio.sdk.ui.creator.adapters.ICreatorFragments;
import com.galsalio.sdk.ui.creator.views.CreatorUploadView;
import com.galsalio.sdk.ui.intro.IProgressIndicator;
import com.galsalio.sdk.utils.FileUtils;

/**
 * Acts as the single listener for audio, navigation, preview-generation, headset, incoming-call
 * and background-picker callbacks, and routes each into job, fragment and tracking updates.
 */
public class CreatorActivity extends BaseEntryPointActivity implements AudioController.AudioEventListener, CreatorNavController.NavEventListener, IJobController.PreviewCreatorListener,
        HeadsetStateReceiver.Callbacks, IncomingCallReceiver.IncomingCallListener, BackgroundListAdapter.BackgroundSelectorListener {
    private static final String TAG = "CreatorActivity";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the results apart; code 5 is only handed to the messenger share call.
     */
    private static final int CAMERA_INTENT_REQUESTCODE = 1;
    private static final int GALLERY_INTENT_REQUESTCODE = 2;
    private static final int CROP_INTENT_REQUESTCODE = 3;
    private static final int PREVIEW_REQUESTCODE = 4;
    private static final int FACEBOOK_MESSENGER_REQUESTCODE = 5;

    /**
     * Bundle keys; the screen is stored as its enum name and turned back into a ScreenType with
     * valueOf in onSafeCreate.
     */
    protected static final String SAVEDSTATE_SELECTED_SCREEN = "SAVEDSTATE_SELECTED_SCREEN";
    protected static final String SAVEDSTATE_CAMERA_IMAGE_PATH = "CAMERA_IMAGE_PATH";

    /**
     * When the launching intent carries START_TAB_OPEN_CAMERA, onSafeStart opens the camera once
     * and then strips the extra.
     */
    public static final String INTENT_EXTRA_START_TAB = "START_TAB";

    public static final int START_TAB_NONE = 0;
    public static final int START_TAB_OPEN_CAMERA = 1;

    protected ICreatorFragments fragmentController;
	protected CreatorSceneFragment sceneFragment;
	protected AbstractCreatorButtonFragment btnFragment;

	private JobController jobController;
	protected AudioController audioController;
	protected CreatorNavController navController;
	protected NetworkServiceInterface serviceConnection;

	private Button continueBtn;
	protected Uri cameraImageUri;

	/**
	 * True between onResume and onPause.
	 */
	protected boolean isResumed = false;

	/**
	 * Always true, so onPreviewCreated hides the upload view before opening the preview.
	 */
	protected final boolean HIDE_UPLOAD_DIALOG_ON_FINISH = true;

	private IncomingCallReceiver callReceiver;
	private HeadsetStateReceiver headsetReceiver;

    /**
     * Wall-clock milliseconds; mStartLoadTime is set when a job is handed to the JobController,
     * and both values feed the seconds sent to the tracker.
     */
    protected long mStartLoadTime;
    protected long mDoneLoadTime;

	private CreatorAudioCountdownFragment countdownFragment;

    private CreatorUploadView uploadView;

	/**
	 * Falls back to the AUDIO screen unless saved state holds a screen name.
	 */
	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onSafeCreate - " + (savedInstanceState != null));

		ScreenType startScreen = ScreenType.AUDIO;
		if (savedInstanceState != null) {
			String startScreenStr = savedInstanceState.getString(SAVEDSTATE_SELECTED_SCREEN);
			if (startScreenStr != null) {
				startScreen = ScreenType.valueOf(startScreenStr);
			}
		}
		navController = new CreatorNavController(startScreen);
		navController.addListener(this);

		serviceConnection = new NetworkBroadcastInterface(this);

		ActionbarController topMenu = new ActionbarController(this, R.menu.menu_empty);
		setContentView(topMenu, R.layout.activity_creator);

		continueBtn = (Button) findViewById(R.id.continue_btn);
		// The button, scene and countdown fragments are declared in the layout, so they must be
		// looked up after setContentView.
		btnFragment = (CreatorButtonFragment) getSupportFragmentManager().findFragmentById(R.id.creator_btn_fragment);
		sceneFragment = (CreatorSceneFragment) getSupportFragmentManager().findFragmentById(R.id.creator_scene_fragment);
         countdownFragment = (CreatorAudioCountdownFragment) getSupportFragmentManager().findFragmentById(R.id.creator_countdown_fragment);

        uploadView = (CreatorUploadView)findViewById(R.id.creator_upload_view);
        // Cancelling from the upload view takes the same path as back press during processing.
        uploadView.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelJob();
            }
        });

		fragmentController = new CreatorFragmentController();
		// A fresh start tells the fragment controller to build its fragments, while a restore
		// reuses them; the camera URI is restored so a camera result that arrives after recreation
		// still finds the file it asked the camera to write.
		if (savedInstanceState == null) {
			fragmentController.init(this, true);
		} else {
			fragmentController.init(this, false);
			cameraImageUri = savedInstanceState.getParcelable(SAVEDSTATE_CAMERA_IMAGE_PATH);
		}

		audioController = new AudioController();
		audioController.init(this, getApp().getConfiguration());
		audioController.addListener(this);
		// The fragment controller listens to navigation so it can swap fragments when the screen
		// changes.
		navController.addListener(fragmentController);

		// One shared CreatorControllers instance means every fragment drives the same audio and
		// navigation state.
		CreatorControllers controllers = new CreatorControllers(audioController, navController);
		fragmentController.getAudioFragment().setControllers(controllers);
		fragmentController.getFxFragment().setControllers(controllers);
		btnFragment.setContollers(controllers);
		sceneFragment.setControllers(controllers);

        //countdown fragment can be missing from the layout
        if (countdownFragment != null) {
            countdownFragment.setControllers(controllers);
        }

		// Receivers registered here are unregistered in onDestroy.
		initReceivers();

		// hardware volume keys control the playback volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		topMenu.setTitle(getString(R.string.galsalio_message_screentitle));
	}
	
	/**
	 * The call receiver cancels preview generation, and the headset receiver tells the audio
	 * controller about a new microphone.
	 */
	protected void initReceivers() {
		callReceiver = new IncomingCallReceiver(this);
		registerReceiver(callReceiver, IncomingCallReceiver.getIntentFilter());

		Log.d(TAG, "register headset");
		headsetReceiver = new HeadsetStateReceiver(this);
		registerReceiver(headsetReceiver, HeadsetStateReceiver.getIntentFilter());
	}

	@Override
	public void onTopMenuItemSelected(int selectedItem) {
		// Delete and home both leave the creator, first cancelling any upload in progress.
		if(selectedItem == R.id.action_delete || selectedItem == android.R.id.home){
			if (isProcessing()) {
				cancelJob();
			}
			returnToFlowOrigin();
		}
	}

	private JobCreator getJob() {
		return getApp().getJob();
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The navigation controller only exists once onSafeCreate has run, so state is saved only
		// when it is safe to run.
		if (isSafeToRun()) {
			outState.putParcelable(SAVEDSTATE_CAMERA_IMAGE_PATH, cameraImageUri);
			outState.putString(SAVEDSTATE_SELECTED_SCREEN, navController.getCurrentScreen().name());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		isResumed = false;
		// Persists the job and its audio-level file, stops any audio, and detaches the continue
		// handler so a tap while paused cannot start a job; onResume attaches it again.
		if (isSafeToRun()) {
			VideoDatabaseHelper.saveJobData(this, getJob(), getConfig().getAudioLevelsFile(this));
			stopAudio();

			Log.d(TAG, "onPause state=" + isProcessing());

			if (continueBtn != null) {
				continueBtn.setOnClickListener(null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isResumed = true;
		if (isSafeToRun()) {

			if (continueBtn != null) {
				// Each click runs startJob, which decides between showing the error, going
				// straight to preview, or uploading.
				continueBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startJob();
						GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.continue_btn));
					}
				});
			}
			Log.d(TAG, "onResume cc");

			// update the screen in case we came back from fx/bg screen
			fragmentController.updateScreen(navController.getCurrentScreen());
		}
	}

	/**
	 * Copies the app-held job into the audio controller and the scene, fx and bg fragments, then
	 * redraws the audio fragment so what is shown matches the stored selections.
	 */
	protected void restoreJob() {
		Log.d(TAG, "restoreJob");
		JobCreator job = getApp().getJob();
		audioController.setAudioData(job.getAudio());

		sceneFragment.setJob(job);
		fragmentController.getFxFragment().setJob(job);
		fragmentController.getBgFragment().setJob(job);

		fragmentController.getAudioFragment().updateView();
	}

	/**
	 * Maps creator screens to tracking screens; any other screen value sends nothing.
	 */
	private void trackScreen(ScreenType screen) {
		if (screen == ScreenType.BG) {
			trackScreen(TrackingInfo.Screen.MESSAGE_BACKGROUND);
		} else if (screen == ScreenType.FX) {
			trackScreen(TrackingInfo.Screen.MESSAGE_FX);
		} else if (screen == ScreenType.AUDIO) {
			trackScreen(TrackingInfo.Screen.MESSAGE_RECORD);
		}
	}

	/**
	 * The first updateContinueBtn runs while jobController is still null after the last onStop, so
	 * isProcessing reads false; the second runs once the controller exists.
	 */
	@Override
	protected void onSafeStart() {
		Log.i(TAG, "onSafeStart");

		updateContinueBtn();

		// Initialize listeners
		jobController = new JobController();
		// The preview listener is set before init so that progress or completion reported during
		// init reaches this activity.
		getJobController().setPreviewListener(this);
		serviceConnection.startService(this, getConfig().generateNetworkConfig());
		jobController.init(this, serviceConnection);

		// retrieve selections
		restoreJob();

		// A job still generating after returning to the activity reopens the upload view instead
		// of the creator screen.
		if (isProcessing()) {
			showUploadDialog();
			trackScreen(TrackingInfo.Screen.UPLOAD);
		} else {
			hideUploadDialog();
			trackScreen(navController.getCurrentScreen());
		}

		updateContinueBtn();

		int startTab = getIntent().getIntExtra(INTENT_EXTRA_START_TAB, START_TAB_NONE);
		if (startTab == START_TAB_OPEN_CAMERA) {
			// remove the extra so that it only happens first time we go to creator flow
			// otherwise will have issues when user changes the created video
			getIntent().removeExtra(INTENT_EXTRA_START_TAB);
			doOpenCamera();
		}

        // Resumes audio released in onStop.
        if(audioController != null) {
            audioController.resume();
        }
	}

	/**
	 * Nulling jobController makes isProcessing and getJobController report no job until the next
	 * onSafeStart.
	 */
	@Override
	protected void onStop() {
        if(audioController != null) {
            audioController.release();
        }
        try {
            jobController.destroy();
        }catch (Exception e){

        }

        jobController = null;
        hideUploadDialog();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Listeners are removed only when setup ran, since the controllers are created in
		// onSafeCreate.
		if (isSafeToRun()) {
			audioController.removeListener(this);
			if (navController != null) {
				navController.removeListener(this);
			}

            try{
                unregisterReceiver(callReceiver);
                unregisterReceiver(headsetReceiver);
            }catch (Exception e){

            }
		}
	}

	// release the audio controller
	@Override
	public void onReleaseAudio() {
		Log.i(TAG, "onReleaseAudio");
		super.onReleaseAudio();
		audioController.release();
	}

	@Override
	public void onIncomingCall() {
		if (getJobController() != null && getJobController().isGeneratingPreview()) {
			cancelJob();
		}
	}

	@Override
	public void onHeadsetPlugged(String headsetName, boolean isPlugged, boolean hasMic) {
		Log.i(TAG, "onHeadsetPlugged - " + headsetName + " in/out=" + (isPlugged ? "in" : "out") + "  mic=" + hasMic);
		// Headsets without a microphone change nothing in the audio controller.
		if (hasMic) {
			audioController.onMicrophonePlugged();
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isSafeToRun()) {
			Log.d(TAG, "onActivityResult - requestCode=" + requestCode + "  ok=" + (resultCode == Activity.RESULT_OK) + " data?=" + (data != null));
			if (requestCode == CAMERA_INTENT_REQUESTCODE) {
				if (resultCode == Activity.RESULT_OK) {
					onCameraImage(cameraImageUri);
				}
			} else if (requestCode == GALLERY_INTENT_REQUESTCODE) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					onLibraryImageSelected(uri);
				}
			} else if (requestCode == CROP_INTENT_REQUESTCODE && data != null) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri cropUri = data.getData();
					boolean fromCamera = data.getBooleanExtra("com.galsalio.sdk.EXTRA_FROM_CAMERA", false);
					onImageCropped(cropUri, fromCamera);
				} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
					int errorCode = data.getIntExtra("com.galsalio.sdk.EXTRA_ERRORCODE", 0);
					if (errorCode > 0) {
						showErrorDialog(ErrorMessage.MSG_BG_CROP);
					}
				}
			} else if (requestCode == PREVIEW_REQUESTCODE && resultCode == Activity.RESULT_OK) {
				onReturnFromPreview(data);
			} else {
				Log.w(TAG, "data is empty");
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private JobController getJobController() {
		return jobController;
	}

	/**
	 * With no JobController (before onSafeStart or after onStop) nothing counts as processing.
	 */
	protected boolean isProcessing() {
		return jobController == null ? false : jobController.isGeneratingPreview();
	}

	/**
	 * Safe to call at any time; it only stops playback or cancels recording when one is active.
	 */
	private void stopAudio() {
		if (audioController != null) {
			if (audioController.isPlaying()) {
				audioController.stopPlayback();
			}
			if (audioController.isRecording()) {
				audioController.cancelRecord();
			}
		}
	}

	@Override
	public void onScreenChanged(ScreenType prev, ScreenType newScreen, boolean fromHwButton) {
		stopAudio();
		trackScreen(newScreen);
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed - " + isProcessing());
		if (!handleBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * The checks run in priority order: cancel a recording, else cancel the upload, else step back
	 * one screen. Returning false, which happens only on the AUDIO screen with nothing running,
	 * lets the default back action close the activity.
	 */
	protected boolean handleBackPressed() {
		if (audioController != null && audioController.isRecording()) {
			// stop audio recording when leaving record screen
			audioController.cancelRecord();
			return true;
		} else if (isProcessing()) {
			// app is being processed
			cancelJob();
			return true;
		} else if (navController != null && navController.getCurrentScreen() != ScreenType.AUDIO) {
			// go back one screen in navigation
			navController.changeScreen(fragmentController.getPreviousScreenType(), true);
			return true;
		}

		return false;
	}

	/*
	 * AudioController
	 */
	@Override
	public void onAudioEvent(AudioController controller, AudioEvent event) {
		// Play and record-start events only refresh the continue button and tracking, while a
		// record stop is routed to done, cancelled or failed by the success and cancelledByUser
		// flags.
		if (event.type == EventType.PLAY_LOADING || event.type == EventType.PLAY_START || event.type == EventType.PLAY_STOP) {
            //Adding play and stop tracking
			updateContinueBtn();
            if(event.type == EventType.PLAY_START) {
                GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.audio_play));
            }else if(event.type == EventType.PLAY_STOP){
                GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.audio_stop));
            }

		} else if (event.type == EventType.RECORD_START) {
			updateContinueBtn();

			GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.record_start));
		} else if (event.type == EventType.RECORD_STOP) {
			if (event.success) {
				onRecordingDone(event.recordedAudio);
			} else {
				if (event.cancelledByUser) {
					onRecordingCancelled(event.seconds);
				} else {
					onRecordingFailed();
				}
			}

			updateContinueBtn();
		} else if (event.type == EventType.PLAY_ERROR) {
			showErrorDialog(ErrorMessage.AUDIO_PLAY_FAIL);
		}
	}

	/**
	 * Rounds milliseconds to the nearest second by adding 500 before integer division, e.g. 2499
	 * ms gives 2999/1000 = 2 and 2500 ms gives 3000/1000 = 3.
	 */
	protected void onRecordingDone(AudioData audio) {
        int rounded = (audio.durationMillis + 500)/1000;
        Log.d(TAG, "record stop seconds duration " + rounded);

        GalsalioContext.tracker().sendTiming(TrackingInfo.Category.USER_EVENTS.toString(), rounded, TrackingInfo.UserActions.record_stop_seconds.toString(), "seconds rounded");
        GalsalioContext.tracker().trackAdjust(AdjustEvent.RECORD(rounded));

		Log.i(TAG, "onRecordingDone");
		// Storing the audio on the job is what later lets the job report it has the assets for a
		// video.
		getJob().setAudio(audio);
	}

	protected void onRecordingCancelled(int seconds) {
		Log.i(TAG, "onRecordingCancelled");
        GalsalioContext.tracker().sendTiming(TrackingInfo.Category.USER_EVENTS.toString(), seconds, TrackingInfo.UserActions.record_cancel_seconds.toString(), "seconds_rounded");
		// Clears any earlier recording from the job.
		getJob().setAudio(null);
	}

	protected void onRecordingFailed() {
		Log.i(TAG, "onRecordingFailed");
		showErrorDialog(ErrorMessage.AUDIO_RECORD_FAIL);
	}

	/*
	 * BackgroundSelectorListener
	 */
	@Override
	public void onOpenCamera() {
		GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.background_camera));
		trackScreen(TrackingInfo.Screen.CAMERA);
		doOpenCamera();
	}

    /**
     * The target file comes from the configuration and is kept in cameraImageUri, which is saved
     * across recreation, so onActivityResult can find the captured image.
     */
    private void doOpenCamera() {

        cameraImageUri = Uri.fromFile(getApp().getConfiguration().getCameraImageFile(this));

        Log.i(TAG, "openCamera uri=" + cameraImageUri.getPath());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        try {
            startActivityForResult(intent, CAMERA_INTENT_REQUESTCODE);
        } catch (ActivityNotFoundException e) {
            // Thrown when no app on the device handles image capture.
            showErrorDialog(ErrorMessage.CAMERA_NOT_AVAILABLE);
        }
    }

	@Override
	public void onOpenLibrary() {
        Log.i(TAG, "openLibrary");
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.background_gallery));

        // Asks for any openable image through a chooser; the selected content URI comes back with
        // GALLERY_INTENT_REQUESTCODE.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.galsalio_select_picture)), GALLERY_INTENT_REQUESTCODE);
        } catch (ActivityNotFoundException e) {
            showErrorDialog(ErrorMessage.GALLERY_NOT_AVAILABLE);
        }
	}

	@Override
	public void onCloseBG() {
		// Closes the background picker by popping the support fragment back stack.
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack();
	}

	@Override
	public void onBackgroundSelected(VideoBackground bg) {
		Log.i(TAG, "onBackgroundSelected - " + bg.getFilename());
	    EventInfo selectEvent;
	    // Custom and default backgrounds are tracked as different actions.
	    if(bg.isCustomBackground()){
	        selectEvent = new EventInfo(TrackingInfo.UserActions.background_select);
	    } else{
            selectEvent = new EventInfo(TrackingInfo.UserActions.background_default);
	    }

        GalsalioContext.tracker().sendEvent(selectEvent);

		// The scene preview, the job and the background list are all updated so they show the same
		// selection.
		sceneFragment.loadBackground(bg.getFilename());

		getJob().setBackground(bg);
		fragmentController.getBgFragment().update();

		updateContinueBtn();
	}

	/**
	 * Tries to turn the media-store URI into a file path; a null path, an exception or an empty
	 * result falls back to the original URI before the crop screen opens. The story's character
	 * image URL goes along so the crop screen can use it.
	 */
	private void onLibraryImageSelected(Uri mediaUri) {
		Log.i(TAG, "Selected library image : (" + mediaUri + ")  - go to crop screen");

		// open crop screen
		if (mediaUri == null) {
			showErrorDialog(ErrorMessage.GALLERY_IMAGE_NOT_LOADED);
		} else {
			// convert the media store uri into a file path uri
			Uri imageUri = null;
			try {
				String path = FileUtils.getPathFromMediaUri(this, mediaUri);
				if (path == null) {
					imageUri = null;
					Log.w(TAG, "Unable to get image from media store : path is null for uri " + mediaUri.getPath());
				} else {
					imageUri = Uri.parse(path);
					Log.d(TAG, "Got imageUri from mediaUri - '" + imageUri.toString() + "'");
				}
			} catch (Exception e) {
				imageUri = null;
				Log.w(TAG, "Unable to get image from media store : " + e + " - uri=" + mediaUri.getPath());
			}

			if ((imageUri == null || imageUri.toString().length() == 0)) {
				// couldn't get uri from media store, use the original uri
				imageUri = mediaUri;
			}

			Log.i(TAG, "imageUri = '" + imageUri + "'");

			// open the crop activity
			Intent intent = new Intent(this, CropActivity.class);
			intent.setData(imageUri);

			String characterUrl = getJob().getStory().characterImage;

			intent.putExtra("com.galsalio.sdk.EXTRA_CHARACTER_URL", characterUrl);

			startActivityForResult(intent, CROP_INTENT_REQUESTCODE);
		}
	}

	private void onImageCropped(Uri croppedImageUri, boolean fromCamera) {
		Log.i(TAG, "Got library image : " + croppedImageUri.getPath());
		// Wraps the cropped file path and its camera origin as a user background, which
		// addUserBackground makes the job's current background.
		UserBackground bg = new UserBackground(croppedImageUri.getPath(), fromCamera);
		addUserBackground(bg);
	}

	private void onCameraImage(Uri cameraUri) {
		Log.i(TAG, "Got camera image : " + (cameraUri == null ? "null" : cameraUri.getPath()));

		// A null URI here means no camera file was ever set up, so the camera failure dialog is
		// shown instead of cropping.
		if(cameraUri == null) {
            showErrorDialog(ErrorMessage.CAMERA_FAIL);
        } else {
            Intent intent = new Intent(this, CropActivity.class);

            String characterUrl = getJob().getStory().characterImage;
            intent.putExtra("com.galsalio.sdk.EXTRA_CHARACTER_URL", characterUrl);
            intent.setData(cameraUri);

            startActivityForResult(intent, CROP_INTENT_REQUESTCODE);
        }
	}

	/**
	 * Sets the background on the job, shows it in the scene and adds it to the list, then
	 * refreshes the continue button.
	 */
	private void addUserBackground(UserBackground bg) {
		Log.d(TAG, "addUserBackground");
		getJob().setBackground(bg);
		sceneFragment.loadBackground(bg.filename);
		fragmentController.getBgFragment().addBackground(bg);
		updateContinueBtn();
	}

	/**
	 * Visible only when the job has every asset needed and neither the audio controller nor the
	 * job controller is busy; INVISIBLE keeps the button's layout space.
	 */
	protected void updateContinueBtn() {
		boolean visible = getJob() == null ? false : getJob().hasAssetsNeededToCreateVideo();
		if (audioController.isProcessing()) {
			visible = false;
		}
		Log.d(TAG, "updateContinueBtn processing = " + isProcessing() + "  audio=" + audioController.isProcessing());
		if (isProcessing()) {
			visible = false;
		}
		continueBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/*
	 * PROCESS OBJ
	 */

	protected void cancelJob() {
		Log.i(TAG, "cancelJob");
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.cancel));

        long user_cancel = System.currentTimeMillis();
        long time_was_cancelled = user_cancel - mStartLoadTime;
        GalsalioContext.tracker().sendTiming(TrackingInfo.Category.USER_EVENTS.toString(), time_was_cancelled/1000, TrackingInfo.UserActions.send_cancel_seconds.toString(), "seconds_rounded");
        JobController controller = getJobController();

		if (controller != null && controller.isGeneratingPreview()) {
            controller.cancelProcessing();
		}

		updateContinueBtn();
		hideUploadDialog();
	}

	/**
	 * Tracking and the creation timer start before the network check, so they run even when the
	 * job is not sent.
	 */
	protected void startJob() {
        audioController.getEffect().trackEffect();
        //Register that user click on next
        GalsalioContext.tracker().sendEvent(new EventInfo("continue"));
        AdjustEvent.CREATE_TIME.startTimer();

		boolean hasInternet = isNetworkAvailable();
		if (!hasInternet) {
			showErrorDialog(ErrorMessage.UPLOAD_NO_INTERNET);
		} else {
			JobController jobController = getJobController();
			JobCreator job = getJob();
			if (!job.hasAssetsNeededToCreateVideo()) {
				Log.e(TAG, "createPreview - job is mising assets");
			} else if (jobController.isPreviewGeneratedForJob(job)) {
				Log.d(TAG, "startJob :: already generated,  going straight to preview");
				gotoPreview(jobController.getCurrentJobId());
			} else {
				Log.d(TAG, "startJob :: sending to JobController");

                // Start time for the cancel and load-time durations.
                mStartLoadTime = System.currentTimeMillis();

				showUploadDialog();
				IProgressIndicator uploadIndicator = getUploadProgressIndicator();
				// The shared upload view is reset so progress from an earlier job does not show.
				uploadIndicator.reset();
				jobController.process(job);

				trackScreen(TrackingInfo.Screen.UPLOAD);
				updateContinueBtn();
			}
		}
	}

	/*
	 * UPLOAD PROGRESS
	 */
	@Override
	public void onPreviewCreatorProgress(final int progress, final JobStep step) {
        Log.i(TAG, "preview creator progress : " + progress + "%  " + step);

        trackUploadProgress(step);
		runOnUiThread(new Runnable() {
			public void run() {
				String progressText = null;
				if (step != null) {
					if (step == JobStep.create) {
						progressText = getString(R.string.galsalio_upload_progress_connect_text);
					} else if (step == JobStep.bg) {
						progressText = getString(R.string.galsalio_upload_progress_upload_text);
					} else if (step == JobStep.audio) {
						progressText = getString(R.string.galsalio_upload_progress_upload_text);
					} else if (step == JobStep.process) {
						progressText = getString(R.string.galsalio_upload_progress_render_text);
					}
				}

				IProgressIndicator uploadIndicator = getUploadProgressIndicator();
				if (uploadIndicator != null) {
					uploadIndicator.setProgress(progress);

					if (progressText != null) {
						uploadIndicator.setProgressText(progressText);
					}
				}
			}
		});
	}

    /**
     * Uses the same step grouping as the progress text: create is connect, bg and audio are
     * upload, process is render.
     */
    private void trackUploadProgress(JobStep step) {
        if(step != null) {
            TrackingInfo.SystemActions sysAction = null;
            if(step == JobStep.create) {
                sysAction = TrackingInfo.SystemActions.progress_connect;
            }else if(step == JobStep.bg || step == JobStep.audio) {
                sysAction = TrackingInfo.SystemActions.progress_upload;
            }else if(step == JobStep.process) {
                sysAction = TrackingInfo.SystemActions.progress_render;
            }

            if(sysAction != null) {
                GalsalioContext.tracker().sendEvent(new EventInfo(sysAction));
            }
        }
    }

    /**
     * Returns the upload view as the progress indicator; subclasses may supply a different one.
     */
    protected IProgressIndicator getUploadProgressIndicator() {
        return uploadView;
    }

    protected void showUploadDialog() {
        setUploadDialogVisible(true);
    }

	protected void hideUploadDialog() {
        setUploadDialogVisible(false);
	}

    /**
     * Shows the upload view and hides the main creator area and its fragments, or the reverse, and
     * does nothing when the layout has no upload view.
     */
    private void setUploadDialogVisible(boolean visible) {
        if(uploadView != null) {
            uploadView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            try {
                findViewById(R.id.creator_main).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                fragmentController.showFragments(!visible);
            }catch (Exception e){
            }
        }
    }

	@Override
	public void onPreviewCreated(String jobId) {
		Log.i(TAG, "preview creator done ");
        mDoneLoadTime = System.currentTimeMillis();
        long timeToLoad = (mDoneLoadTime - mStartLoadTime)/1000;
        Log.d(TAG, "time to load is " + timeToLoad);

        GalsalioContext.tracker().sendTiming(TrackingInfo.Category.SYSTEM_EVENTS.toString(), timeToLoad, TrackingInfo.SystemActions.send_stop_seconds.toString(), "seconds_rounded");

        //we have a video ready meaning its the detail screen
        GalsalioContext.tracker().sendEvent(new EventInfo(TrackingInfo.UserActions.video_detail));

        AdjustEvent.CREATE_TIME.stopTimer();
        GalsalioContext.tracker().trackAdjust(AdjustEvent.CREATE_TIME);

		if (HIDE_UPLOAD_DIALOG_ON_FINISH) {
			hideUploadDialog();
		}
		gotoPreview(jobId);

		updateContinueBtn();
	}

	@Override
	public void onPreviewCreatorError(ErrorMessage error) {
		Log.e(TAG, "preview creator error : " + error.debuggingText);
		hideUploadDialog();
		updateContinueBtn();
		showErrorDialog(error);
	}

	/**
	 * Started for a result so that the preview's OK result reaches onReturnFromPreview.
	 */
	protected void gotoPreview(String jobId) {
		Log.d(TAG, "gotoPreview");

		//start activity for result for preview. that way, when coming back, just call finish() instead
		Intent intent = getNavigation().getVideoDetailIntent(this, jobId, getFlowOrigin());
		startActivityForResult(intent, PREVIEW_REQUESTCODE);
	}

    /**
     * Shares the stored video's low-quality playback URL as mp4. It completes a share reply when
     * the creator was launched with ACTION_PICK, and otherwise starts a new share with request
     * code 5.
     */
    private void gotoFacebook(String jobId) {
        VideoData video = VideoDatabaseHelper.getVideoSync(this, jobId);

        Uri uri = Uri.parse(video.getLowQPlaybackUrl());
        String mimeType = "video/mp4";

        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(uri, mimeType)
                        .build();

        if(Intent.ACTION_PICK.equals(getIntent().getAction())) {
            // content chooser
            MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
        } else {
            // direct share to facebook messenger button
            MessengerUtils.shareToMessenger(this, FACEBOOK_MESSENGER_REQUESTCODE, shareToMessengerParams);
        }
    }

	/**
	 * The creator finishes itself so it does not stay in the back stack under the next screen,
	 * which is started from the intent the preview returned.
	 */
	protected void onReturnFromPreview(Intent data) {
        // Exclude first screen from back stack by having the creator close itself after we return from preview
        // If not --> there will be one more extra screen in back stack
        finish();
        startActivity(data);
	}
}
