package com.galsalio.sdk.ui.creator.storyPickerCreator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.controller.IJobController;
import com.galsalio.sdk.controller.INavController;
import com.galsalio.sdk.controller.JobController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.receivers.HeadsetStateReceiver;
import com.galsalio.sdk.receivers.IncomingCallReceiver;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.chat.utils.ChatUtils;
import com.galsalio.sdk.ui.creator.defaultCreator.AbstractCreatorButtonFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.Camera1VideoRecorder;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorAudioCountdownFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorAudioFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorButtonFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorStoryFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.CreatorControllers;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.CreatorFragmentController;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorFragments;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileUIController;
import com.galsalio.sdk.ui.storypicker.StoryPickerController;
import com.galsalio.sdk.ui.video.VideoPreviewFragment;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.utils.FFMPEGUtils;
import com.galsalio.sdk.utils.FFMPEGWrapper;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.NetworkUtils;
import com.galsalio.sdk.utils.TimeUtils;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.ContentUpdateEvent;
import com.galsalio.sdk.utils.ottoevents.PermissionResponseEvent;
import com.galsalio.sdk.utils.ottoevents.RefreshVideolistEvent;
import com.galsalio.sdk.utils.ottoevents.RequestMultiPermissionEvent;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for audio, navigation, job, headset, incoming-call and fragment-controller
 * callbacks. It attaches itself to each of these in initUI, onStart and initReceivers, and
 * detaches in onStop and onDestroyView.
 */
