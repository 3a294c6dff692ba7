/*
 * Drives one VideoView through the states STOPPED, LOADING, PLAYING and PAUSED.
 * playVideoFromPosition loads the URL (LOADING), onPrepared seeks and starts (PLAYING), and
 * pauseVideo pauses or abandons a load; completion, errors and stopVideo return to STOPPED. The
 * freeze state mState carries the URL, resume position and play-on-resume flag; savePosition keeps
 * it current, and onResume and restoreFreezeState read it. Listeners hear every transition, and
 * while playing, a main-thread tick reports progress each second. setVideoView must come before
 * playback, since playVideoFromPosition does nothing without a view.
 */
package com.galsalio.sdk.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one video in a VideoView and tells its listeners about loading, playing, buffering,
 * stopping and errors. The URL, position and play-on-resume flag live in a VideoFreezeState,
 * which getFreezeState hands out and restoreFreezeState takes back.
 */
public class VideoController implements IVideoController, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private static final String TAG = DefaultLogger.makeLogTag(VideoController.class);
    /**
     * Gap between progress reports, in milliseconds.
     */
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private VideoView mVideoView;
    /**
     * Starts with no URL and play-on-resume off, so onResume does nothing until a URL is set.
     */
    private VideoFreezeState mState = new VideoFreezeState(null, false);
    private VideoState mVideoState = VideoState.STOPPED;
    /**
     * The URL last handed to the view. It is compared with the freeze state's URL to tell whether
     * a paused video can resume by seeking instead of reloading.
     */
    private String mLoadedUrl;
    /**
     * True between onResume and onPause; restoreFreezeState starts playback only while it is set.
     */
    private boolean mResumed = false;
    private boolean mCreatedOnDevice = false;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once the state leaves PLAYING, so it ends even if
            // nobody removes it.
            if (mVideoState == VideoState.PLAYING && mVideoView != null) {
                int position = mVideoView.getCurrentPosition();
                int duration = mVideoView.getDuration();
                for (Listener l : listeners()) {
                    l.onVideoProgress(position, duration);
                }
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoController(Context context) {
        mContext = context;
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
        // Listeners hear only ACTION_UP. Returning true when the video was not created on the
        // device consumes the touch. Otherwise the VideoView gets the touch and can show the
        // MediaController set by setCreatedOnDevice.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    for (Listener l : listeners()) {
                        l.onTouch();
                    }
                }
                return !mCreatedOnDevice;
            }
        });
    }

    private List<Listener> listeners() {
        // Iterates a copy so a listener can add or remove listeners inside a callback without a
        // ConcurrentModificationException.
        return new ArrayList<Listener>(mListeners);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        mResumed = true;
        if (mState.isPlayOnResume() && mState.getUrl() != null && !isPlaying() && !isLoading()) {
            playVideoFromPosition(mState.getPosition());
        }
    }

    @Override
    public void onPause() {
        mResumed = false;
        // A video still loading counts as playing, so it restarts on the next resume.
        boolean wasPlaying = isPlaying() || isLoading();
        // Saved before pauseVideo, which stops the view when a load is in progress.
        savePosition();
        if (wasPlaying) {
            pauseVideo();
        }
        // Set last because pauseVideo leaves the flag alone; onResume reads it.
        mState.setPlayOnResume(wasPlaying);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void setVideoListener(Listener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeVideoListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mProgressTick);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        mVideoState = VideoState.STOPPED;
        mLoadedUrl = null;
        mListeners.clear();
    }

    @Override
    public void setCreatedOnDevice(boolean createdOnDevice) {
        mCreatedOnDevice = createdOnDevice;
        if (mVideoView != null) {
            mVideoView.setMediaController(createdOnDevice ? new MediaController(mVideoView.getContext()) : null);
        }
    }

    @Override
    public void restoreFreezeState(VideoFreezeState freezeState) {
        DefaultLogger.d(TAG, "restoreFreezeState " + freezeState);
        if (freezeState == null) {
            return;
        }
        // A state for another URL stops the current video first. A state with the same URL, or no
        // URL, keeps the video loaded.
        if (freezeState.getUrl() != null && !freezeState.getUrl().equals(mState.getUrl())) {
            stopVideo();
        }
        mState = freezeState;
        if (mState.getUrl() == null) {
            // A state without a URL takes the loaded one, so a bare position and flag can resume
            // the current video.
            mState.setUrl(mLoadedUrl);
        }
        if (mResumed && mState.isPlayOnResume() && mState.getUrl() != null) {
            playVideoFromPosition(mState.getPosition());
        }
    }

    @Override
    public VideoFreezeState getFreezeState() {
        savePosition();
        return mState;
    }

    private void savePosition() {
        if (mVideoView != null && (mVideoState == VideoState.PLAYING || mVideoState == VideoState.PAUSED)) {
            mState.setPosition(mVideoView.getCurrentPosition());
        }
    }

    @Override
    public boolean isLoading() {
        return mVideoState == VideoState.LOADING;
    }

    @Override
    public boolean isPlaying() {
        return mVideoState == VideoState.PLAYING;
    }

    @Override
    public void setVideoUrl(String videoUrl) {
        setVideoUrl(videoUrl, false);
    }

    @Override
    public void setVideoUrl(String videoUrl, boolean autoplay) {
        if (videoUrl != null && !videoUrl.equals(mState.getUrl())) {
            stopVideo();
            mState.setUrl(videoUrl);
            mState.setPosition(0);
        }
        if (autoplay) {
            playVideo();
        }
    }

    @Override
    public void playVideo() {
        // A paused video resumes from the view's own position; any other state uses the saved one.
        playVideoFromPosition(mVideoState == VideoState.PAUSED ? mVideoView.getCurrentPosition() : mState.getPosition());
    }

    @Override
    public void playVideoFromPosition(int start) {
        String url = mState.getUrl();
        if (mVideoView == null || url == null) {
            DefaultLogger.w(TAG, "playVideo - no video view or url");
            return;
        }
        // Negative starts are clamped to 0, and every accepted call marks the video to play on
        // resume.
        mState.setPosition(Math.max(start, 0));
        mState.setPlayOnResume(true);
        // When paused on the same URL, this seeks and starts without reloading.
        if (mVideoState == VideoState.PAUSED && url.equals(mLoadedUrl)) {
            mVideoView.seekTo(mState.getPosition());
            startPlaying();
            return;
        }
        mVideoState = VideoState.LOADING;
        for (Listener l : listeners()) {
            l.onVideoLoading();
        }
        mLoadedUrl = url;
        // Preparation is asynchronous, and playback continues in onPrepared.
        mVideoView.setVideoURI(Uri.parse(url));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a prepare that arrives after the load was stopped, for example by pauseVideo
        // during LOADING.
        if (mVideoState != VideoState.LOADING) {
            return;
        }
        for (Listener l : listeners()) {
            l.onVideoLoaded();
        }
        // A position of 0 needs no seek. For example, a state restored at 12000 ms seeks to 12 s
        // before starting.
        if (mState.getPosition() > 0) {
            mVideoView.seekTo(mState.getPosition());
        }
        startPlaying();
    }

    private void startPlaying() {
        mVideoView.start();
        mVideoState = VideoState.PLAYING;
        for (Listener l : listeners()) {
            l.onVideoPlaying();
        }
        // Removed before posting so that repeated starts keep a single tick running.
        mHandler.removeCallbacks(mProgressTick);
        mHandler.postDelayed(mProgressTick, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mProgressTick);
        mVideoState = VideoState.STOPPED;
        // After completion, the next play starts from the beginning, and the video does not
        // restart on resume.
        mState.setPosition(0);
        mState.setPlayOnResume(false);
        for (Listener l : listeners()) {
            l.onVideoStopped(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DefaultLogger.e(TAG, "video error " + what + "/" + extra + " for " + mLoadedUrl);
        mHandler.removeCallbacks(mProgressTick);
        mVideoState = VideoState.STOPPED;
        mLoadedUrl = null;
        mState.setPlayOnResume(false);
        for (Listener l : listeners()) {
            l.onVideoError();
        }
        // Returning true marks the error handled, so the media player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            for (Listener l : listeners()) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    l.onVideoBufferingStarted();
                } else {
                    l.onVideoBufferingEnded();
                }
            }
            // Buffering events are marked handled; other info codes are left to the player.
            return true;
        }
        return false;
    }

    @Override
    public void stopVideo() {
        boolean active = mVideoState != VideoState.STOPPED;
        // Must run before stopQuietly, which sets STOPPED and would make savePosition skip.
        savePosition();
        stopQuietly();
        mState.setPlayOnResume(false);
        // Listeners hear onVideoStopped only if something was loading, playing or paused.
        if (active) {
            for (Listener l : listeners()) {
                l.onVideoStopped(false);
            }
        }
    }

    /** Stops without telling the listeners. */
    private void stopQuietly() {
        mHandler.removeCallbacks(mProgressTick);
        // stopPlayback is skipped when the video is already stopped.
        if (mVideoView != null && mVideoState != VideoState.STOPPED) {
            mVideoView.stopPlayback();
        }
        mVideoState = VideoState.STOPPED;
        mLoadedUrl = null;
    }

    @Override
    public void pauseVideo() {
        if (mVideoState == VideoState.PLAYING) {
            mHandler.removeCallbacks(mProgressTick);
            mVideoView.pause();
            savePositionPaused();
            for (Listener l : listeners()) {
                l.onVideoPaused();
            }
        } else if (mVideoState == VideoState.LOADING) {
            // A load cannot be paused, so it is stopped, and onPrepared then ignores the late
            // prepare.
            stopQuietly();
            for (Listener l : listeners()) {
                l.onVideoStopped(false);
            }
        }
    }

    private void savePositionPaused() {
        // The state must become PAUSED here, because playVideo and savePosition rely on it.
        mVideoState = VideoState.PAUSED;
        mState.setPosition(mVideoView.getCurrentPosition());
    }

    @Override
    public VideoView getVideo() {
        return mVideoView;
    }

    @Override
    public VideoState getState() {
        return mVideoState;
    }
}
