/*
 * Plays one video inside a VideoFragment and hands its playback freeze state back to the caller
 * when the user leaves fullscreen. On a first create it adds the fragment and reads the freeze
 * state, an optional details bundle, the thumbnail file names and an optional URL from the intent.
 * On recreation it finds the existing fragment and reads the same values from the saved bundle.
 * onStart configures the fragment once per instance and restores the freeze state, while onStart
 * and onStop pair bringToFront with cancelBringToFront. onFullscreen writes the current freeze
 * state and details into the result intent and finishes.
 */
package com.galsalio.sdk.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.base.VideoFragment;
import com.galsalio.sdk.utils.UIUtils;

/**
 * Activity to play video in fullscreen mode.
 */
public class PreviewActivityFullscreen extends BaseActivity {

    /**
     * These keys serve both as intent extras from the caller and as saved-state keys, so one name
     * covers both sources.
     */
    public static final String EXTRA_VIDEO_DETAILS = "com.galsalio.sdk.EXTRA_VIDEO_DETAILS";
    public static final String EXTRA_VIDEO_THUMB = "com.galsalio.sdk.EXTRA_VIDEO_THUMB";
    public static final String EXTRA_VIDEO_THUMB_CHAR = "com.galsalio.sdk.EXTRA_VIDEO_THUMB_CHAR";
    /**
     * Read only from the intent; when present, it replaces the URL in the freeze state, and it is
     * not saved separately in onSaveInstanceState.
     */
    public static final String EXTRA_VIDEO_URL = "com.galsalio.sdk.EXTRA_VIDEO_URL";

    private final static String TAG = DefaultLogger.makeLogTag(PreviewActivityFullscreen.class);

    private VideoFreezeState mFreezeState;
    /**
     * Makes onStart configure the fragment only once; a recreated activity starts false again and
     * reconfigures it.
     */
    private boolean mVideoInitialized = false;
    private VideoFragment mVideoFragment;
    private Bundle mExtraData;
    private String mThumbFilename;
    private String mCharacterFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Full-screen mode is applied before the content view is set.
        UIUtils.setFullScreenMode(this);



        super.onCreate(savedInstanceState);
        DefaultLogger.i(TAG, "onCreate");
        setContentView(R.layout.activity_preview_fullscreen);
        mThumbFilename = null;

        if (savedInstanceState == null) {

            mVideoFragment = VideoFragment.createWithLayout(R.layout.fragment_preview_video_fullscreen);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.video_fragment_container, mVideoFragment)
                    .commit();

            // Read before the intent null check below; the URL extra is then written into this
            // state, so getFromIntent must return non-null whenever EXTRA_VIDEO_URL is set.
            mFreezeState = VideoFreezeState.getFromIntent(getIntent());

            Intent intent = getIntent();
            if (intent != null) {
                mExtraData = intent.getBundleExtra(EXTRA_VIDEO_DETAILS);
                mThumbFilename = intent.getStringExtra(EXTRA_VIDEO_THUMB);
                mCharacterFilename = intent.getStringExtra(EXTRA_VIDEO_THUMB_CHAR);

                String fullscreenUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
                if (fullscreenUrl != null) {
                    mFreezeState.setUrl(fullscreenUrl);
                }
            }

        } else {

            // The fragment manager restores the fragment added on the first create, so it is
            // looked up by container rather than added a second time.
            mVideoFragment = (VideoFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.video_fragment_container);
            mFreezeState = VideoFreezeState.getFromBundle(savedInstanceState);
            mExtraData = savedInstanceState.getBundle(EXTRA_VIDEO_DETAILS);
            mThumbFilename = savedInstanceState.getString(EXTRA_VIDEO_THUMB);
            mCharacterFilename = savedInstanceState.getString(EXTRA_VIDEO_THUMB_CHAR);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (mVideoFragment != null) {
            // Saves the live controller's freeze state rather than mFreezeState, so the position
            // reached during playback survives recreation.
            mVideoFragment.getmVideoController().getFreezeState().saveToBundle(outState);
        }

        if (mExtraData != null) {
            outState.putParcelable(EXTRA_VIDEO_DETAILS, mExtraData);
        }

        if (mThumbFilename != null) {
            outState.putString(EXTRA_VIDEO_THUMB, mThumbFilename);
        }

        if (mCharacterFilename != null) {
            outState.putString(EXTRA_VIDEO_THUMB_CHAR, mCharacterFilename);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (!mVideoInitialized) {
            mVideoFragment.enableFullscreen(true);
            mVideoFragment.setFullscreenListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFullscreen();
                }
            });

            // With no character file name the one-argument thumbnail call is used; otherwise both
            // names are passed.
            if (mCharacterFilename == null) {
                mVideoFragment.setThumbnail(mThumbFilename);
            } else {
                mVideoFragment.setThumbnail(mThumbFilename, mCharacterFilename);
            }

            // Restores the position captured from the intent or the saved bundle into the newly
            // configured controller.
            if (mFreezeState != null) {
                mVideoFragment.getmVideoController().restoreFreezeState(mFreezeState);
            }

            mVideoInitialized = true;
        }
        // Undone in onStop, so it is applied on every start.
        mVideoFragment.getVideoView().bringToFront();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Undoes the bringToFront applied in onStart.
        mVideoFragment.getVideoView().cancelBringToFront();
    }

    /**
     * Reuses the launching intent, or a new one if there is none, so the caller gets back the
     * original extras plus the updated freeze state and details. A missing controller or freeze
     * state is only logged, and the result is still sent without it.
     */
    protected void onFullscreen() {

        // Store freeze state in intent.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        try {
            mVideoFragment.getmVideoController().getFreezeState().saveToIntent(intent);
        } catch (NullPointerException ex) {
            DefaultLogger.e(TAG, ex);
        }

        if (mExtraData != null) {
            intent.putExtra(EXTRA_VIDEO_DETAILS, mExtraData);
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onForceClose() {
        // Stops playback when the base activity force-closes; a missing fragment or controller is
        // only logged.
        super.onForceClose();
        try {
            mVideoFragment.getmVideoController().stopVideo();
        } catch (NullPointerException ex) {
            DefaultLogger.e(TAG, ex);
        }
    }

    @Override
    public void onReleaseAudio() {
        // Also stops playback when audio is released, with the same logging for a missing fragment
        // or controller.
        super.onReleaseAudio();
        try {
            mVideoFragment.getmVideoController().stopVideo();
        } catch (NullPointerException ex) {
            DefaultLogger.e(TAG, ex);
        }
    }
}
