/*
 * Runs the message-creation screen: the user records audio, picks or captures a background image
 * or recorded video, and then the job is sent for processing, with progress shown in an upload
 * view until a preview is ready. All steps read and change one JobCreator held by the app object,
 * so the job outlives this activity, and a CreatorNavController switches the AUDIO, BG and FX
 * screens for both this activity and the fragment controller. onSafeCreate builds and wires the
 * controllers and fragments, each onSafeStart creates a fresh JobController and rebinds the stored
 * job, and onStop destroys that controller and sets it to null. onResume installs the
 * continue-button listener and onPause removes it after saving job data. Results from the camera,
 * gallery, crop and preview activities all come back through onActivityResult, which picks a
 * branch by request code; when a "username" extra is present, the finished video goes to chat
 * instead of the preview.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.content.util.JobStateManager.JobStep;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.AudioController.AudioEvent;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.controller.CreatorNavController.ScreenType;
import com.galsalio.sdk.controller.IJobController;
import com.galsalio.sdk.controller.JobController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.IVideoBackground;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.receivers.HeadsetStateReceiver;
import com.galsalio.sdk.receivers.IncomingCallReceiver;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.TrackingInfo.SystemActions;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.BackgroundListAdapter;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.CreatorControllers;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.CreatorFragmentController;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorFragments;
import com.galsalio.sdk.ui.creator.defaultCreator.views.CreatorUploadView;
import com.galsalio.sdk.ui.creator.storyPickerCreator.SPRecordDialogFragment;
import com.galsalio.sdk.ui.intro.IProgressIndicator;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.utils.FileUtils;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatorActivity extends BaseEntryPointActivity implements AudioController.AudioEventListener, CreatorNavController.NavEventListener, IJobController.KeyboardListener, HeadsetStateReceiver.Callbacks, IncomingCallReceiver.IncomingCallListener, BackgroundListAdapter.BackgroundSelectorListener {

    /**
     * Request code for the Messenger share call in gotoFacebook; it differs from the other request
     * codes, 1 to 4 and 6, that onActivityResult dispatches on.
     */
    private static final int FACEBOOK_MESSENGER_REQUESTCODE = 5;
    private static final String TAG = DefaultLogger.makeLogTag(CreatorActivity.class);

    /**
     * Boolean extra that sets mDialogMode: when true, onReturnFromPreview sets a result and
     * finishes instead of launching the returned intent. The same key also stores the flag in the
     * saved state.
     */
    public static final String INTENT_EXTRA_LAUNCH_MODE = "INTENT_EXTRA_LAUNCH_MODE";

    /**
     * Int extra read by shouldLaunchCamera; only START_TAB_OPEN_CAMERA makes onResume open the
     * recorder, and a missing extra counts as START_TAB_NONE.
     */
    public static final String INTENT_EXTRA_START_TAB= "START_TAB";
    public static final int START_TAB_NONE = 0;
    public static final int START_TAB_OPEN_CAMERA = 1;


    private CreatorNavController mNavController;
    private JobController mJobController;
    private Button mContinueButton;
    private ICreatorFragments mFragmentController;
    private CreatorSceneFragment mSceneFragment;
    /**
     * Set in startJob just before processing begins and read in onPreviewCreated to log the
     * elapsed seconds.
     */
    protected long mStartLoadTime; // this is the time we started preview creator currently after clicking on the create button
    protected long mDoneLoadTime; // this is the time we stopped preview creator currently after clicking on the create button
    private AudioController mAudioController;

    private HeadsetStateReceiver mHeadsetReceiver;
    private IncomingCallReceiver mCallReceiver;
    /**
     * Bundle keys written in onSaveInstanceState; the screen name is read back in onSafeCreate,
     * the others in onRestoreInstanceState.
     */
    private static final String SAVEDSTATE_SELECTED_SCREEN = "SAVEDSTATE_SELECTED_SCREEN";
    private static final String SAVEDSTATE_CAMERA_IMAGE_PATH = "CAMERA_IMAGE_PATH";
    private static final String SAVEDSTATE_CAMERA_SHOWN_STATE = "SAVEDSTATE_CAMERA_SHOWN_STATE";

    /**
     * Request codes matched in onActivityResult; each startActivityForResult call here uses one of
     * them, so a new launcher needs its own value and a branch there.
     */
    private static final int CAMERA_INTENT_REQUESTCODE = 1;
    private static final int GALLERY_INTENT_REQUESTCODE = 2;
    private static final int CROP_INTENT_REQUESTCODE = 3;
    private static final int PREVIEW_REQUESTCODE = 4;


    /**
     * Request code used for every Camera1VideoRecorder launch; its result carries a "type" extra
     * of "image" or "video".
     */
    public static final int CAMERA_2_REQUESTCODE = 6;




    private AbstractCreatorButtonFragment mCreatorButtonFragment;
    private CreatorUploadView mUploadView;
    /**
     * Image URI for CAMERA_INTENT_REQUESTCODE results, which read this field instead of the result
     * intent; it is kept across recreation through the saved state.
     */
    private Uri mCameraImageUri;
    protected final boolean HIDE_UPLOAD_DIALOG_ON_FINISH = true;
    /**
     * Built for each recorded video as a one-element array holding the recorder's "json" object
     * with its "keyFrames" array added; the orbiting switch writes "cameraOrbiting" into element
     * 0, and the array reaches the job through setOrientationJson.
     */
    protected JSONArray orientationJson;
    private Switch orientationSwitch;
    /**
     * Mirrors the orbiting switch state; only the switch listener writes it.
     */
    private boolean withOrbiting = false;


    private CreatorAudioCountdownFragment mCountdownFragment;
    private INetworkServiceInterface mServiceConnection;
    protected boolean mDialogMode = false;
    /**
     * Set to true by every activity result, even a successful one, so that onResume does not
     * reopen the camera after the user comes back from any launched activity; it is kept across
     * recreation.
     */
    private boolean mIsUserCancelledCamera = false;


    public CreatorActivity() {
    }

    /**
     * Builds navigation, the service connection, the fragment controller and the audio controller,
     * then hands one shared CreatorControllers to every fragment. Receivers and tracking are set
     * up last.
     */
    protected void onSafeCreate(Bundle savedInstanceState) {
        DefaultLogger.d(TAG, "onSafeCreate - " + (savedInstanceState != null));

        // restore screen
        ScreenType selectedScreen = ScreenType.AUDIO;
        // Starts on the AUDIO screen unless a saved name exists; the saved string must match a
        // ScreenType constant, because valueOf throws IllegalArgumentException for any other name.
        if (savedInstanceState != null) {
            String savedScreen = savedInstanceState.getString(SAVEDSTATE_SELECTED_SCREEN);
            if (savedScreen != null) {
                selectedScreen = ScreenType.valueOf(savedScreen);
            }
        }

        // The activity registers as a listener first, and the fragment controller registers below,
        // so both get each screen change.
        mNavController = new CreatorNavController(selectedScreen);
        mNavController.addListener(this);
        // Created here but started only in onSafeStart, which passes the network config and then
        // gives it to the JobController.
        mServiceConnection = new NetworkBroadcastInterface(this);

        // set creator type from intent with default value
        Intent intent = getIntent();
        // Dialog mode comes from the launch intent here; onRestoreInstanceState later overwrites
        // it with the saved value after recreation.
        if (intent != null) {
            mDialogMode = intent.getBooleanExtra(INTENT_EXTRA_LAUNCH_MODE, false);
        }


        ActionbarController topMenu = new ActionbarController(this, R.menu.menu_empty);
        topMenu.setCallback(this);
        setContentView(topMenu, R.layout.activity_creator);
        mContinueButton = (Button) findViewById(R.id.continue_btn);
        // The layout fragment must be a CreatorButtonFragment, because it is cast to that class
        // here and again in restoreJob.
        mCreatorButtonFragment = (CreatorButtonFragment) getSupportFragmentManager()
                .findFragmentById(R.id.creator_btn_fragment);

        ((CreatorButtonFragment) mCreatorButtonFragment).setMouthListeners(getMouthFABClickListener(), getMouthFabLongClickListener(), false);

        // The countdown fragment may be absent from the layout, so it is null-checked before use
        // below; the scene fragment is not.
        mSceneFragment = (CreatorSceneFragment) getSupportFragmentManager()
                .findFragmentById(R.id.creator_scene_fragment);
        mCountdownFragment = (CreatorAudioCountdownFragment) getSupportFragmentManager()
                .findFragmentById(R.id.creator_countdown_fragment);
        mUploadView = (CreatorUploadView)findViewById(R.id.creator_upload_view);
        // The upload view's cancel button takes the same cancel path as back and the top menu.
        mUploadView.setCancelListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelJob();
            }
        });


        // create fragment controller
        mFragmentController = new CreatorFragmentController();
        // init gets true on a first open and false when fragments are being restored; the camera
        // URI is restored here as well as in onRestoreInstanceState.
        if (savedInstanceState == null) {
            // first open
            mFragmentController.init(this, true);
        } else {
            // restore
            mFragmentController.init(this, false);
            mCameraImageUri = savedInstanceState.getParcelable(SAVEDSTATE_CAMERA_IMAGE_PATH);
        }

        // The audio controller is configured from the app configuration, and this activity listens
        // for its play and record events in onAudioEvent.
        mAudioController = new AudioController();
        mAudioController.init(this, getApp().getConfiguration());
        mAudioController.addListener(this);

        // register controllers
        mNavController.addListener(mFragmentController);
        // One CreatorControllers instance, holding the same audio and nav controllers, is given to
        // every fragment so that they all share playback and screen state.
        CreatorControllers controllers = new CreatorControllers(mAudioController, mNavController);
        mFragmentController.getAudioFragment().setControllers(controllers);
        mFragmentController.getFxFragment().setControllers(controllers);
        mCreatorButtonFragment.setContollers(controllers);
        mSceneFragment.setControllers(controllers);
        if(mCountdownFragment != null) {
            mCountdownFragment.setControllers(controllers);
        }

        // Both receivers registered here are unregistered in onDestroy.
        initReceivers();
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        topMenu.setTitle(getString(R.string.galsalio_message_screentitle));

        // The orbiting switch starts invisible, and nothing shown here makes it visible. Its
        // listener writes the string "true" or "false" into the first element of orientationJson.
        orientationSwitch = (Switch)findViewById(R.id.orbiting);
        orientationSwitch.setVisibility(View.INVISIBLE);
        orientationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    withOrbiting = true;
                    try {
                        orientationJson.getJSONObject(0).put("cameraOrbiting","true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    withOrbiting = false;
                    try {
                        orientationJson.getJSONObject(0).put("cameraOrbiting","false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        checkIfComesFromPN();

        // change label for from chat
        String username = getIntent().getStringExtra("username");
        // A non-empty "username" extra relabels the button as the send-to text followed by a space
        // and the name. isFromChat treats any non-null value as chat mode, even an empty one.
        if (username != null && !username.equals("")) {
            String btnText = getString(R.string.z2_chat_send_to_button) + " " + username;
            mContinueButton.setText(btnText);
        }

        // Records the message-record screen once per creation, whatever screen was restored.
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.MESSAGE_RECORD());

    }

    /**
     * Logs the app-launch-finished event at most once per tracker, and only when the origin extra
     * equals ORIGIN_CLONE_PN.
     */
    private void checkIfComesFromPN() {
        int originActivityId = getFlowOrigin();
        if (originActivityId == ORIGIN_CLONE_PN) {
            if (!GalsalioContext.getInstance().getTracker().hasTrackedAppLaunch()) {
                GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.APP_LAUNCH_FINISH());
                GalsalioContext.getInstance().getTracker().setHasTrackedAppLaunch();
            }
        }
    }

    /**
     * Registers the call receiver, whose calls cancel a running preview job in onIncomingCall, and
     * the headset receiver, whose reports reach onHeadsetPlugged.
     */
    protected void initReceivers() {
        mCallReceiver = new IncomingCallReceiver(this);
        registerReceiver(mCallReceiver, IncomingCallReceiver.getIntentFilter());

        DefaultLogger.d(TAG, "register headset");
        mHeadsetReceiver = new HeadsetStateReceiver(this);
        registerReceiver(mHeadsetReceiver, HeadsetStateReceiver.getIntentFilter());
    }

    /**
     * Both the delete action and the home arrow leave the creator, cancelling a running job first
     * so that processing does not continue after returning to the flow origin.
     */
    @Override
    public void onTopMenuItemSelected(int itemId) {
        //TODO extract menu logic for all activities
        if (itemId == R.id.action_delete || itemId == android.R.id.home) {
            // leave activity
            if (isProcessing()) {
                cancelJob();
            }
            returnToFlowOrigin();
        }
    }

    /**
     * Reads the job held by the app; every step in this class goes through it, so changes made
     * here are still there when the activity is recreated.
     */
    private JobCreator getJob() {
        return getApp().getJob();
    }

    /**
     * Stores the camera URI, the current screen name, the camera-suppression flag and dialog mode;
     * the screen is saved only once navigation exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVEDSTATE_CAMERA_IMAGE_PATH, mCameraImageUri);
        if (mNavController != null) {
            outState.putString(SAVEDSTATE_SELECTED_SCREEN, mNavController.getCurrentScreen().name());
        }
        outState.putBoolean(SAVEDSTATE_CAMERA_SHOWN_STATE, mIsUserCancelledCamera);
        outState.putBoolean(INTENT_EXTRA_LAUNCH_MODE, mDialogMode);
        super.onSaveInstanceState(outState);

    }

    /**
     * Runs after onCreate, so these saved values replace the ones set during onSafeCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mIsUserCancelledCamera = savedInstanceState.getBoolean(SAVEDSTATE_CAMERA_SHOWN_STATE, false);
        mCameraImageUri = savedInstanceState.getParcelable(SAVEDSTATE_CAMERA_IMAGE_PATH);
        mDialogMode = savedInstanceState.getBoolean(INTENT_EXTRA_LAUNCH_MODE, false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists the job together with the audio levels file and stops any playback or recording
     * before the activity goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isSafeToRun()) {
            DefaultLogger.d(TAG, "onPause state=" + isProcessing());
            VideoDatabaseHelper.saveJobData(this, getJob(), getConfig().getAudioLevelsFile(this));
            stopAudio();
            // Removing the listener keeps a paused activity from starting a job; onResume installs
            // a new one.
            if (mContinueButton != null){
                mContinueButton.setOnClickListener(null);
            }

        }
    }

	/**
	 * Click and long click both lead to the same permission check and camera launch.
	 */
	private View.OnClickListener getMouthFABClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                checkCamPermissionsAndGoToCreator();
			}
		};
	}
	/**
	 * Returns true so that the long press is consumed and does not also fire the click.
	 */
	private View.OnLongClickListener getMouthFabLongClickListener(){
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                checkCamPermissionsAndGoToCreator();
				return true;
			}
		};
	}

    /**
     * Without camera permission, this only posts a permission request event naming
     * SPRecordDialogFragment and does not open the camera.
     */
    private void checkCamPermissionsAndGoToCreator() {
        if(!AppPermissions.hasPermissions(getApplicationContext(), Manifest.permission.CAMERA)) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.CAMERA, SPRecordDialogFragment.class.getName())
            );
        } else {
            goToCameraScreen();
        }
    }

    /**
     * Stories with nodeAnimation open the recorder in mode "1" with a fixed duration text of
     * "30000". Other stories go through doOpenCamera with the last mode stored by onOpenCamera.
     */
    private void goToCameraScreen() {

        if (getJob().getStory().nodeAnimation) {
            Intent intent = new Intent(this, Camera1VideoRecorder.class);
            String characterUrl = getJob().getStory().characterImage;
            intent.putExtra("Char_Url", characterUrl);
            intent.putExtra("camera_mode", "" + 1);

            if (getJob().getStory().isAvatar()) {
                intent.putExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", true);
            }

            intent.putExtra("duration", ""+30000);
            startActivityForResult(intent, CAMERA_2_REQUESTCODE);

        } else {
            // clear start tab extra if user was starting camera at session start. We DON'T want AUTOMATICALLY BACK TO CAMERA SCREEN if the user backs camera to record the video
            getIntent().removeExtra(INTENT_EXTRA_START_TAB);
            // mCameraMode is 0 until onOpenCamera sets it, which gives the 30-second, stoppable
            // recording setup.
            doOpenCamera(mCameraMode);
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.CAMERA.name());
        }
    }

    /**
     * Reopens the camera when the launch asked for it, reinstalls the continue listener, fixes the
     * layout for the device, and refreshes the fragments for the current screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isSafeToRun()){
            // Auto-launch is blocked after any activity result, so returning from the recorder
            // does not immediately reopen it.
            if (shouldLaunchCamera() && !mIsUserCancelledCamera) {

                // The same two launch paths as goToCameraScreen; this one also records the camera
                // screen with the second tracker.
                if (getJob().getStory().nodeAnimation) {
                    Intent intent = new Intent(this, Camera1VideoRecorder.class);
                    String characterUrl = getJob().getStory().characterImage;
                    intent.putExtra("Char_Url", characterUrl);
                    intent.putExtra("camera_mode", "" + 1);

                    if (getJob().getStory().isAvatar()) {
                        intent.putExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", true);
                    }

                    intent.putExtra("duration", ""+30000);
                    startActivityForResult(intent, CAMERA_2_REQUESTCODE);

                } else {
                    // clear start tab extra if user was starting camera at session start. We DON'T want AUTOMATICALLY BACK TO CAMERA SCREEN if the user backs camera to record the video
                    getIntent().removeExtra(INTENT_EXTRA_START_TAB);

                    doOpenCamera(mCameraMode);
                    GalsalioContext.tracker().sendView(TrackingInfo.Screen.CAMERA.name());
                    GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.CAMERA());
                }

            }

            if (mContinueButton != null) {
                    // Tapping continue starts the job and records the upload screen with both
                    // trackers.
                    mContinueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startJob();
                            GalsalioContext.tracker().sendView(TrackingInfo.Screen.MESSAGE_UPLOAD.name());
                            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.MESSAGE_UPLOAD());

                        }
                    });

            }

            // Tablets in landscape get a fixed-size centred card; phones are locked to portrait.
            setTabletLandsLayout();

            DefaultLogger.d(TAG, "onResume cc");
            // Reapplies the fragment visibility for whatever screen navigation holds, including a
            // screen restored from saved state.
            mFragmentController.updateScreen(mNavController.getCurrentScreen());

        }

    }

    /**
     * Pushes the stored job back into the controllers and fragments after each start, so that they
     * show the same audio, background and effects as before.
     */
    protected void restoreJob() {
        DefaultLogger.d(TAG, "restoreJob");
        JobCreator job = getApp().getJob();

        // update controllers
        if (job != null) {
            // The audio controller takes the job's audio first, so hasRecording below reflects
            // that restored audio.
            mAudioController.setAudioData(job.getAudio());
        }

        if (mAudioController.hasRecording()) {
            ((CreatorButtonFragment) mCreatorButtonFragment).setRecordDone(true);
        }

        // re-connect tabs to restored job / bitmap
        mSceneFragment.setJob(job);
        // Fragments receive the job even when it is null; only the audio controller update is
        // skipped in that case.
        mFragmentController.getFxFragment().setJob(job);
        mFragmentController.getBgFragment().setJob(job);
        mFragmentController.getBgFragment().setIsFromChat(isFromChat());
        mCreatorButtonFragment.setJob(job, true);

        mFragmentController.getAudioFragment().updateView();
    }

    /**
     * Maps the three creator screens to tracking screens; BG and FX also send a second tracker
     * screen, AUDIO sends only one, and any other ScreenType sends nothing.
     */
    private void trackScreen(ScreenType screen) {
        if (screen == ScreenType.BG) {
            trackScreen(TrackingInfo.Screen.MESSAGE_BACKGROUND);
            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.MESSAGE_BACKGROUND());
        } else if (screen == ScreenType.FX) {
            trackScreen(TrackingInfo.Screen.MESSAGE_FX);
            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.MESSAGE_EFFECTS());
        } else if (screen == ScreenType.AUDIO) {
            trackScreen(TrackingInfo.Screen.MESSAGE_RECORD);
        }
    }


    /**
     * Each start builds a new JobController, because onStop destroys the previous one and sets it
     * to null.
     */
    @Override
    protected void onSafeStart() {
        DefaultLogger.i(TAG, "onSafeStart");
        updateContinueBtn();

        mJobController = new JobController();
        getJobController().setPreviewListener(this);


        // The keyboard listener is attached only in the chat flow.
        if (isFromChat()) {
            getJobController().setKeyboardListener(this);
        }

        // The service is started before JobController.init, which receives the connection.
        mServiceConnection.startService(this, getConfig().generateNetworkConfig());
        mJobController.init(this, mServiceConnection);

        // restoreJob runs after the controller exists, so isProcessing below reflects the new
        // controller's state.
        restoreJob();

        // if activity resumed we should re-attach to rendering
        if (isProcessing()) {
            // If the new controller is already generating a preview, the upload view comes back so
            // that the user sees the running job; otherwise the normal creator screen is shown and
            // tracked.
            showUploadDialog();
            trackScreen(TrackingInfo.Screen.MESSAGE_UPLOAD);
        } else {
            hideUploadDialog();
            trackScreen(mNavController.getCurrentScreen());
        }

        // Called again after restoreJob, since the restored audio and background decide whether
        // the job has the assets it needs.
        updateContinueBtn();
        
            if (mAudioController != null){
                mAudioController.resume();
            }



        
    }

    /**
     * True only when the start-tab extra is exactly START_TAB_OPEN_CAMERA.
     */
    private boolean shouldLaunchCamera() {
        int startTab = getIntent().getIntExtra(INTENT_EXTRA_START_TAB, START_TAB_NONE);
        return startTab == START_TAB_OPEN_CAMERA;
    }

    /**
     * Releases audio and destroys the job controller, logging any exception from destroy. Setting
     * the field to null makes isProcessing return false and the null checks skip it until the next
     * start.
     */
    @Override
    protected void onStop() {
        if(mAudioController != null){
            mAudioController.release();
        }
        try {
            mJobController.destroy();
        } catch (Exception e) {
            DefaultLogger.e(TAG, e);
        }
        mJobController = null;

        hideUploadDialog();

        super.onStop();
    }

    /**
     * Listeners and receivers are detached only when isSafeToRun holds; an exception while
     * unregistering is logged and not rethrown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isSafeToRun()) {
            mAudioController.removeListener(this);
            if (mNavController != null) {
                mNavController.removeListener(this);
            }
            try {
                unregisterReceiver(mCallReceiver);
                unregisterReceiver(mHeadsetReceiver);
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }
    }

    /**
     * Releases the activity's own audio controller after the base class handles the release.
     */
    public void onReleaseAudio() {
        DefaultLogger.i(TAG, "onReleaseAudio");
        super.onReleaseAudio();
        mAudioController.release();
    }

    /**
     * The controller is null between onStop and the next start, so the check guards against a call
     * arriving in that gap.
     */
    @Override
    public void onIncomingCall() {
        if (getJobController() != null && getJobController().isGeneratingPreview()) {
            cancelJob();
        }
    }

    @Override
    public void onHeadsetPlugged(String name, boolean isPluggedIn, boolean hasMicrophone) {
        DefaultLogger.i(TAG, "onHeadsetPlugged - " + name + " in/out=" + (isPluggedIn ? "in" : "out") + "  mic=" + hasMicrophone);
        // Only headsets reporting a microphone reach the audio controller; isPluggedIn is not
        // checked, so both plug and unplug reports with a microphone call it.
        if (hasMicrophone) {
            mAudioController.onMicrophonePlugged();
        }
    }

    /**
     * Sets the camera-suppression flag first for every result, then dispatches by request code.
     * The base class sees the result only when isSafeToRun holds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isSafeToRun()) {
            DefaultLogger.d(TAG, "onActivityResult - requestCode=" + requestCode + "  ok=" + (resultCode == RESULT_OK) + " data?=" + (data != null));
            mIsUserCancelledCamera = true; // not really canceled but NOT resume camera

            if (requestCode == CAMERA_INTENT_REQUESTCODE) {
                if (resultCode == RESULT_OK) {
                    // The camera URI comes from the field set before launch, so the result intent
                    // is not read here.
                    onCameraImage(mCameraImageUri);
                }
            } else if (requestCode == GALLERY_INTENT_REQUESTCODE) {
                // A gallery result needs both RESULT_OK and data before it reaches
                // onLibraryImageSelected.
                if (resultCode == RESULT_OK && data != null) {
                    Uri result = data.getData();
                    onLibraryImageSelected(result);
                }

            } else if (requestCode == CROP_INTENT_REQUESTCODE && data != null) {
                // Crop results carry the cropped URI and whether the source was the camera; a
                // cancel shows the crop error only when the error code extra is above 0, so a code
                // of 0 or a missing extra stays silent.
                if (resultCode == RESULT_OK && data != null) {
                    Uri result = data.getData();
                    boolean isFromCamera = data.getBooleanExtra("com.galsalio.sdk.EXTRA_FROM_CAMERA", false);
                    onImageCropped(result, isFromCamera);
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    int errorCode = data.getIntExtra("com.galsalio.sdk.EXTRA_ERRORCODE", 0);
                    if (errorCode > 0) {
                        showErrorDialog(ErrorMessage.MSG_BG_CROP);
                    }
                }

            } else if (requestCode == PREVIEW_REQUESTCODE) {
                // Only an OK preview result continues, through onReturnFromPreview; a cancel
                // leaves the creator open.
                if (resultCode == RESULT_OK) {
                    onReturnFromPreview(data);
                }
            } else if (requestCode == CAMERA_2_REQUESTCODE) {
                if (resultCode == RESULT_OK) {

                    // The recorder reports "image" or "video" in "type"; any other value matches
                    // no case and nothing happens.
                    String type = data.getStringExtra("type");
                    String imageResult;
                    String videoResult;
                    String audioResult;
                    long audioDuration;
                    JSONObject temp;
                    JSONArray keyFrames;

                    switch (type) {
                        case "image":
                            imageResult = data.getStringExtra("imageURI");
                            // Recorded still images go through the same crop path as camera
                            // pictures.
                            onCameraImage(Uri.parse(imageResult));
                            break;

                        case "video":


                             videoResult = data.getStringExtra("videoURI");
                             audioResult = data.getStringExtra("audioURI");
                             audioDuration = data.getLongExtra("audioDuration", 0);
                             // A fresh array for each video. If parsing fails, the array stays
                             // empty, or holds nothing when only keyFrames fails, because temp is
                             // added only after both parse.
                             orientationJson = new JSONArray();

                            // create orientation data JSON
                            try {
                                temp = new JSONObject(data.getStringExtra("json"));
                                // create keyframes array
                                keyFrames = new JSONArray(data.getStringExtra("keyFrames"));

                                temp.put("keyFrames", keyFrames);
                                orientationJson.put(temp);

                            } catch (JSONException e) {
                                System.out.println("Orientation Json error");
                                e.printStackTrace();
                            }

                            System.out.println("RESULT URI " + videoResult);

                            // Drops the last four characters and appends ".jpg", so "/a/clip.mp4"
                            // gives "/a/clip.jpg"; this matches the file that createVideoThumbnail
                            // writes.
                            String thumbnailResult = videoResult.substring(0,videoResult.length()-4)+ ".jpg";
                            // The thumbnail is written before the image background that points at
                            // it is added.
                            createVideoThumbnail(videoResult);
                            UserBackground imageBg = new UserBackground(thumbnailResult, true);
                            addBackground(imageBg);
                            getJob().setmIsAlphaStreamingRequired(0);

                            // The video itself becomes the job's video background, along with the
                            // orientation data built above, and the recorder's audio is applied as
                            // the recording.
                            UserBackground bg = new UserBackground(videoResult, true);
                            addVideoBackground(bg, orientationJson);
                            onCustomVideoRecorded(videoResult, audioResult, audioDuration);

                            break;
                    }
                }

            } else {
                // Reached only for unknown request codes.
                DefaultLogger.w(TAG, "data is empty");
            }
            // The base class gets every result after this activity's own branch has run.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Puts the orientation data and the video background on the job without touching the scene;
     * the one-argument overload below reads the field instead and also loads a thumbnail.
     */
    private void addVideoBackground(UserBackground bg, JSONArray orientationJson) {
        DefaultLogger.d(TAG, "addVideoBackground");
        getJob().setOrientationJson(orientationJson);
        getJob().setVideoBackground(bg);
    }

    /**
     * Sets only the job background, so the scene and the background list are left as they are.
     */
    private void addBackground(UserBackground bg) {
        DefaultLogger.d(TAG, "addVideoBackground");

        getJob().setBackground(bg);
    }

    /**
     * Applies the recorded audio 500 ms later through a Handler tied to the thread that calls
     * this, which is the UI thread when it comes from onActivityResult.
     */
    private void onCustomVideoRecorded(final String videoPath, final String audioPath, final long audioDuration) {


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAudioController.setCustomRecording(audioPath, audioDuration);

            }
        }, 500);

    }

    private JobController getJobController() {
        return mJobController;
    }



    /**
     * False whenever no controller exists, as between onStop and onSafeStart.
     */
    protected boolean isProcessing() {
        return mJobController == null ? false : mJobController.isGeneratingPreview();
    }

    /**
     * Stops playback and cancels any recording in progress; it is used on pause and on each screen
     * change.
     */
    private void stopAudio() {
        if (mAudioController != null) {
            if (mAudioController.isPlaying()) {
                mAudioController.stopPlayback();
            }
            if (mAudioController.isRecording()) {
                mAudioController.cancelRecord();
            }
        }
    }

    /**
     * Any screen change, including one from back navigation, stops audio and records the new
     * screen.
     */
    @Override
    public void onScreenChanged(ScreenType prevScreen, ScreenType newScreen, boolean isHardwareBack) {
        // reset audio
        stopAudio();
        // track new screen
        trackScreen(newScreen);
    }

    @Override
    public void onBackPressed() {
        DefaultLogger.i(TAG, "onBackPressed - " + isProcessing());

        boolean handleBackPressed = handleBackPressed();
        if (!handleBackPressed) {
            super.onBackPressed();
        }

    }

    /**
     * Back is handled in this order: cancel a recording, then cancel a running job, then step back
     * to the previous screen if not on AUDIO. Only when none applies does it return false so that
     * the system closes the activity.
     */
    protected boolean handleBackPressed() {
        if (mAudioController != null && mAudioController.isRecording()) {
            mAudioController.cancelRecord();
        } else if (isProcessing()) {
            cancelJob();
        } else if (mNavController != null && mNavController.getCurrentScreen() != ScreenType.AUDIO) {
            // The true flag marks the change as a hardware back press for the nav listeners.
            mNavController.changeScreen(mFragmentController.getPreviousScreenType(), true);
        } else {
            // nothing to handle - let system handle the back press
            return false;
        }
        return true;
    }

    /**
     * Play events and record start only refresh the continue button. Record stop also saves,
     * clears or reports the recording first, and play errors show a dialog. Other event types are
     * ignored.
     */
    @Override
    public void onAudioEvent(AudioController audioController, AudioEvent event) {
        if (event.type == AudioEvent.EventType.PLAY_LOADING || event.type == AudioEvent.EventType.PLAY_START || event.type == AudioEvent.EventType.PLAY_STOP) {
            updateContinueBtn();
        } else if (event.type == AudioEvent.EventType.RECORD_START) {
            updateContinueBtn();
        } else if (event.type == AudioEvent.EventType.RECORD_STOP) {
            // A successful stop saves the audio, a user cancel clears it, and any other stop
            // counts as a failure.
            if (event.success) {
                onRecordingDone(event.recordedAudio);
            } else if (event.cancelledByUser) {
                onRecordingCancelled(event.seconds);
            } else {
                onRecordingFailed();
            }
            updateContinueBtn();
        }else if(event.type == AudioEvent.EventType.PLAY_ERROR){
            showErrorDialog(ErrorMessage.AUDIO_PLAY_FAIL);
        }
    }

    /**
     * Saves the audio to the job and reports its length, rounded to whole seconds, to the tracker.
     */
    protected void onRecordingDone(AudioData audio) {
        // Adding 500 before integer division rounds half up: 2,499 ms gives 2 seconds, 2,500 ms
        // gives 3.
        int durationInSeconds = (audio.durationMillis + 500) / 1000;
        DefaultLogger.d(TAG, "record stop seconds duration " + durationInSeconds);
        GalsalioContext.tracker().trackAdjust(AdjustEvent.RECORD(durationInSeconds));

        DefaultLogger.i(TAG, "onRecordingDone");
        getJob().setAudio(audio);
    }

    /**
     * A cancelled recording clears both the job audio and the orientation data, so video orbit
     * data does not outlive the take.
     */
    protected void onRecordingCancelled(int seconds) {
        DefaultLogger.i(TAG, "onRecordingCancelled");

        getJob().setAudio(null);
        getJob().setOrientationJson(null);
    }

    /**
     * A missing microphone permission is treated as the cause, and a permission request is posted;
     * otherwise a record failure dialog is shown.
     */
    protected void onRecordingFailed() {
        DefaultLogger.i(TAG, "onRecordingFailed");
        if (!AppPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.MICROPHONE, CreatorActivity.class.getName())
            );
        } else {
            showErrorDialog(ErrorMessage.AUDIO_RECORD_FAIL);
        }
    }

    /**
     * The last camera mode passed to onOpenCamera; the default of 0 selects the stoppable
     * 30-second setup.
     */
    protected int mCameraMode;
    @Override
    public void onOpenCamera(int camreaMode) {


        mCameraMode = camreaMode;
        trackScreen(TrackingInfo.Screen.CAMERA);
        doOpenCamera(camreaMode);
    }

    /**
     * Sets the maximum recording length and whether stop is allowed from the camera mode, then
     * launches the recorder with the chosen duration.
     */
    private void doOpenCamera(int camreaMode) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }


        float duration;
        // The duration is the job's audio length in ms when audio exists, else 30000.
        if(getJob().getAudio() != null){
            duration = getJob().getAudio().durationMillis;
        }else{
            duration = 30000;
        }


        // Mode 0 always allows 30 seconds and lets the user stop early.
        if (camreaMode == 0){
            mAudioController.setmMaxDuration((int)Math.ceil(30));

            mCreatorButtonFragment.setDisableStopRecording(false);

        }else {
            // Other modes match the existing audio, rounded up to whole seconds, and block
            // stopping: 12,300 ms gives 13 seconds.
            mAudioController.setmMaxDuration((int)Math.ceil(duration/1000));

            mCreatorButtonFragment.setDisableStopRecording(true);

        }

            Intent intent = new Intent(this, Camera1VideoRecorder.class);
            String characterUrl = getJob().getStory().characterImage;
            intent.putExtra("Char_Url", characterUrl);
            intent.putExtra("camera_mode", "" + camreaMode);

            if (getJob().getStory().isAvatar()) {
                intent.putExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", true);
            }

            // duration is a float, so this text has a decimal part, e.g. "12300.0", unlike the
            // "30000" sent by the nodeAnimation launches.
            intent.putExtra("duration", ""+duration);

            startActivityForResult(intent, CAMERA_2_REQUESTCODE);

    }



    /**
     * Opens a chooser for any openable image; the result arrives as GALLERY_INTENT_REQUESTCODE.
     */
    @Override
    public void onOpenLibrary() {
        DefaultLogger.i(TAG, "openLibrary");

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // ActivityNotFoundException means no app can supply an image, and it is turned into an
        // error dialog.
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.galsalio_select_picture)), GALLERY_INTENT_REQUESTCODE);
        } catch (ActivityNotFoundException e) {
            // user has no app installed to get image from
            showErrorDialog(ErrorMessage.GALLERY_NOT_AVAILABLE);
        }

    }

    /**
     * Closing the background picker pops the top entry of the support fragment back stack.
     */
    @Override
    public void onCloseBG() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Needs write-storage permission; without it, only a permission request is posted and the job
     * is left unchanged.
     */
    @Override
    public void onTransparentBackgroundSelected(IVideoBackground background) {
        if(!AppPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            GalsalioContext.getInstance().getBusInstance().post(
                    new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE, CreatorActivity.class.getName())
            );
        } else {

            // Sets the alpha flag to 1 and updates the scene; the job background changes only when
            // one is given.
            getJob().setmIsAlphaStreamingRequired(1);
            mSceneFragment.loadBackground("");

            if (background != null)
                getJob().setBackground(background);

            updateContinueBtn();
        }
    }

    /**
     * Applies a chosen background to the scene and the job, refreshes the background list and
     * updates the continue button.
     */
    @Override
    public void onBackgroundSelected(IVideoBackground background) {
        DefaultLogger.i(TAG, "onBackgroundSelected - " + background.getFilename());
        EventInfo eventInfo;
        if (background.isCustomBackground()) {
            eventInfo = new EventInfo(TrackingInfo.UserActions.background_select);
        } else {
            eventInfo = new EventInfo(TrackingInfo.UserActions.background_default);
        }
        mSceneFragment.loadBackground(background.getFilename());
        getJob().setBackground(background);
        // Clearing the orientation data drops any orbit data from a previous video background.
        getJob().setOrientationJson(null);

        mFragmentController.getBgFragment().update();


        // Every non-transparent selection sets the flag back to 0.
        getJob().setmIsAlphaStreamingRequired(0);
        updateContinueBtn();


    }

    /**
     * Turns a gallery URI into a file path when possible, then sends it to the crop screen with
     * the story's character image and avatar flag; a null URI shows an error.
     */
    private void onLibraryImageSelected(Uri mediaUri) {
        DefaultLogger.i(TAG, "Selected library image : (" + mediaUri + ")  - go to crop screen");

        // convert content-type Uri from media store to path
        if (mediaUri != null) {
            Uri imageUri = null;
            // A null path or an exception only logs, and the original media URI is used instead.
            try {
                String imagePath = FileUtils.getPathFromMediaUri(this, mediaUri);
                if (imagePath == null) {
                    DefaultLogger.w(TAG, "Unable to get image from media store : path is null for uri " + mediaUri.getPath());
                } else {
                    imageUri = Uri.parse(imagePath);
                    DefaultLogger.d(TAG, "Got imageUri from mediaUri - '" + imageUri.toString() + "'");
                }
            } catch (Exception ex) {
                DefaultLogger.w(TAG, "Unable to get image from media store : " + ex + " - uri=" + mediaUri.getPath());
            }

            // check to return with original uri
            if (imageUri == null || imageUri.toString().length() == 0) {
                // An empty path string is also replaced by the original URI, so the crop screen
                // always gets a non-empty value.
                imageUri = mediaUri;
            }
            DefaultLogger.i(TAG, "imageUri = '" + imageUri + "'");

            Intent intent = new Intent(this, CropActivity.class);
            intent.setData(imageUri);
            String characterUrl = getJob().getStory().characterImage;
            intent.putExtra("com.galsalio.sdk.EXTRA_CHARACTER_URL", characterUrl);
            if (getJob().getStory().isAvatar()) {
                intent.putExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", true);
            }





            // The alpha flag is reset before cropping, as in the camera path.
            getJob().setmIsAlphaStreamingRequired(0);

            startActivityForResult(intent, CROP_INTENT_REQUESTCODE);
        } else {
            showErrorDialog(ErrorMessage.GALLERY_IMAGE_NOT_LOADED);
        }
    }

    /**
     * Stores the cropped file as a user background; isFromCamera comes from the crop result extra.
     */
    private void onImageCropped(Uri imageUri, boolean isFromCamera) {
        DefaultLogger.i(TAG, "Got library image : " + imageUri.getPath());
        UserBackground bg = new UserBackground(imageUri.getPath(), isFromCamera);
        addUserBackground(bg);

        // Orientation data belongs only to video backgrounds, so a cropped image clears it.
        getJob().setOrientationJson(null);
    }

    /**
     * A null URI shows the camera failure dialog; otherwise the image goes to the crop screen,
     * like a gallery pick.
     */
    private void onCameraImage(Uri imageUri) {
        DefaultLogger.i(TAG, "Got camera image : " + (imageUri == null ? "null" : imageUri.getPath()));
        if (imageUri == null) {
            showErrorDialog(ErrorMessage.CAMERA_FAIL);
        } else {
            Intent intent = new Intent(this, CropActivity.class);
            String characterUrl = getJob().getStory().characterImage;
            if (getJob().getStory().isAvatar()) {
                intent.putExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", true);
            }
            intent.putExtra("com.galsalio.sdk.EXTRA_CHARACTER_URL", characterUrl);
            intent.setData(imageUri);

            getJob().setmIsAlphaStreamingRequired(0);

            startActivityForResult(intent, CROP_INTENT_REQUESTCODE);
        }
    }

    /**
     * Sets the job background, shows it in the scene, adds it to the background list, and
     * refreshes the continue button.
     */
    private void addUserBackground(UserBackground bg) {
        DefaultLogger.d(TAG, "addUserBackground");
        getJob().setBackground(bg);
        mSceneFragment.loadBackground(bg.filename);
        mFragmentController.getBgFragment().addBackground(bg);

        updateContinueBtn();
    }

    /**
     * Unlike the two-argument version, this reads the orientation field and loads the video's
     * thumbnail into the scene.
     */
    private void addVideoBackground(UserBackground bg) {
        DefaultLogger.d(TAG, "addVideoBackground");
        getJob().setOrientationJson(orientationJson);

        getJob().setBackground(bg);


        String thumbnailUrl = createVideoThumbnail(bg.filename);
        mSceneFragment.loadBackground(thumbnailUrl);

        updateContinueBtn();
    }

    /**
     * Grabs a frame from the video, rotates it -90 degrees on phones, and writes it as JPEG at
     * quality 85 next to the video. It returns the file URI text, or null if writing fails.
     */
    private String createVideoThumbnail(String url) {
        // Kind 1 is ThumbnailUtils.MINI_KIND.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(url, 1);

        if(!getResources().getBoolean(R.bool.isTablet)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        }

        // The output name replaces the last four characters, which assumes a four-character
        // extension such as ".mp4".
        String name = url.substring(0,url.length()-4);
        File file = new File(name + ".jpg");
        String s = null;
        OutputStream outStream = null;
        try{
            outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
            outStream.flush();
            outStream.close();
            // The URI is taken only after a successful write; the finally block closes the stream
            // again, and that second close is harmless.
            s = file.toURI().toString();
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return s;
    }


    /**
     * The fixed card size is applied only for tablets in landscape; a tablet in portrait keeps the
     * layout from the XML.
     */
    private void setTabletLandsLayout() {

        if(getResources().getBoolean(R.bool.isTablet)) {

            if(UIUtils.isLandscape(this)) {
                RelativeLayout creatorCard = (RelativeLayout) findViewById(R.id.creator_main).getParent();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.creator_card_width), (int) getResources().getDimension(R.dimen.creator_card_height));
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                creatorCard.setLayoutParams(lp);
            }

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The button is visible only when the job has the assets it needs, the audio controller is
     * idle and no preview is being generated. INVISIBLE keeps its place in the layout.
     */
    protected void updateContinueBtn() {
        boolean showButton = getJob() == null ? false : getJob().hasAssetsNeededToCreateVideo();

        if (mAudioController.isProcessing()) {
            showButton = false;
        }
        DefaultLogger.d(TAG, "updateContinueBtn processing = " + isProcessing() + "  audio=" + mAudioController.isProcessing());
        if (isProcessing()) {
            showButton = false;
        }
        mContinueButton.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cancels only a running preview, then restores the creator view. It is safe to call with no
     * controller, as from the upload view or the top menu.
     */
    protected void cancelJob() {
        DefaultLogger.i(TAG, "cancelJob");

        long user_cancel = System.currentTimeMillis(); // this is the time the user canceled
        long l = user_cancel - mStartLoadTime;

        JobController controller = getJobController();
        if (controller != null && controller.isGeneratingPreview()) {
            controller.cancelProcessing();
        }
        updateContinueBtn();

        hideUploadDialog();
    }

    /**
     * Starts the create-time timer, then either reuses an existing preview or starts processing.
     * Missing assets only log, so the user sees no change.
     */
    protected void startJob() {
        // The timer starts before the network check, so a failed attempt still starts it.
        AdjustEvent.CREATE_TIME.startTimer();

        // check internet
        if (!isNetworkAvailable()) {
            // Without a network, only an error dialog is shown.
            showErrorDialog(ErrorMessage.UPLOAD_NO_INTERNET);
            return;
        }

        JobController jobController = getJobController();
        JobCreator job = getJob();

        if (!job.hasAssetsNeededToCreateVideo()) {
            DefaultLogger.e(TAG, "createPreview - job is mising assets");
        } else if (jobController.isPreviewGeneratedForJob(job)) {
            DefaultLogger.d(TAG, "startJob :: already generated,  going straight to preview");
            gotoPreview(jobController.getCurrentJobId());
        }

        else {
            DefaultLogger.d(TAG, "startJob :: sending to JobController");
            // The start time is recorded before processing, then the upload view is shown with its
            // progress reset to start the new run.
            mStartLoadTime = System.currentTimeMillis(); // this is the time we started preview creator currently after clicking on the create button
            showUploadDialog();
            getUploadProgressIndicator().reset();
            jobController.process(job);
            trackScreen(TrackingInfo.Screen.MESSAGE_UPLOAD);
            updateContinueBtn();
        }
    }


    /**
     * Progress may arrive off the UI thread, so the view update is posted through runOnUiThread.
     */
    @Override
    public void onPreviewCreatorProgress(final int percentDone, final JobStep step) {
        DefaultLogger.i(TAG, "preview creator progress : " + percentDone + "%  " + step);
        trackUploadProgress(step);

        runOnUiThread(new Runnable() {
            public void run() {
                String statusText = null;
                // bg and audio share the upload text; a null or unmapped step leaves the previous
                // text while the percentage still updates.
                if (step != null) {
                    if (step == JobStep.create) {
                        statusText = getString(R.string.galsalio_upload_progress_connect_text);
                    } else if (step == JobStep.bg) {
                        statusText = getString(R.string.galsalio_upload_progress_upload_text);
                    } else if (step == JobStep.audio) {
                        statusText = getString(R.string.galsalio_upload_progress_upload_text);
                    } else if (step == JobStep.process) {
                        statusText = getString(R.string.galsalio_upload_progress_render_text);
                    }

                }

                IProgressIndicator uploadProgressIndicator = getUploadProgressIndicator();
                if (uploadProgressIndicator != null) {
                    uploadProgressIndicator.setProgress(percentDone);
                    if (statusText != null) {
                        uploadProgressIndicator.setProgressText(statusText);
                    }
                }
            }
        });


    }

    private void trackUploadProgress(JobStep step) {
        if (step != null) {
            if (step == JobStep.create) {
                SystemActions progress_connect = TrackingInfo.SystemActions.progress_connect;
            } else if (step == JobStep.bg || step == JobStep.audio) {
                SystemActions progress_upload = TrackingInfo.SystemActions.progress_upload;
            } else if (step == JobStep.process) {
                SystemActions progress_render = TrackingInfo.SystemActions.progress_render;
            }
        }
    }

    /**
     * The upload view doubles as the progress indicator.
     */
    protected IProgressIndicator getUploadProgressIndicator() {
        return mUploadView;
    }

    protected void showUploadDialog() {
        setUploadDialogVisible(true);
    }

    protected void hideUploadDialog() {
        setUploadDialogVisible(false);
    }

    /**
     * Shows the upload view and hides the creator area and fragments together, or the reverse;
     * nothing changes when the upload view is missing.
     */
    private void setUploadDialogVisible(boolean b) {
        if (mUploadView != null) {
            mUploadView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

            try {
                findViewById(R.id.creator_main).setVisibility(b ? View.INVISIBLE : View.VISIBLE);
                mFragmentController.showFragments(b ? false : true);
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }
    }

    /**
     * Stops the timer, hides the upload view and either opens the preview or, in chat mode, waits
     * for onFinalVideoLink to send the video.
     */
    @Override
    public void onPreviewCreated(String jobId) {
        DefaultLogger.i(TAG, "preview creator done ");

        mDoneLoadTime = System.currentTimeMillis(); // this is the time we stopped preview creator currently after clicking on the create button
        // Integer division truncates: 12,900 ms gives 12 seconds.
        long timeToLoad = (mDoneLoadTime - mStartLoadTime)/1000;
        DefaultLogger.d(TAG, "time to load is " + timeToLoad);

        // @ADJUST TRACK : CREATE TIME
        AdjustEvent.CREATE_TIME.stopTimer();
        GalsalioContext.tracker().trackAdjust(AdjustEvent.CREATE_TIME);

        hideUploadDialog();
        getJob().setmIsAlphaStreamingRequired(0);

        // In chat mode, the button is disabled and hidden here and re-enabled once the final video
        // link arrives.
        if (isFromChat()) {
            mContinueButton.setEnabled(false);
            mContinueButton.setVisibility(View.INVISIBLE);

        } else {
            gotoPreview(jobId);
        }
        updateContinueBtn();
    }

    @Override
    public void onPreviewCreatorError(ErrorMessage error) {
        DefaultLogger.e(TAG, "preview creator error : " + error.debuggingText);
        hideUploadDialog();

        updateContinueBtn();
        showErrorDialog(error);
    }

    /**
     * Opens the video detail screen for the job and passes the chat username along; the result
     * returns as PREVIEW_REQUESTCODE.
     */
    protected void gotoPreview(String jobId) {
        DefaultLogger.d(TAG, "gotoPreview");

        Intent previewIntent = getNavigation().getVideoDetailIntent(this, jobId, getFlowOrigin(), mDialogMode);

        // add chat info
        previewIntent.putExtra("username", getIntent().getStringExtra("username"));

        MaterialAnimations.launchActivityForResultWithTransition(this, previewIntent, PREVIEW_REQUESTCODE);
    }

    /**
     * Shares the video's low-quality playback URL as video/mp4.
     */
    private void gotoFacebook(String jobId) {
        VideoData video = VideoDatabaseHelper.getVideoSync(this,jobId);
        ShareToMessengerParams params = ShareToMessengerParams.newBuilder(
                Uri.parse(video.getLowQPlaybackUrl()), "video/mp4")
                .build();
        // An ACTION_PICK launch returns the share to the caller; any other launch starts a new
        // share with FACEBOOK_MESSENGER_REQUESTCODE.
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            // If we started 'ForResult', we should finish the flow and return.
            MessengerUtils.finishShareToMessenger(this, params);
        }else{
            // Otherwise, let's start from scratch!
            MessengerUtils.shareToMessenger(
                    this,
                    FACEBOOK_MESSENGER_REQUESTCODE,
                    params);
        }

    }

    /**
     * In dialog mode the preview result goes back to the caller; otherwise the returned intent is
     * launched and this activity finishes.
     */
    protected void onReturnFromPreview(Intent intent) {
        if (mDialogMode) {
            setResult(RESULT_OK, intent);
            MaterialAnimations.finishActivityWithTransition(this);
        } else {
            MaterialAnimations.launchActivityWithTransition(this, intent);
            MaterialAnimations.finishActivityWithTransition(this);
        }
    }

    /**
     * Any non-null "username" extra means chat mode, including an empty one.
     */
    private boolean isFromChat() {
        return getIntent().getStringExtra("username") != null;
    }

    /**
     * Only the chat flow reacts: it resets the alpha flag, shows the button again, and sends the
     * video when the username is non-empty.
     */
    @Override
    public void onFinalVideoLink(String videoId) {

        if (isFromChat()) {
            getJob().setmIsAlphaStreamingRequired(0);
            // give user possibility for quick chat
            mContinueButton.setEnabled(true);
            mContinueButton.setVisibility(View.VISIBLE);

            String username = getIntent().getStringExtra("username");
            if (username != null && !username.equals("")) {
                sendVideoToChat(videoId, username);
            }
        }
    }

    /**
     * Loads the video record by id through a callback; a missing record stops the send. Otherwise
     * it sets a default title, marks the video saved, and hands it to saveVideo.
     */
    private void sendVideoToChat(final String videoId, final String username) {
        VideoDatabaseHelper.getVideo(getApplicationContext(), videoId, new VideoDatabaseHelper.IVideoReadCallback() {
            @Override
            public void onVideo(VideoData video) {
                DefaultLogger.i(TAG, "setSavedVideo -  video id=" + videoId + " loaded from database success=" + (video != null));
                if (video == null) {
                    return;
                }


                VideoRestAPI restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
                NetworkBroadcastInterface server = new NetworkBroadcastInterface(CreatorActivity.this);
                VideoListItemController galsalioVideoController = new VideoListItemController(CreatorActivity.this, restApi, server);
                // The title is today's medium-format date after the default title text, and the
                // description is empty.
                galsalioVideoController.editMetadata(video, getDefaultTitle(), "", null, null);
                video.setSaved(true);

                saveVideo(video, username);
            }
        });
    }

    /**
     * Tracks the save, updates the story's last access time and usage, clears the job's audio,
     * orientation data and background, and then opens the chat with the user.
     */
    public void saveVideo(VideoData video, String username) {
        GalsalioContext galsalio = GalsalioContext.getInstance();
        JobCreator job = galsalio.getJob();
        CharStory story = job.getStory();
        // @ADJUST TRACK : SAVE VIDEO
        GalsalioContext.tracker().trackAdjust(AdjustEvent.CREATION_SAVE(video));

        // track if save worked and has title
        GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.CREATE(video, !TextUtils.isEmpty(video.getTitle()), job.getFastEnabled()));

        // Story bookkeeping runs only when the job has a story; the bundle is looked up by the
        // video's bundle id.
        if (story != null) {
            story.lastAccessTime = System.currentTimeMillis();

            CharBundle parentBundle = galsalio.getContentModel().getBundle(video.getBundleId());

            GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
            // Usage is sent to the backend only for a signed-in user with a Parse user.
            if (me != null && me.getParseUser() != null) {
                // save story usage time
                ParseToolsGalsalio.updateParseBundlesStories(parentBundle, story, me);
            }

            if (!parentBundle.isOwned()) {
                ContentUpdateManager helper = new ContentUpdateManager(getApplicationContext());
                helper.dispose();
            }
        }

        // Clearing these fields means the next creation starts without this video's assets.
        job.setAudio(null);
        job.setOrientationJson(null);
        GalsalioContext.getInstance().getJob().setBackground(null);
        ChatUtils.navigateToChatUser(username, video, this);
    }

    /**
     * Builds the default video title from the resource text plus today's medium-format date; if
     * the resource lookup fails, the fixed title "Galsalio" is used.
     */
    private String getDefaultTitle() {
        String dateStr = DateFormat.getMediumDateFormat(this).format(new Date());
        String title;
        try {
            title = getString(R.string.z2_videodetail_default_title) + " " + dateStr;
        } catch (Exception ex) {
            title = "Galsalio";
            DefaultLogger.e(TAG, "Could not find message - ", ex);
        }
        return title;
    }

    @Override
    public void onShareVideoLink(String linkUrl) {

    }

    @Override
    public void onJobError(final NetworkError error) {

    }

}
