/*
 * Hosts a PreviewVideoView in a support Fragment and forwards the fragment's lifecycle to the
 * view's video controller. onCreateView() inflates and initializes the view only the first time
 * and reuses it afterwards, restores the controller's freeze state from a saved bundle, and fires
 * a one-time creation listener. The forwarding methods expect onCreateView() to have run, since
 * mVideoController is only assigned there.
 */
package com.galsalio.sdk.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.logging.DefaultLogger;

public class VideoFragment extends Fragment {

    private static final String TAG = DefaultLogger.makeLogTag(VideoFragment.class);

    private static final int mDefaultLayoutId = R.layout.fragment_preview_video;

    private IVideoController mVideoController;
    private PreviewVideoView mVideoView;

    private OnCreateViewListener mListener;

    /**
     * The layout id is stored in the arguments bundle, so it is available again if the system
     * recreates the fragment.
     */
    public static VideoFragment createWithLayout(int layoutId) {
        final VideoFragment instance = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Falls back to fragment_preview_video when there are no arguments or no "layoutId" key.
     */
    private int getLayoutId() {
        return getArguments() != null ? getArguments().getInt("layoutId", mDefaultLayoutId) : mDefaultLayoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DefaultLogger.d(TAG, "onCreateView");

        // The view is created and initialized only once; later calls return the same instance, so
        // the controller's onCreate() also runs once.
        if (mVideoView == null) {
            mVideoView = (PreviewVideoView) inflater.inflate(getLayoutId(), container, false);
            DefaultLogger.d(TAG, "onCreateView  --  new videoview - " + mVideoView.getHeight() + " - "
                    + container.getHeight());
            // The container becomes the reference parent that PreviewVideoView.onLayout() sizes
            // against.
            mVideoView.setParent(container);
            mVideoView.init(this.getActivity());

            mVideoController = mVideoView.getController();
            mVideoController.onCreate();
        }

        if (savedInstanceState != null) {
            mVideoController.restoreFreezeState(new VideoFreezeState(savedInstanceState));
        }

        // Fragment has been created and inflated!
        if (mListener != null) {
            mListener.onVideoFragmentCreated();
            // Cleared after the first call, so the listener fires only once.
            mListener = null;
        }

        return mVideoView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A NullPointerException, for example when there is no controller or freeze state yet, is
        // logged so the rest of the state save still runs.
        try {
            getmVideoController().getFreezeState().saveToBundle(outState);
        } catch (NullPointerException e) {
            DefaultLogger.e(TAG, e);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing if the view has not been created yet.
     */
    public void enableFullscreen(boolean enable) {
        DefaultLogger.d(TAG, "3.1 VideoFragment VideoView is null? " + String.valueOf(mVideoView == null));
        if (mVideoView != null) {
            mVideoView.enableFullscreen(enable);
        }
        DefaultLogger.d(TAG, "3.2 VideoFragment VideoView is null? " + String.valueOf(mVideoView != null ? false : true));
    }

    public void setFullscreenListener(View.OnClickListener listener) {
        if (mVideoView != null) {
            mVideoView.setFullscreenListener(listener);
        }
    }

    public void setThumbnail(String thumbFilename) {
        if (mVideoView != null) {
            mVideoView.setThumbnail(thumbFilename);
        }
    }

    public void setThumbnail(String bgFilename, String charFilename) {
        if (mVideoView != null) {
            mVideoView.setThumbnailBackground(bgFilename);
            mVideoView.setThumbnailCharacter(charFilename);
        }
    }

    /**
     * Get the IVideoController of this fragment's video view
     */
    public IVideoController getmVideoController() {
        return mVideoController;
    }

    /**
     * Get PreviewVideoView inflated in onCreateView()
     */
    public PreviewVideoView getVideoView() {
        return mVideoView;
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions are caught so super.onDestroy() still runs.
            mVideoController.onDestroy();
        } catch (Exception e) {
            DefaultLogger.e(TAG, "Could not destroy video controller", e);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Each lifecycle callback forwards to the controller before calling super; it assumes
        // onCreateView() has set mVideoController.
        mVideoController.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mVideoController.onResume();
        super.onResume();
    }

    @Override
    public void onStart() {
        mVideoController.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        mVideoController.onStop();
        super.onStop();
    }

    public void setOnCreateViewListener(OnCreateViewListener onCreateViewListener) {
        mListener = onCreateViewListener;
    }

    /**
     * Notified once, on the first onCreateView() after it is set.
     */
    public interface OnCreateViewListener {
        void onVideoFragmentCreated();
    }
}
