package com.galsalio.sdk.controller;

import android.widget.VideoView;

/**
 * Controller for VideoPlayer.  Will allow pausing of video when various audio components are used
 */
@SuppressWarnings("unused")
public interface IVideoController {

    /**
     * The values returned by getState.
     */
    enum VideoState {
        LOADING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    interface Listener {
        void onVideoLoaded();
        void onVideoPlaying();
        void onVideoPaused();
        /**
         * manually tells a user stop apart from any other stop.
         */
        void onVideoStopped(boolean manually);
        void onVideoLoading();
        void onVideoBufferingStarted();
        void onVideoBufferingEnded();
        void onTouch();
        /**
         * Reports the current position together with the total duration.
         */
        void onVideoProgress(int time, int duration);
        void onVideoError();
    }

    /**
     * Lifecycle hooks named after the Activity callbacks, for the host to forward.
     */
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void setVideoListener(Listener listener);

    void removeVideoListener(Listener listener);

    void onDestroy();

    /**
     * Do we want the media controller to show up so users can be fast forward?
     * @param createdOnDevice
     */
    void setCreatedOnDevice(boolean createdOnDevice);

    /**
     * Takes a state from getFreezeState.
     */
    void restoreFreezeState(VideoFreezeState freezeState);

    VideoFreezeState getFreezeState();

    boolean isLoading();

    boolean isPlaying();

    void setVideoUrl(String videoUrl);

    /**
     * The one-argument overload gives no autoplay choice.
     */
    void setVideoUrl(String videoUrl, boolean autoplay);

    void playVideo();

    void playVideoFromPosition(int start);

    void stopVideo();

    void pauseVideo();

    VideoView getVideo();

    VideoState getState();
}
