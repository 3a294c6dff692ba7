/*
 * Fragment that drives the creator's bottom controls: a floating record button between background
 * and effects buttons, each with a text label. The host hands in the two controllers through
 * setContollers, the record-button listeners through setMouthListeners and the job through setJob.
 * The fragment registers with both controllers, so each audio or screen event runs
 * updateButtonStates, which sets selection and label colours and then calls setRecordButtonState
 * for visibility, icon and tint. Taps on the record button reach onRecord, which checks runtime
 * permissions before starting or stopping a recording. A toast tooltip is shown above the record
 * button on early resumes.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.ContentUpdateManager;
import com.galsalio.sdk.content.iab.IBillingManager;
import com.galsalio.sdk.controller.AudioController;
import com.galsalio.sdk.controller.CreatorNavController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;
import com.galsalio.sdk.ui.widgets.TintableImageButton;
import com.galsalio.sdk.utils.SharedPrefsCounter;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.RequestMultiPermissionEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

/**
 * The listener registrations made in setContollers are removed again in onDestroy.
 */
public class CreatorButtonFragment extends AbstractCreatorButtonFragment implements
        AudioController.AudioEventListener,
        CreatorNavController.NavEventListener {
    private static final String TAG = DefaultLogger.makeLogTag(CreatorButtonFragment.class);

    private TintableImageButton mBackgroundButton;
    private TintableImageButton mFxButton;
    private FloatingActionButton mRecordButton;

    private TextView mFXText;
    private TextView mBackgroundText;

    private CreatorNavController mNavController;
    private ContentUpdateManager mContentHelper;

    private AudioController mAudioController;
    private IJobCreator mJob;
    /**
     * When true, setRecordButtonState hides the background and effects buttons and their labels,
     * and updateButtonStates treats both as disabled; the value survives recreation through the
     * saved state.
     */
    private boolean mIsAudioRecordMode;
    /**
     * Shared-preferences key for the counter that limits how many resumes show the record tooltip.
     */
    private static final String KEY_PREFS_RECORD_TOOLTIP_COUNT = "KEY_PREFS_RECORD_TOOLTIP_COUNT";
    /**
     * Becomes true only when the runnable posted by fixToolTip runs; until then showRecordTooltip
     * builds the toast but does not show it, because the button's screen position is not yet
     * usable.
     */
    private boolean mViewCreated = false;

    public static final String INTENT_EXTRA_LAUNCH_MODE = "INTENT_EXTRA_LAUNCH_MODE";

    /**
     * Non-null from showRecordTooltip until hideRecordTooltip; fixToolTip reads non-null as a show
     * that was put off until layout.
     */
    private Toast mRecordToast;



    /**
     * Supplied by setMouthListeners; initFAB installs this pair instead of the record listeners
     * for node-animation stories and for mouth stories in camera mode.
     */
    private View.OnClickListener mMouthClickListener;
    private View.OnLongClickListener mMouthLongClicklistener;


    /**
     * Copied from the isMouth argument of setMouthListeners; read by initFAB and
     * setRecordButtonState.
     */
    private boolean mCameraMode = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under this key and read back in onViewStateRestored, so a recreated fragment
        // keeps its record mode.
        outState.putBoolean(INTENT_EXTRA_LAUNCH_MODE, mIsAudioRecordMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Falls back to false when the key is missing.
            mIsAudioRecordMode = savedInstanceState.getBoolean(INTENT_EXTRA_LAUNCH_MODE, false);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_creator_button, container, false);

        // Disposed and cleared in onDestroy.
        mContentHelper = new ContentUpdateManager(getActivity());

        mBackgroundButton = (TintableImageButton) rootView.findViewById(R.id.bg_btn);
        mFxButton = (TintableImageButton) rootView.findViewById(R.id.fx_btn);
        mRecordButton = (FloatingActionButton) rootView.findViewById(R.id.record_btn);

        mFXText = (TextView) rootView.findViewById(R.id.voice_pitch_tv);
        mBackgroundText = (TextView) rootView.findViewById(R.id.background_tv);

        // Clicks are attached to the wrapping views bgBtnView and fxBtnView, not to the image
        // buttons themselves.
        rootView.findViewById(R.id.bgBtnView).setOnClickListener((v) -> onBGSelected());
        rootView.findViewById(R.id.fxBtnView).setOnClickListener((v) -> onFXSelected());

        // Until setJob has run, initFAB attaches no listeners, and until setContollers has run,
        // updateButtonStates returns at once.
        initFAB();

        updateButtonStates();
        return rootView;
    }


    /**
     * Picks the listener pair for the record button from the job's story. For example, a mouth
     * story in camera mode gets the mouth listeners, a node-animation story gets them whatever the
     * mode, and any other story gets the record listeners. The listener fields are read when this
     * runs, so later calls to setMouthListeners only reach the button once this method runs again.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initFAB() {

        if (null != mJob && null != mJob.getStory()) {

            // Both of the first two branches install the same pair; the first one adds mouth
            // stories when camera mode is on.
            if (mCameraMode && (mJob.getStory().isMouth() || mJob.getStory().nodeAnimation)) {
                mRecordButton.setOnClickListener(mMouthClickListener);
                mRecordButton.setOnLongClickListener(mMouthLongClicklistener);

            } else if (mJob.getStory().nodeAnimation) {
                mRecordButton.setOnClickListener(mMouthClickListener);
                mRecordButton.setOnLongClickListener(mMouthLongClicklistener);
            } else {
                mRecordButton.setOnClickListener(mRecordOnClickListener);
                mRecordButton.setOnLongClickListener(mRecordLongClickListener);
            }

            // Click sounds are turned off on the button whichever pair was installed.
            mRecordButton.setSoundEffectsEnabled(false);

        }


    }



    /**
     * Stores the job in every case, but only in the record-dialog case does it rewire the
     * listeners and refresh the button at once; otherwise the job is used at the next onCreateView
     * or controller event.
     */
    @Override
    public void setJob(IJobCreator job, boolean isInRecordDialog) {
        mJob = job;

        if (isInRecordDialog) {
            initFAB();
            updateButtonStates();
            refreshActionButton();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Both controllers must be set here before updateButtonStates can do anything.
     */
    @Override
    public void setContollers(ICreatorControllers activity) {
        mNavController = activity.getCreatorNav();
        mNavController.addListener(this);
        mAudioController = activity.getAudioController();
        mAudioController.addListener(this);

    }

    /**
     * Only stores the values; they reach the button through the next initFAB call.
     */
    public void setMouthListeners(View.OnClickListener simpleClick, View.OnLongClickListener longClick, boolean isMouth) {
        mMouthClickListener = simpleClick;
        mMouthLongClicklistener = longClick;
        mCameraMode = isMouth;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart comes before onResume, so the runnable posted here runs after onResume may
        // already have created a toast it could not yet show.
        fixToolTip();
    }

    private void fixToolTip() {
        // defer until the view is laid out so the tooltip can be positioned
        if (getView() != null) {
            // Posting to the view's queue delays the work until after the pending layout pass, so
            // getLocationOnScreen returns the button's real position.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mViewCreated = true;
                    if (mRecordToast != null) {
                        showRecordTooltip();
                    }

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The count is kept in shared preferences, so it persists across fragment instances.
        SharedPrefsCounter tooltipCounter = new SharedPrefsCounter(getActivity(), KEY_PREFS_RECORD_TOOLTIP_COUNT);
        DefaultLogger.d(TAG, "onResume - tooltip counter=" + tooltipCounter.get());

        // Counter values 0, 1 and 2 show the tooltip, so it appears on the first three resumes;
        // from 3 on it never does. The counter rises on every resume either way.
        if (tooltipCounter.get() < 3) {
            showRecordTooltip();
        }

        tooltipCounter.increment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here also clears the toast, so the next resume builds a fresh one.
        hideRecordTooltip();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover the case where setContollers was never called.
        if (mAudioController != null) {
            mAudioController.removeListener(this);
        }

        if (mNavController != null) {
            mNavController.removeListener(this);
        }

        mContentHelper.dispose();
        mContentHelper = null;

        // Stops the billing service held by the shared GalsalioContext, when one is present.
        IBillingManager billingManager = GalsalioContext.getInstance().getBillingManager();
        if (billingManager != null) {
            billingManager.stopBillingService();
        }
    }

    /**
     * Makes all button visuals match the controllers. For example, on the FX screen with nothing
     * playing, the record button is enabled, the effects button is selected, its label turns
     * accent_secondary and the background label turns neutral_dark.
     */
    private void updateButtonStates() {
        if (mNavController == null || mAudioController == null) {
            return;
        }
        CreatorNavController.ScreenType screen = mNavController.getCurrentScreen();
        mRecordButton.setEnabled(!mAudioController.isPlaying());
        boolean fxBtnEnabled = !mIsAudioRecordMode && !mAudioController.isProcessing();
        boolean bgBtnEnabled = !mIsAudioRecordMode && !mAudioController.isProcessing();

        mFxButton.setSelected(screen == CreatorNavController.ScreenType.FX);
        mBackgroundButton.setSelected(screen == CreatorNavController.ScreenType.BG);
        // setRecordButtonState, called at the end, sets the record button's selection again to the
        // recording flag.
        mRecordButton.setSelected(screen == CreatorNavController.ScreenType.AUDIO);

        int colorFX = screen == CreatorNavController.ScreenType.FX ?
                ContextCompat.getColor(getContext(), R.color.accent_secondary) :
                ContextCompat.getColor(getContext(), R.color.neutral_dark);

        mFXText.setTextColor(colorFX);


        int colorBG = screen == CreatorNavController.ScreenType.BG ?
                ContextCompat.getColor(getContext(), R.color.accent_secondary) :
                ContextCompat.getColor(getContext(), R.color.neutral_dark);

        mBackgroundText.setTextColor(colorBG);

        DefaultLogger.d(TAG, "updateButtonStates - isRecording="+mAudioController.isRecording()+"  bg="+bgBtnEnabled+"  fx="+fxBtnEnabled);
        // Passes the controller's current recording flag, so visibility and icon follow the
        // controller rather than the last tap.
        setRecordButtonState(mAudioController.isRecording());

    }



    /**
     * Only stores the mode; it is applied at the next updateButtonStates or setRecordButtonState.
     */
    public void setMode(boolean isAudioRecordMode) {
        mIsAudioRecordMode = isAudioRecordMode;
    }

    /**
     * The side buttons and labels stay visible only when not in record mode and not recording.
     * Icons: node-animation stories get the camera icon, mouth stories in camera mode get the
     * record-camera icon, and other stories get the pressed icon with a red tint while recording,
     * or the enabled icon otherwise. The first two branches leave the tint unchanged.
     */
    private void setRecordButtonState(boolean isRecording) {
        UIUtils.setVisibleOrGone(mFxButton, !mIsAudioRecordMode && !isRecording);
        UIUtils.setVisibleOrGone(mBackgroundButton, !mIsAudioRecordMode && !isRecording);
        UIUtils.setVisibleOrGone(mBackgroundText, !mIsAudioRecordMode && !isRecording);
        UIUtils.setVisibleOrGone(mFXText, !mIsAudioRecordMode && !isRecording);

        mRecordButton.setSelected(isRecording);

        if (null != mJob && null != mJob.getStory()) {

            if (mJob.getStory().nodeAnimation) {
                DefaultLogger.d(TAG, "video background story");
                mRecordButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.record_fabbutton_camera_normal));
                mRecordButton.setScaleType(ImageView.ScaleType.CENTER);
                mRecordButton.setVisibility(View.VISIBLE);
            } else if (mJob.getStory().isMouth() && mCameraMode) {
                mRecordButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.z_msg_ic_reccam_enabled));
                mRecordButton.setScaleType(ImageView.ScaleType.CENTER);
                mRecordButton.setVisibility(View.VISIBLE);
            } else {
                if (isRecording) {
                    mRecordButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.z_msg_ic_rec_pressed));
                    mRecordButton.setScaleType(ImageView.ScaleType.CENTER);
                    mRecordButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accent_brand_red)));
                } else {

                    mRecordButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.z_msg_ic_rec_enabled));
                    mRecordButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // A grey tint marks a job that already holds audio; without audio the previous
                    // tint stays.
                    if (null != mJob && mJob.hasAudio() && !isRecording) {
                        mRecordButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.neutral_medium_dark)));
                    }
                }
            }
        }

    }

    /**
     * Both permissions must be granted; if any are denied, only a request event listing the denied
     * ones is posted on the bus, tagged with this class name, and the user must tap again once
     * they are granted. Otherwise the tap toggles: it stops an active recording, or it switches to
     * the AUDIO screen and starts recording, but only when the nav controller allows screen
     * changes.
     */
    private void onRecord() {
        DefaultLogger.d(TAG, "onRecord - recording?-"+mAudioController.isRecording());
        Bus bus = GalsalioContext.getInstance().getBusInstance();
        hideRecordTooltip();

        // runtime permissions needed for recording
        String[] neededPermissions = {
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        String[] deniedPermissions = AppPermissions.getDeniedPermissions(getActivity(), neededPermissions);
        if (deniedPermissions.length > 0) {
            bus.post(new RequestMultiPermissionEvent(deniedPermissions, CreatorButtonFragment.class.getName()));


        } else {
            if (mAudioController.isRecording()) {
                // When a recording stops without a job set, the job is taken from the shared
                // context.
                if (mJob == null)
                    mJob = GalsalioContext.getInstance().getJob();

                // The button is redrawn before the controller call, so the UI changes immediately.
                setRecordButtonState(false);
                mAudioController.stopRecord();
            } else if (mNavController != null && mNavController.isChangeScreenEnabled()) {
                mNavController.changeScreen(CreatorNavController.ScreenType.AUDIO, false);

                setRecordButtonState(true);
                mAudioController.record();

                // send tracking
                GalsalioContext.tracker().sendView(TrackingInfo.Screen.MESSAGE_RECORD.name());
            }
        }

    }

    /**
     * Cancels rather than stops the recording, and skips the permission check; mAudioController
     * must already be set.
     */
    public void stopRecording() {

        if (mAudioController.isRecording()) {
            setRecordButtonState(false);
            mAudioController.cancelRecord();
        }
    }

    /**
     * Acts as a toggle: a tap while on the BG screen goes back to AUDIO, any other tap opens BG.
     * The tracking view is sent in both cases.
     */
    private void onBGSelected() {
        if (mNavController != null && mNavController.isChangeScreenEnabled()) {
            if (mNavController.getCurrentScreen() == CreatorNavController.ScreenType.BG) {
                mNavController.changeScreen(CreatorNavController.ScreenType.AUDIO, false);
            } else {
                mNavController.changeScreen(CreatorNavController.ScreenType.BG, false);
            }
            // send tracking
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.MESSAGE_BACKGROUND.name());
            toggleBtnStatus(true);
        }
    }

    private void toggleBtnStatus(boolean isBgSelected) {
        if (isBgSelected) {
            boolean isSelected = mBackgroundButton.isSelected();
            mBackgroundButton.setSelected(isSelected);
        } else {
            boolean isSelected = mFxButton.isSelected();
            mFxButton.setSelected(isSelected);
        }

    }

    /**
     * Same toggle as onBGSelected for the FX screen; a tap while on FX returns to AUDIO.
     */
    private void onFXSelected() {
        if (mNavController != null && mNavController.isChangeScreenEnabled()) {
            if (mNavController.getCurrentScreen() == CreatorNavController.ScreenType.FX) {
                mNavController.changeScreen(CreatorNavController.ScreenType.AUDIO, false);
            } else {
                mNavController.changeScreen(CreatorNavController.ScreenType.FX, false);
            }
            // send tracking
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.MESSAGE_FX.name());
            toggleBtnStatus(false);
        }
    }

    //
    // EVENTS
    //

    @Override
    public void onAudioEvent(AudioController audioController, AudioController.AudioEvent event) {
        // Only the events that change recording or playback status trigger a full refresh.
        if (event.type == AudioController.AudioEvent.EventType.RECORD_START
                || event.type == AudioController.AudioEvent.EventType.RECORD_STOP
                || event.type == AudioController.AudioEvent.EventType.PLAY_LOADING
                || event.type == AudioController.AudioEvent.EventType.PLAY_START
                || event.type == AudioController.AudioEvent.EventType.PLAY_STOP) {
            updateButtonStates();
        }

        // The record state is set from the event type itself, on top of the refresh above.
        if (event.type == AudioController.AudioEvent.EventType.RECORD_START) {
            setRecordButtonState(true);
        }

        if (event.type == AudioController.AudioEvent.EventType.RECORD_STOP) {
            setRecordButtonState(false);
        }

        // Runs for every event and overrides the tint set in setRecordButtonState: grey once a
        // finished recording exists, red while recording or when there is none yet.
        if (audioController.hasRecording() && !audioController.isRecording()) {
            mRecordButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.neutral_medium_dark)));
        } else {
            mRecordButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accent_brand_red)));
        }
    }

    @Override
    public void onScreenChanged(
            CreatorNavController.ScreenType prevScreen,
            CreatorNavController.ScreenType newScreen,
            boolean isHardwareBack) {
        // Selection and label colours depend on the current screen, so every screen change
        // triggers a refresh.
        updateButtonStates();
    }





    /**
     * Builds the long toast lazily and shows it only after layout.
     */
    private void showRecordTooltip() {
        DefaultLogger.d(TAG, "showRecordTooltip");

        if (mRecordToast == null) {
            int tooptipId = R.string.galsalio_message_recording_recordbuttontooltip_text;
            mRecordToast = Toast.makeText(mRecordButton.getContext(), tooptipId, Toast.LENGTH_LONG);
        }

        if (mViewCreated) {
            int[] btnpos = new int[2];
            mRecordButton.getLocationOnScreen(btnpos);
            DefaultLogger.d(TAG, "screenpos=" + btnpos[0] + "," + btnpos[1]);

            // A top-gravity offset of the button's top minus its own height puts the toast one
            // button-height above the button: a button at y=1500 with height 168 gives an offset
            // of 1332.
            int y = btnpos[1] - mRecordButton.getHeight();
            mRecordToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, y);
            mRecordToast.show();
        }
    }

    /**
     * Dropping the reference makes showRecordTooltip build a new toast next time, and makes
     * fixToolTip skip the deferred show.
     */
    private void hideRecordTooltip() {
        if (mRecordToast != null) {

            DefaultLogger.d(TAG, "hideRecordTooltip");
            mRecordToast.cancel();
            mRecordToast = null;
        }
    }

    /**
     * The record button is forced visible only when the job carries a bundle.
     */
    private void updateRecordBuyBtns() {
        if (mJob != null && mJob.getBundle() != null) {
            mRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only true has an effect; it redraws the button as not recording.
     */
    public void setRecordDone(boolean isRecorded) {
        if (isRecorded) {
            setRecordButtonState(false);
        }
    }

    /**
     * A long press runs the same onRecord toggle as a tap.
     */
    private View.OnLongClickListener mRecordLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            onRecord();
            return false;
        }
    };


    private View.OnClickListener mRecordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRecord();
        }
    };

    /**
     * Called from setJob in the record-dialog case.
     */
    public void refreshActionButton() {
        updateRecordBuyBtns();
    }
}