public class SPRecordDialogFragment extends DialogFragment
        implements
        AudioController.AudioEventListener,
        CreatorNavController.NavEventListener,
        IJobController.KeyboardListener, HeadsetStateReceiver.Callbacks, IncomingCallReceiver.IncomingCallListener, CreatorFragmentController.ICreatorFragmentControllerListener {

    private static final String TAG = DefaultLogger.makeLogTag(SPRecordDialogFragment.class);

    /**
     * Argument key read in onCreate. When the key is missing, getBoolean falls back to true, so
     * the fragment shows as a dialog.
     */
    private static final String ARG_SHOW_AS_DIALOG = "ARG_SHOW_AS_DIALOG";

    /**
     * Request code sent with the creator intent in the non-camera branch of goToCreatorScreen.
     * That launch goes through the activity, and onActivityResult here only acts on
     * CREATOR_RESULT_CODE.
     */
    private static final int CREATE_REQUEST_CODE = 2312;

    /**
     * Set true in onResume and false in onPause.
     */
    private boolean mIsResumed = false;

    private AudioController mAudioController;

    /**
     * The tap and long-press listeners are installed on the creator button's mouth in
     * addFragments. Both run the same camera and audio permission check before opening a creator
     * screen.
     */
    private View.OnClickListener mCameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkCamPermissionsAndGoToCreator();
        }
    };

    private View.OnLongClickListener mCameraLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            checkCamPermissionsAndGoToCreator();
            // Returning true consumes the long press, so no click is dispatched after it.
            return true;
        }
    };
    /**
     * Id of the story picker's current filter, captured in onCreateView. The record-start tracking
     * event in onAudioEvent is sent only when this is non-empty, so it stays null unless
     * setController ran before the view was created.
     */
    String filterID;

    /**
     * Last finished recording, kept by onRecordingDone. When a storage-permission response arrives
     * on the bus, onPermissionResetMicrophoneEvent passes it to startJob.
     */
    private AudioData mAudio;

    /**
     * Set by onPreviewCreatorError once it has shown its dialog, so a following onJobError does
     * not show a second one. startJob resets it for each new attempt.
     */
    private boolean mIsErrorShown;

    private CreatorStoryFragment mStoryFragment;

    /**
     * Fast-flow switch. updateFastBtn sets its visibility and checked state, and
     * saveStateForFuture persists it.
     */
    private SwitchCompat mFastToggleBtn;

    private RelatedStoriesFragment mRelatedStoriesFragment;

    /**
     * Progress bar inside mJobProgressView. It is reset to 0 when a job starts or is stopped and
     * set to 100 when the final video link arrives.
     */
    private ProgressBar mJobProgress;

    private TextView mJobProgressTxt;

    /**
     * Full job progress bar availble in creator
     */
    private View mJobProgressView;

    /**
     * Audio recording fragment, added in addFragments. It receives the shared controllers and is
     * passed into the fragment controller's init in onStart.
     */
    private CreatorAudioFragment mAudioFragment;

    /**
     * Starts on the AUDIO screen. Both this fragment and the fragment controller listen to it, so
     * a screen change stops audio here and updates the child screens there.
     */
    private CreatorNavController mNavController;

    private INetworkServiceInterface mServiceConnection;

    private HeadsetStateReceiver mHeadsetReceiver;

    private IncomingCallReceiver mCallReceiver;

    /**
     * Cached reference to the shared job, refreshed by restoreJob and updateFastBtn. Most other
     * methods read the job fresh through getJob or GalsalioContext instead.
     */
    private IJobCreator mJob;

    /**
     * Created in onStart and set to null in onStop. isProcessing and cancelJob check for null, so
     * after onStop they report no processing and skip cancelProcessing.
     */
    private JobController mJobController;

    private StoryPickerController mStoryPickerController;

    private CreatorAudioCountdownFragment mCountdownFragment;

    private AbstractCreatorButtonFragment mAbstractCreatorFragment;

    /**
     * Always built as a CreatorFragmentController in initUI. initUI and onStart cast it back to
     * that class to set the listener and to hand it to the related-stories fragment.
     */
    private ICreatorFragments mFragmentController;

    /**
     * Read once, by handleUnlockAnimation at the end of initUI. It therefore has to be set through
     * setUnlockEnabled before the view is created.
     */
    private boolean mUnlockAnimationEnabled;

    /**
     * Receives bundle-screen requests forwarded by goToBundleScreen. When it is null, the request
     * is only logged.
     */
    private ISPRecordDialogListener mListener;

    /**
     * Must be called before onCreateView for filterID to be read from the controller's current
     * filter.
     */
    public void setController(StoryPickerController controller) {
        mStoryPickerController = controller;
    }

    public interface ISPRecordDialogListener {
        void goToBundleScreen(int bundleId, int storyId,
                              int actionAfterPurchase);
    }

    /**
     * Stores the dialog flag in the arguments so it survives recreation. onCreate applies it.
     */
    public static SPRecordDialogFragment newInstance(boolean showAsDialog) {

        SPRecordDialogFragment frag = new SPRecordDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_AS_DIALOG, showAsDialog);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Shows the fragment as a dialog.
     */
    public static SPRecordDialogFragment newInstance() {
        return newInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Calls setShowsDialog in onCreate, before onCreateDialog could run. Without
            // arguments, the DialogFragment default applies.
            setShowsDialog(bundle.getBoolean(ARG_SHOW_AS_DIALOG, true));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sprecord, container, false);
        // initUI creates all controllers and child fragments, so they exist before onStart uses
        // them.
        initUI(v);

        // Both the controller and its current filter may be null. In either case filterID keeps
        // its previous value.
        if (mStoryPickerController != null)
            if (mStoryPickerController.getCurrentFilter() != null) {
                filterID = mStoryPickerController.getCurrentFilter().idString;
            }
        return v;
    }

    @Override
    public void onStart() {
        mJobController = new JobController();
        mJobController.setPreviewListener(this);
        mJobController.setKeyboardListener(this);

        // Passes the story fragment's view. This relies on the child fragments added by the
        // transaction committed in initUI having created their views by the time onStart runs.
        mFragmentController.init(this, true, true, this.mAudioFragment, mStoryFragment.getView());
        mRelatedStoriesFragment.setControllers((CreatorFragmentController) mFragmentController);
        mServiceConnection.startService(
                getActivity().getApplicationContext(),
                getConfig().generateNetworkConfig());

        // The JobController is given the service connection started just above, so the service has
        // to be started first.
        mJobController.init(getActivity().getApplicationContext(), mServiceConnection);

        // Refills the child fragments from the shared job before tracking. isProcessing then
        // reflects the JobController that was just created.
        restoreJob();

        if (isProcessing()) {
            trackScreen(TrackingInfo.Screen.MESSAGE_UPLOAD);
        } else {
            trackScreen(mNavController.getCurrentScreen());
        }
        // Matches the release in onStop, so audio playback resources are restored each time the
        // fragment becomes visible again.
        if (mAudioController != null) {
            mAudioController.resume();
        }
        super.onStart();
    }

    @Override
    public void onPause() {

        mIsResumed = false;

        // Stores the shared job together with the audio-levels file path. A paused screen keeps
        // the recording state, while stopAudio ends any playback and cancels an ongoing recording.
        VideoDatabaseHelper.saveJobData(getActivity().getApplicationContext(), getJob(), getConfig().getAudioLevelsFile(getActivity().getApplicationContext()));
        stopAudio();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;

        // The tablet card size is applied on every resume, once getView returns the inflated
        // layout.
        setTabletLandsLayout();

        // Re-syncs the child fragments with the navigation controller's current screen.
        mFragmentController.updateScreen(mNavController.getCurrentScreen());

        // Only the progress bar is made visible here. The surrounding progress view keeps whatever
        // visibility it last had.
        if (isProcessing()) {
            mJobProgress.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onStop() {
        // Releases audio resources. onStart resumes them if the fragment starts again.
        if (mAudioController != null) mAudioController.release();

        // Listener removal and destroy run inside one try, so a failure there is logged and
        // super.onStop still runs.
        try {
            mJobController.removePreviewListener(this);
            mJobController.removeKeyboardListener(this);
            mJobController.destroy();
            // Clearing the reference makes isProcessing return false and makes cancelJob skip
            // cancelProcessing until onStart creates a new controller.
            mJobController = null;
        } catch (Exception e) {
            DefaultLogger.e(TAG, e);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // mAudioController is created in initUI, so it is non-null whenever a view was created.
        mAudioController.removeListener(this);

        if (mNavController != null)
            mNavController.removeListener(this);

        // Both receivers were registered on the application context in initReceivers, so they are
        // unregistered from the same context. Any exception is logged so the remaining cleanup
        // still runs.
        try {
            getActivity().getApplicationContext().unregisterReceiver(mCallReceiver);
            getActivity().getApplicationContext().unregisterReceiver(mHeadsetReceiver);
        } catch (Exception e) {
            DefaultLogger.e(TAG, e);
        }
        try {
            // Unregistering from the bus has its own try, so an unregistered bus or a missing bus
            // instance does not skip super.onDestroyView.
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (NullPointerException | IllegalArgumentException e) {
            DefaultLogger.e(TAG, e);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar. Touching outside the dialog cancels it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // set up
    /////////////////////////////////////
    /////////////////////////////////////

    private void closeDialog() {
        // Dismisses only while resumed. dismissAllowingStateLoss avoids the exception that a
        // normal dismiss throws after state has been saved.
        if (isResumed()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Builds everything the lifecycle methods depend on: navigation, service, fragment and audio
     * controllers, the child fragments, receivers and progress views. The order matters because
     * addFragments must create the children before they receive the shared controllers.
     */
    private void initUI(View v) {

        View closeBtn = v.findViewById(R.id.action_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears the shared job first, so the next screen does not inherit this
                // recording or story state.
                JobCreator job = getApp().getJob();
                job.clearJob();
                closeDialog();
            }
        });

        mNavController = new CreatorNavController(CreatorNavController.ScreenType.AUDIO);
        mNavController.addListener(this);

        mServiceConnection = new NetworkBroadcastInterface(getActivity().getApplicationContext());

        mFragmentController = new CreatorFragmentController();
        // addFragments must run before the setControllers calls below, since those calls need the
        // child fragment instances.
        addFragments();
        mAudioController = new AudioController();

        // The audio controller is initialised with the application context and configuration
        // before it is registered as a listener and shared with the fragments.
        mAudioController.init(getActivity().getApplicationContext(), getApp().getConfiguration());
        mAudioController.addListener(this);
        mNavController.addListener(mFragmentController);

        // One CreatorControllers instance wraps the audio and navigation controllers, so every
        // child fragment drives the same recorder and screen state.
        CreatorControllers controllers = new CreatorControllers(mAudioController, mNavController);
        mAudioFragment.setControllers(controllers);
        mAbstractCreatorFragment.setContollers(controllers);
        mStoryFragment.setControllers(controllers);

        // The null check keeps this call working even if no countdown fragment was added.
        if (mCountdownFragment != null) mCountdownFragment.setControllers(controllers);

        ((CreatorFragmentController) mFragmentController).setListener(this);

        initReceivers();

        // Makes the hardware volume keys adjust the music stream, which is the one recording
        // playback uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCreatorBtnFragment = inflater.inflate(R.layout.fragment_creator_button, null);
        RelativeLayout btn = (RelativeLayout) mCreatorBtnFragment.findViewById(R.id.creator_button_rootview);
        btn.setPadding(0, 0, 0, 15);


        mJobProgressView = v.findViewById(R.id.progressLyt);

        // Cancelling from the progress view runs stopProcessing, which hides the view, resets the
        // bar and cancels the job.
        v.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopProcessing();
            }
        });

        // ui =======================
        mFastToggleBtn = (SwitchCompat) v.findViewById(R.id.fastToggleBtn);
        mJobProgress = (ProgressBar) v.findViewById(R.id.creationProgressBar);
        mJobProgressTxt = (TextView) v.findViewById(R.id.progressText);

        // Runs last, once the views and controllers are set up. It reads mUnlockAnimationEnabled
        // as it stands at this point.
        handleUnlockAnimation();
    }

    /**
     * Hides and resets the progress UI, then cancelJob cancels any processing, clears audio and
     * orientation, and refills the fragments from the job.
     */
    private void stopProcessing() {
        mJobProgressView.setVisibility(View.GONE);
        mJobProgress.setProgress(0);
        cancelJob();
    }

    /**
     * All five child fragments are added in one transaction. commit is asynchronous, so their
     * views are created later and not within this call.
     */
    private void addFragments() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        mStoryFragment = new CreatorStoryFragment();
        ft.add(R.id.creator_story_fragment, mStoryFragment, "StoryFragment");

        mAbstractCreatorFragment = new CreatorButtonFragment();
        ft.add(R.id.creator_btn_fragment, mAbstractCreatorFragment, "BtnFragment");
        ((CreatorButtonFragment) mAbstractCreatorFragment).setMode(true);
        ((CreatorButtonFragment) mAbstractCreatorFragment).setMouthListeners(mCameraClickListener, mCameraLongClickListener, true);

        mCountdownFragment = new CreatorAudioCountdownFragment();
        ft.add(R.id.creator_countdown_fragment, mCountdownFragment, "CountdownFragment");

        mRelatedStoriesFragment = new RelatedStoriesFragment();
        ft.add(R.id.creator_related_character, mRelatedStoriesFragment, "RelatedStoriesFragment");

        mAudioFragment = new CreatorAudioFragment();
        ft.add(R.id.creator_audio_fragment, mAudioFragment, "AudioFragment");

        ft.commit();
    }

    /**
     * Any non-null "username" extra on the host activity's intent counts. Unlike comesFromChat, an
     * empty string also counts here.
     */
    private boolean isFromChat() {
        return getActivity().getIntent().getStringExtra("username") != null;
    }

    /**
     * Updates the fast flow toggle for the current story.
     */
    private void updateFastBtn() {
        // Default for the saved preference, so a user who never touched the switch gets fast flow
        // on.
        boolean enableBtn = true;

        mJob = GalsalioContext.getInstance().getJob();
        // With no job or no story, the switch keeps whatever state and visibility it had before.
        if (mJob == null || mJob.getStory() == null) return;
        CharStory story = mJob.getStory();

        boolean hasMouth = false;
        if (story != null) {
            hasMouth = story.isMouth();
        }

        // from chat the fast flow is always off; stories with a mouth hide the toggle and turn it off
        if (isFromChat()) {
            // hide button
            UIUtils.setVisibleOrGone(mFastToggleBtn, false);
            mJob.setFastEnabled(false);
        } else if (story.nodeAnimation) {
            UIUtils.setVisibleOrGone(mFastToggleBtn, false);
            mJob.setFastEnabled(true);
        } else {
            SharedPreferences settings = GalsalioContext.config().getSharedPrefs
                    (getActivity().getApplicationContext());

            UIUtils.setVisibleOrGone(mFastToggleBtn, !hasMouth);
            // The switch is checked only when the story has no mouth and the saved preference is
            // true. For example, a mouth-less story with no saved value is visible, checked and
            // fast, while a mouth story is hidden, unchecked and not fast.
            mFastToggleBtn.setChecked(!hasMouth && settings.getBoolean(FAST_FLOW_ENABLE_STATUS, enableBtn));
            mJob.setFastEnabled(mFastToggleBtn.isChecked());

            // The change listener is attached only when the switch is shown, so hidden states are
            // never written to preferences.
            if (mFastToggleBtn.getVisibility() == View.VISIBLE) {
                mFastToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        saveStateForFuture();
                    }
                });
            }
        }
    }

    private static final String FAST_FLOW_ENABLE_STATUS = "fast_flow_enable_status";

    /**
     * Persists the switch state with commit, which writes synchronously. It also copies the state
     * onto the cached job, so the next recording uses it.
     */
    private void saveStateForFuture() {
        boolean enableBtn = mFastToggleBtn.isChecked();
        SharedPreferences settings = GalsalioContext.config().getSharedPrefs
                (getActivity().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FAST_FLOW_ENABLE_STATUS, enableBtn);
        editor.commit();
        mJob.setFastEnabled(mFastToggleBtn.isChecked());
    }

    /////////////////////////////////////
    /////////////////////////////////////
    /////////////////////////////////////

    public GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // receivers
    /////////////////////////////////////
    /////////////////////////////////////

    protected void initReceivers() {
        mCallReceiver = new IncomingCallReceiver(this);
        getActivity().getApplicationContext().registerReceiver(mCallReceiver, IncomingCallReceiver.getIntentFilter());

        DefaultLogger.d(TAG, "register headset");
        mHeadsetReceiver = new HeadsetStateReceiver(this);
        getActivity().getApplicationContext().registerReceiver(mHeadsetReceiver, HeadsetStateReceiver.getIntentFilter());

        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not register for Otto events", e);
        }
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // tracking
    /////////////////////////////////////
    /////////////////////////////////////

    private void trackScreen(CreatorNavController.ScreenType screen) {
        // Maps the creator screens to tracking screens. Any screen type other than BG, FX or AUDIO
        // sends no view.
        if (screen == CreatorNavController.ScreenType.BG) {
            trackScreen(TrackingInfo.Screen.MESSAGE_BACKGROUND);
        } else if (screen == CreatorNavController.ScreenType.FX) {
            trackScreen(TrackingInfo.Screen.MESSAGE_FX);
        } else if (screen == CreatorNavController.ScreenType.AUDIO) {
            trackScreen(TrackingInfo.Screen.MESSAGE_RECORD);
        }
    }

    protected void trackScreen(TrackingInfo.Screen screen) {
        screen.name().toLowerCase();
        // Sends the enum constant's name unchanged as the view name.
        GalsalioContext.tracker().sendView(screen.name());
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // job
    /////////////////////////////////////
    /////////////////////////////////////

    protected void restoreJob() {
        DefaultLogger.d(TAG, "restoreJob");
        // get job
        mJob = getApp().getJob();
        // clear audio
        mAudioController.setAudioData(null);
        // repopulate UI
        mStoryFragment.setJob(mJob);

        mAbstractCreatorFragment.setJob(mJob, true);

        // update backgrounds
        mFragmentController.getFxFragment().setJob(mJob);
        mFragmentController.getBgFragment().setJob(mJob);

        mFragmentController.getAudioFragment().updateView();

        // update related stories
        mRelatedStoriesFragment.updateStories();

        updateFastBtn();
    }

    // ======================================================================
    // ======================================================================
    //  Getters
    // ======================================================================
    // ======================================================================
    private boolean isMouth() {
        if (getApp().getJob() != null) {
            CharStory story = getApp().getJob().getStory();
            if (story != null && story.isMouth()) {
                return true;
            }
        }
        return false;
    }

    public GalsalioConfiguration getConfig() {
        return getApp().getConfiguration();
    }

    /**
     * Reads the job from GalsalioContext on every call rather than using the cached mJob.
     */
    private JobCreator getJob() {
        return getApp().getJob();
    }


    /**
     * Safe to call at any point in the lifecycle: it does nothing when the controller is null and
     * only stops what is currently active.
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

    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////
    //  Events
    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////
    @Override
    public void onScreenChanged(CreatorNavController.ScreenType prevScreen,
                                CreatorNavController.ScreenType newScreen, boolean isHardwareBack) {
        // disable audio
        stopAudio();

        trackScreen(newScreen);
    }

    private void setTabletLandsLayout() {
        // On tablets the creator card gets a fixed size from dimension resources and is centred.
        // On phones the layout is left as inflated.
        if (getResources().getBoolean(R.bool.isTablet)) {
            RelativeLayout creatorCard = (RelativeLayout) getView().findViewById(R.id.creator_card);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.creator_card_dialog_width),
                    (int) getResources().getDimension(R.dimen.creator_card_dialog_height));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            creatorCard.setLayoutParams(lp);
        }
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // incoming call callback
    /////////////////////////////////////
    /////////////////////////////////////
    @Override
    public void onIncomingCall() {
        if (getJobController() != null) {
            if (getJobController().isGeneratingPreview()) {
                cancelJob();
            }
        }
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // headset callback
    /////////////////////////////////////
    /////////////////////////////////////
    @Override
    public void onHeadsetPlugged(String deviceType, boolean plugged, boolean hasMicrophone) {
        DefaultLogger.i(TAG, "onHeadsetPlugged - " + deviceType + " in/out=" + (plugged ? "in" : "out") + "  mic=" + hasMicrophone);
        if (hasMicrophone) {
            mAudioController.onMicrophonePlugged();
        }
    }


    /////////////////////////////////////
    /////////////////////////////////////
    // job event listeners
    /////////////////////////////////////
    /////////////////////////////////////
    private JobController getJobController() {
        return mJobController;
    }

    /**
     * cancelProcessing runs only when a controller exists. Clearing the audio and orientation and
     * then calling restoreJob happen in every case, so the UI always returns to the job's current
     * state.
     */
    protected void cancelJob() {
        DefaultLogger.i(TAG, "cancelJob");
        JobController jobController = getJobController();
        if (jobController != null) {
            jobController.cancelProcessing();
        }
        onRecordingCancelled(0);
        restoreJob();
    }

    /**
     * False whenever onStop has cleared the controller.
     */
    protected boolean isProcessing() {
        return mJobController == null ? false : mJobController.isGeneratingPreview();
    }

    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////
    //
    // Audio
    //
    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////

    @Override
    public void onAudioEvent(AudioController pController, AudioController.AudioEvent event) {

        // ignore errors from playing audio
        if (event.type == AudioController.AudioEvent.EventType.PLAY_LOADING) {
        } else if (event.type == AudioController.AudioEvent.EventType.PLAY_START) {
        } else if (event.type == AudioController.AudioEvent.EventType.PLAY_STOP) {
        } else if (event.type == AudioController.AudioEvent.EventType.PLAY_ERROR) {
        }
        else if (event.type == AudioController.AudioEvent.EventType.RECORD_START) {
            JobCreator job = getJob();
            if (job.getBundle() != null && job.getStory() != null && !TextUtils.isEmpty(filterID)) {
                GalsalioContext.tracker().trackAdjust(AdjustEvent.STORY_POPUP_RECORD(job.getBundle(), job.getStory(), filterID));
            }
        }
        // stop recording
        else if (event.type == AudioController.AudioEvent.EventType.RECORD_STOP) {
            // rough records are still ok
            if (event.success) {
                onRecordingDone(event.recordedAudio);
            } else {
                if (event.cancelledByUser) {
                    onRecordingCancelled(event.seconds);
                } else {
                    onRecordingFailed();
                }
            }
        }
    }

    //===============================================
    // listeners
    //===============================================

    protected void onRecordingDone(AudioData audio) {
        // Rounds to the nearest whole second using integer division. For example, 2499 ms gives
        // 2999 / 1000 = 2 and 2500 ms gives 3000 / 1000 = 3.
        int duration = (audio.durationMillis + 500) / 1000; // for 2.5 seconds we want to track 3
        DefaultLogger.d(TAG, "record stop seconds duration " + duration);
        GalsalioContext.tracker().trackAdjust(AdjustEvent.RECORD(duration));

        DefaultLogger.i(TAG, "onRecordingDone");
        getJob().setAudio(audio);

        // kept so the job can start once the storage permission is granted
        mAudio = audio;
        // Fast flow starts the upload from here. Otherwise the recording is handed to the creator
        // screen, with the audio already set on the job.
        if (getJob().getFastEnabled()) {
            if (!AppPermissions.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Without storage permission, the method only posts a request. The job starts
                // later in onPermissionResetMicrophoneEvent when a STORAGE response arrives and
                // mAudio is set.
                GalsalioContext.getInstance().getBusInstance().post(new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE, VideoPreviewFragment.class.getName()));
            } else {
                if (getJob().getStory() != null) {
                    // Stories without node animation get their default background. The audio
                    // effect is reset to none at 0 before the job is sent.
                    if (!getJob().getStory().nodeAnimation) {
                        getJob().setDefaultBackground(getJob().getStory());
                    }
                    getJob().setAudioFX(EffectType.NONE, 0.0F);

                    startJob(audio);
                }
            }
        } else {
            goToCreatorScreen();
        }
    }

    private void startJob(AudioData audio) {

        // With no network, it shows an error and calls stopProcessing, which cancels the job and
        // clears the recorded audio from it.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            BaseActivity.showErrorDialog(getActivity(), ErrorMessage.UPLOAD_NO_INTERNET, null);
            stopProcessing();
        } else {
            // send job to JobController
            mIsErrorShown = false;
            JobCreator job = GalsalioContext.getInstance().getJob();
            job.setAudio(audio);
            // If assets are missing, it only logs and returns. The progress view keeps its
            // previous visibility and nothing is sent.
            if (!job.hasAssetsNeededToCreateVideo()) {
                DefaultLogger.e(TAG, "createPreview - job is mising assets");
                return;
            }

            DefaultLogger.d(TAG, "startJob :: sending to JobController");
            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.FASTCREATION_UPLOAD());
            // The bar is reset to 0 and the view is shown before process is called, so progress
            // callbacks start from an empty bar.
            mJobProgress.setProgress(0);
            mJobProgressView.setVisibility(View.VISIBLE);
            mJobController.process(job);
        }
    }

    @Subscribe
    public void onPermissionResetMicrophoneEvent(PermissionResponseEvent event) {
        // A microphone response resets the recorder. A storage response retries startJob only if a
        // recording was kept in mAudio.
        if (event.getPermissionType() == PermissionResponseEvent.type.MICROPHONE ) {
            mAudioController.resetRecorderManager();
        } else if (event.getPermissionType() == PermissionResponseEvent.type.STORAGE &&  mAudio!=null) {
            startJob(mAudio);
        }
    }

    /**
     * The duration argument is not used. Clearing the audio and orientation on the shared job
     * leaves no half-finished recording state behind.
     */
    protected void onRecordingCancelled(int duration) {
        DefaultLogger.i(TAG, "onRecordingCancelled");
        getJob().setAudio(null);
        getJob().setOrientationJson(null);
    }

    /////////////////////////////////////
    /////////////////////////////////////
    /////////////////////////////////////
    protected INavController getNavigation() {
        return GalsalioContext.getInstance().getNavController();
    }

    /**
     * Request code for the camera recorder launched from this fragment. onActivityResult handles
     * only this code.
     */
    private static final int CREATOR_RESULT_CODE = 6;

    /**
     * Node-animation stories open the camera recorder through this fragment, so its result comes
     * back to onActivityResult here. All other stories open the creator through the navigation
     * controller from the activity, pass on the chat username, and close this dialog.
     */
    private void goToCreatorScreen() {
        CharStory story = getJob().getStory();
        if (story != null && story.nodeAnimation) {
            Intent data = new Intent(getActivity(), Camera1VideoRecorder.class);

            String characterUrl = getJob().getStory().characterImage;
            data.putExtra("Char_Url", characterUrl);

            //set Extras
            data.putExtra("camera_mode", "1");
            if (getJob().getStory().isAvatar()) {
                data.putExtra("com.galsalio.sdk.EXTRA_AVATAR_MODE", true);
            }
            // The camera mode and duration are passed as string extras, and the avatar flag only
            // for avatar stories.
            data.putExtra("duration", "30000");

            startActivityForResult(data, CREATOR_RESULT_CODE);
        } else {
            Intent intent = getNavigation().getCreatorIntent(getActivity(), getApp().getJob(),
                    BaseActivity.ORIGIN_STORYPICKER, false);
            intent.putExtra("username", getActivity().getIntent().getStringExtra("username"));
            MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, CREATE_REQUEST_CODE);
            closeDialog();
        }
    }

    /**
     * Only logs. The job keeps whatever audio it already had.
     */
    protected void onRecordingFailed() {
        DefaultLogger.i(TAG, "onRecordingFailed");
    }

    @Override
    public void updateJob() {
        // Refills every child fragment from the shared job.
        restoreJob();
    }

    /**
     * mAbstractCreatorFragment is always created as a CreatorButtonFragment in addFragments, so
     * the cast holds.
     */
    @Override
    public void stopRecording() {
        ((CreatorButtonFragment) mAbstractCreatorFragment).stopRecording();
    }

    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////
    //
    // Job notifications
    //
    ////////////////////////////////////////////////////
    ////////////////////////////////////////////////////
    @Override
    public void goToBundleScreen(int bundleId, int storyId,
                                 int actionAfterPurchase) {
        // Forwards the request to the listener set by setListener. When none is set, it is only
        // logged.
        if (mListener != null) {
            mListener.goToBundleScreen(bundleId, storyId, actionAfterPurchase);
        } else {
            DefaultLogger.d(TAG, "LISTENER IS NULL");
        }
    }

    public void setListener(ISPRecordDialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onPreviewCreated(String obsoleteVideoThumbnailLink) {
    }

    @Override
    public void onPreviewCreatorProgress(int percentDone, JobStateManager.JobStep step) {
        // Makes the whole progress view visible on each update, even if it was hidden.
        mJobProgressView.setVisibility(View.VISIBLE);
        mJobProgress.setProgress(percentDone);
        String newText = null;

        if (step != null) {
            // The bg and audio steps share the upload text. Any other non-null step sets the text
            // to null, which shows an empty label, while a null step leaves the current text
            // unchanged.
            if (step == JobStateManager.JobStep.create) {
                newText = getString(R.string.galsalio_upload_progress_connect_text);
            } else if (step == JobStateManager.JobStep.bg) {
                newText = getString(R.string.galsalio_upload_progress_upload_text);
            } else if (step == JobStateManager.JobStep.audio) {
                newText = getString(R.string.galsalio_upload_progress_upload_text);
            } else if (step == JobStateManager.JobStep.process) {
                newText = getString(R.string.galsalio_upload_progress_render_text);
            }

            mJobProgressTxt.setText(newText);
        }
    }

    @Override
    public void onPreviewCreatorError(ErrorMessage error) {
        // The error dialog is marked as shown before cancelJob runs, so a following onJobError for
        // the same failure does not show another dialog.
        mJobProgressView.setVisibility(View.GONE);
        mIsErrorShown = true;
        BaseActivity.showErrorDialog(getActivity(), error, null);
        cancelJob();
    }

    @Override
    public void onFinalVideoLink(final String videoId) {
        // The database read is asynchronous. If no video is found, the callback returns and leaves
        // the bar at 100 with the progress view still visible.
        mJobProgress.setProgress(100);
        VideoDatabaseHelper.getVideo(getActivity().getApplicationContext(),
                videoId,
                new VideoDatabaseHelper.IVideoReadCallback() {
                    @Override
                    public void onVideo(VideoData video) {
                        DefaultLogger.i(TAG, "setSavedVideo -  video id=" + videoId + " loaded from database success=" + (video != null));
                        if (video == null) {
                            return;
                        }
                        VideoRestAPI restApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

                        NetworkBroadcastInterface mNetworkBroadcastInterface = new NetworkBroadcastInterface(getActivity());
                        VideoListItemController galsalioVideoController = new VideoListItemController(getActivity(), restApi, mNetworkBroadcastInterface);
                        // Sets the default dated title with empty other metadata, marks the video
                        // saved locally and in the database, starts a download with an empty
                        // result callback, and then hands off to saveVideo.
                        galsalioVideoController.editMetadata(video, getDefaultTitle(), "", null, null);
                        video.setSaved(true);
                        Activity context = getActivity();
                        if (context != null) {
                            VideoDatabaseHelper.updateSetSaved(context, video.getId(), null);
                            galsalioVideoController.downloadVideo(video, new VideoDatabaseHelper.IVideoWriteCallback() {
                                @Override
                                public void onVideoWrite(boolean success) {
                                }
                            });
                            saveVideo(video);
                        }
                    }
                });
    }

    //===============================================
    // listeners
    //===============================================
    // check if we have permission, if granted start creator
    private void checkCamPermissionsAndGoToCreator() {
        // Camera, microphone and storage are all required. If any is denied, only a request event
        // is posted for the denied ones. The creator opens when all three are already granted.
        String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};
        String[] ungrantedPermissions = AppPermissions.getDeniedPermissions(getActivity(), permissions);
        if (ungrantedPermissions.length > 0) {
            GalsalioContext.getInstance().getBusInstance().post(new RequestMultiPermissionEvent(ungrantedPermissions, SPRecordDialogFragment.class.getName()));
        } else {
            goToCreatorScreen();
        }
    }

    private String getDefaultTitle() {
        // The date uses the device's medium date format and follows the localized title string.
        // "Galsalio" is the fallback if building the title throws.
        String dateStr = DateFormat.getMediumDateFormat(getActivity()).format(new Date());
        String title;
        try {
            title = getActivity().getString(R.string.z2_videodetail_default_title) + " " + dateStr;
        } catch (Exception ex) {
            // Title used when the title cannot be built.
            title = "Galsalio";
            DefaultLogger.e(TAG, "Could not find message - ", ex);
        }
        return title;
    }

    @Override
    public void onShareVideoLink(String videoId) {
    }

    @Override
    public void onJobError(NetworkError networkError) {
        // The error dialog is shown only if onPreviewCreatorError has not already shown one for
        // this attempt. The job is cancelled in both cases.
        if (!mIsErrorShown) {
            BaseActivity.showErrorDialog(getActivity(), new ErrorMessage(networkError), null);
        }
        cancelJob();
    }

    /**
     * Tracks the saved video, updates the story's bundle and clears the job before leaving.
     *
     * @param video the saved video
     */

    public void saveVideo(VideoData video) {
        GalsalioContext app = GalsalioContext.getInstance();
        final JobCreator job = app.getJob();
        final CharStory story = job.getStory();
        GalsalioContext.tracker().trackAdjust(AdjustEvent.CREATION_SAVE(video));
        GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.CREATE(video, !TextUtils.isEmpty(video.getTitle()), job.getFastEnabled()));
        if (story != null) {
            story.lastAccessTime = System.currentTimeMillis();

            // The bundle is looked up by the video's bundle id, not the story's, and is used
            // without a null check.
            CharBundle parentBundle = app.getContentModel().getBundle(video.getBundleId());
            if (parentBundle.isFree() || parentBundle.isOwned()) {

                GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
                if (me != null && me.getParseUser() != null) {
                    ParseToolsGalsalio.updateParseBundlesStories(parentBundle, story, me);
                }

                // This is reached only for free bundles that are not owned. Here a content update
                // manager is created and disposed.
                if (!parentBundle.isOwned()) {
                    ContentUpdateManager helper = new ContentUpdateManager(getActivity().getApplicationContext());
                    helper.dispose();
                }
            }
        }

        // clear
        job.setAudio(null);
        job.setOrientationJson(null);
        // The background is cleared so the next recording in this session starts without the
        // previous custom background.
        GalsalioContext.getInstance().getJob().setBackground(null); // make sure bg is null again in case we come back for more "videoUrl's"

        returnFlow(video, job);
    }

    private void returnFlow(VideoData video, JobCreator job) {
        // A non-empty "username" extra on the host activity sends the user back to that chat with
        // the video. Otherwise the job data is saved and the home screen opens on the saved video.
        String chatUser = getActivity().getIntent().getStringExtra("username");
        if (comesFromChat(chatUser)) {
            ChatUtils.navigateToChatUser(chatUser, video, getActivity());
        } else {
            VideoDatabaseHelper.saveJobData(getActivity().getApplicationContext(), job, getConfig()
                    .getAudioLevelsFile(getActivity().getApplicationContext()));
            navigateToSavedVideo(video);
        }
    }

    private boolean comesFromChat(String chatUser) {
        return chatUser != null && !chatUser.equals("");
    }

    protected void navigateToSavedVideo(VideoData video) {

        // Dismisses only when attached and visible. Dismissing a fragment that is not showing
        // would fail.
        if (!isDetached() && (isVisible())) {
            this.dismiss();
        }

        // Posts a refresh of the private video list before navigating, so the profile tab can show
        // the new video.
        GalsalioContext.getInstance().getBusInstance().post(new RefreshVideolistEvent(RefreshVideolistEvent.VideolistCategory.PRIVATE));

        // Clears the back stack above home. The extras select the profile tab, its private list
        // and the video to auto-play, and ask for a tab refresh.
        Intent intent = getNavigation().getHomeIntent(getActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("navigate_to_tab", TabsController.TAB_USER_PROFILE);
        intent.putExtra("EXTRA_GO_TO_PROFILE_LIST", UserProfileUIController.PRIVATE_TAB_INDEX);
        intent.putExtra("EXTRA_AUTO_PLAY_VIDEO", video.getId());
        intent.putExtra("needs_refresh_tabs", true);

        MaterialAnimations.launchActivityWithTransition(getActivity(), intent);
    }

    /////////////////////////////////////
    /////////////////////////////////////
    // handle save complete
    /////////////////////////////////////
    /////////////////////////////////////

    String videoResult, audioResult, thumbnailResult;
    JSONArray orientationJson;
    long audioDuration;

    // Creates a thumbnail next to the recorded video and returns its path
    private String createVideoThumbnail(String file_path) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file_path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        String thumb_file_name = null;
        if (bitmap == null) {
            return null;
        }
        if (!getResources().getBoolean(R.bool.isTablet)) {
            //Rotate to the left on mobiles only
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }

        // Drops the last four characters of the path, assumed to be an extension like ".mp4". For
        // example, "/d/clip.mp4" becomes "/d/clip.jpg". onActivityResult builds the same path
        // itself, so both must keep the same rule.
        String file_name = file_path.substring(0, file_path.length() - 4);
        thumb_file_name = file_name + ".jpg";
        File store = new File(thumb_file_name);


        try {
            OutputStream fout = new FileOutputStream(store);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return thumb_file_name;
    }

    /**
     * An FFmpeg alternative to createVideoThumbnail. It extracts the frame into the output path
     * and, on success, applies the same background and audio steps as onActivityResult using the
     * stored result fields.
     */
    private void createVideoThumbnail2(String inputfilepath, String outuputfilepath) {

        FFMPEGWrapper ffmpegWrapper = FFMPEGWrapper.getInstance(getContext());
        FFmpeg ffmpeg = ffmpegWrapper.ffmpeg;
        // Kills running FFmpeg processes until none is reported as running, because the wrapper
        // can execute only one command at a time.
        while (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        try {
            ffmpeg.execute(FFMPEGUtils.formFFMPEGExtractThumbnail(inputfilepath, outuputfilepath), new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String progress) {

                }

                @Override
                public void onFailure(String message) {
                    DefaultLogger.d(TAG, "MARTA THESIS Thumbnail : failure");
                }

                @Override
                public void onSuccess(String success) {
                    DefaultLogger.d(TAG, "MARTA THESIS Thumbnail : Success");
                    // Reads the fields stored by onActivityResult, so those must be set before
                    // this command finishes.
                    UserBackground bg = new UserBackground(thumbnailResult, true);
                    addBackground(bg);
                    UserBackground bg2 = new UserBackground(videoResult, true);
                    addVideoBackground(bg2, orientationJson);
                    onCustomVideoRecorded(videoResult, audioResult, audioDuration);
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // If another command starts between the kill loop and execute, the exception is only
            // printed and no thumbnail is produced.
            System.out.println("MARTA THESIS Thumbnail : Exception" + e.getMessage());
        }
    }

    // Receives the recorded video and audio from Camera1VideoRecorder and keeps them for later use
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DefaultLogger.d(TAG, "onActivityResult - requestCode=" + requestCode + "  ok=" + (resultCode == Activity.RESULT_OK) + " data?=" + (data != null));

        // Only the camera-recorder request is handled. A successful result of type "video" is
        // processed, while any other request code is only logged.
        if (requestCode == CREATOR_RESULT_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    String type = data.getStringExtra("type");
                    switch (type) {
                        case "video":
                            videoResult = data.getStringExtra("videoURI");
                            audioResult = data.getStringExtra("audioURI");
                            audioDuration = data.getLongExtra("audioDuration", 0);
                            orientationJson = new JSONArray();
                            JSONObject temp;
                            try {
                                // The "json" extra is parsed and gets the "keyFrames" array added,
                                // and is then wrapped as the only element of orientationJson. If
                                // parsing fails, orientationJson stays an empty array.
                                temp = new JSONObject(data.getStringExtra("json"));
                                JSONArray keyFrames = new JSONArray(data.getStringExtra("keyFrames"));
                                temp.put("keyFrames", keyFrames);
                                orientationJson.put(temp);
                            } catch (JSONException e) {
                                System.out.println("Orientation Json error");
                                e.printStackTrace();
                            }
                            System.out.println("RESULT URI " + videoResult);
                            // This builds the same path that createVideoThumbnail writes to, so
                            // the background points at the generated JPEG.
                            thumbnailResult = videoResult.substring(0, videoResult.length() - 4) + ".jpg";
                            // Nothing is set on the job unless the thumbnail was written. On
                            // success the image background, the video background with orientation,
                            // and the delayed audio hand-off are applied in that order.
                            if (createVideoThumbnail(videoResult) != null) {
                                UserBackground bg = new UserBackground(thumbnailResult, true);
                                addBackground(bg);
                                UserBackground bg2 = new UserBackground(videoResult, true);
                                addVideoBackground(bg2, orientationJson);
                                onCustomVideoRecorded(videoResult, audioResult, audioDuration);
                            }
                            break;
                        default:
                            break;
                    }
                }
        } else {
            DefaultLogger.w(TAG, "data is empty");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Sets the received video and orientation data on the job
    private void addVideoBackground(UserBackground bg, JSONArray orientationJson) {
        DefaultLogger.d(TAG, "addVideoBackground");
        // The orientation data is set together with the video background, so both describe the
        // same recording.
        getJob().setOrientationJson(orientationJson);
        getJob().setVideoBackground(bg);
    }

    /**
     * Sets the still image extracted from the recorded video as the job's background.
     */
    private void addBackground(UserBackground bg) {
        DefaultLogger.d(TAG, "addVideoBackground");
        getJob().setBackground(bg);
    }

    // Hands the recorded audio to the audio controller after a short delay
    private void onCustomVideoRecorded(final String videoUri, final String audio, final long duration) {
        // The Handler is bound to the looper of the calling thread. The recording is handed to the
        // audio controller 500 ms later, and the videoUri parameter is not read.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAudioController.setCustomRecording(audio, duration);
            }
        }, 500);
    }

    ////////////////// Unlock Animation ///////////////////////////////////

    public void setUnlockEnabled(boolean unlockEnabled) {
        this.mUnlockAnimationEnabled = unlockEnabled;
    }

    /**
     * When enabled, it posts a content update on the bus. If a story exists and the fragment is
     * attached, it also shows a long toast with the story's task interval in hours formatted into
     * the localized unlock message.
     */
    private void handleUnlockAnimation() {
        if (mUnlockAnimationEnabled) {

            // update unlock status
            GalsalioContext.getInstance().getBusInstance().post(new ContentUpdateEvent());

            // Show date + text
            GalsalioContext app = GalsalioContext.getInstance();
            final JobCreator job = app.getJob();
            final CharStory story = job.getStory();

            if (story != null && getActivity() != null) {
                String timeSpentInhrs = TimeUtils.readableTimeInHrs(TasksDatabaseHelper.getTaskIntervalTimeStamp(getContext(), story));

                Toast.makeText(getContext(),
                        String.format(getString(R.string.z2_shop_bundle_unlock_toast_unlocked_temporarily),
                                timeSpentInhrs),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
