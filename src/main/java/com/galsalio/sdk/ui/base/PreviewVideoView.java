/*
 * Shows a video preview with thumbnails, a play button, a fullscreen button and loading and
 * buffering bars, and optionally plays a transparent version of the clip generated with FFmpeg.
 * After inflation, init() must run first: it builds the VideoController, registers this view as
 * its listener, and binds the child views. Clicks and controller callbacks then feed updateUI(),
 * which sets every child's visibility from the controller's playing and loading state plus the
 * thumbnail flags. For transparency, playTransparentVideo() turns the parent's ColorDrawable color
 * into an FFmpeg command, and the FFmpeg callbacks switch playback between the generated file and
 * the original URL. The flags isFinished, isTransparentError and newBackground carry that state
 * between clicks, callbacks and onVideoStopped().
 */
package com.galsalio.sdk.ui.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedImageView;
import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.VideoController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.service.VideoDownloadService;
import com.galsalio.sdk.utils.FFMPEGUtils;
import com.galsalio.sdk.utils.FFMPEGWrapper;
import com.galsalio.sdk.utils.UIUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class PreviewVideoView extends RelativeLayout implements IVideoController.Listener {

    private static final String TAG = DefaultLogger.makeLogTag(PreviewVideoView.class);
    protected View mLoadingBar;
    protected View mBufferInProgressBar;
    protected ExtendedImageView mThumbnailBackground;
    protected ExtendedImageView mThumbnailCharacter;
    protected ImageButton mFullscreenButton;
    protected ImageButton mPlayButton;
    /**
     * Only a weak reference to the activity context is kept; onVideoError() checks get() for null
     * before showing its dialog.
     */
    private WeakReference<Context> mActivityRef;
    private IVideoController mVideoController;
    private VideoView mVideoView;
    private View mParentView;
    private boolean mHasCharacterThumb = false;
    /**
     * True while the background thumbnail is loading; updateUI() shows the loading bar for it even
     * when the controller is idle.
     */
    private boolean mIsThumbLoading = false;
    private boolean mFullscreenEnabled = false;
    private boolean mTrackingEnabled = false;
    private String mParentActivityName;
    private String videoURL;
    private boolean isTransparent = false;
    private FFMPEGWrapper ffmpegWrapper;
    private FFmpeg ffmpeg;
    /**
     * Set once the transparent file has been fully produced (or a cached one is played); while it
     * is false, onVideoStopped() treats reaching the end as a cue to resume rather than stop.
     */
    private boolean isFinished = false;
    /**
     * Set after an FFmpeg failure or a playback error in transparent mode; from then on clicks and
     * errors use the original URL only, which limits the fallback to one retry.
     */
    private boolean isTransparentError = false;
    private Drawable parentBackground;
    /**
     * When true, the next transparent play regenerates the file even if one exists; onSuccess
     * clears it.
     */
    private boolean newBackground = true;
    /**
     * Static, so its value is shared by every instance; playTransparentVideo() sets it from
     * whether the parent background is a ColorDrawable, and onClick() requires it before taking
     * the transparent path.
     */
    public static boolean isRegularBackground = false;

    public PreviewVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreviewVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewVideoView(Context context) {
        super(context);
    }


    /**
     * Must be called after the layout is inflated and before any setter that reaches updateUI(),
     * since updateUI() dereferences mVideoController. The controller gets the application context,
     * while the activity context is only held weakly.
     */
    public void init(Context activityContext) {
        mVideoView = (VideoView) findViewById(R.id.videoview);

        VideoController controller = new VideoController(activityContext.getApplicationContext());

        mActivityRef = new WeakReference<Context>(activityContext);
        controller.setVideoView(mVideoView);
        mVideoController = controller;
        mVideoController.setVideoListener(this);

        ffmpegWrapper = FFMPEGWrapper.getInstance(getContext());
        ffmpeg = ffmpegWrapper.ffmpeg;

        initView();
    }

    /**
     * Binds the child views by id and wires the play button and thumbnail callbacks; the final
     * updateUI() sets the initial visibility.
     */
    private void initView() {
        mPlayButton = (ImageButton) findViewById(R.id.play_btn);
        mFullscreenButton = (ImageButton) findViewById(R.id.fullscreen_btn);
        mThumbnailBackground = (ExtendedImageView) findViewById(R.id.thumbnail_background);
        mThumbnailCharacter = (ExtendedImageView) findViewById(R.id.thumbnail_character);
        mLoadingBar = findViewById(R.id.loading_bar);
        mBufferInProgressBar = findViewById(R.id.inprogress_bar);



        // A click toggles: it stops playback if the video is playing, otherwise it starts playback
        // by one of three paths (regenerate the transparent file, play the existing file, or play
        // the plain URL).
        mPlayButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                DefaultLogger.e(TAG, "onClick");
            if (mVideoController.isPlaying()) {
                mVideoController.stopVideo();

                DefaultLogger.e(TAG, "stop");
            } else {
                if (mVideoController.getFreezeState() != null) {
                    mVideoController.getFreezeState().verifyUrlIfNecessary(getContext(), mParentActivityName);
                }

                // The transparent path needs transparency on, no earlier error, a color background
                // and API 21 or later; otherwise the controller plays whatever URL it already
                // holds.
                if(isTransparent && !isTransparentError && isRegularBackground && isTransparentSupported()){
                    // The substring keeps the leading slash, so a videoURL of ".../clip.mp4"
                    // becomes "/clip_transparent.ts" and is appended directly to the Movies
                    // directory path. videoURL must be set and contain a '/'.
                    String fileName = videoURL.substring(videoURL.lastIndexOf('/'));
                    fileName = fileName.replace(".mp4", "_transparent.ts");
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + fileName;
                    File transparentFile = new File(filePath);
                    // An existing file is reused only when the background has not changed since
                    // the last successful generation.
                    if (!transparentFile.exists() || newBackground) {
                        playTransparentVideo();
                    } else {

                        mVideoController.setVideoUrl(filePath);
                        mVideoController.playVideo();
                        // Marks playback as complete so onVideoStopped() does not try to resume at
                        // the end.
                        isFinished = true;
                    }
                } else {
                    mVideoController.playVideo();
                }
                DefaultLogger.e(TAG, "play");
            }
            }
        });
        // Both outcomes clear the thumbnail loading flag, so a failed load does not leave the
        // loading bar showing.
        mThumbnailBackground.setCallbacks(new ImageConstants.IImgLoadCallback() {
            @Override
            public void onImageLoaded() {
                setmIsThumbLoading(false);
            }
            @Override
            public void onImageLoadError() {
                setmIsThumbLoading(false);
                DefaultLogger.e(TAG, "Could not load thumbnail");
            }
        });

        updateUI();
    }

    /**
     * Shows the loading bar, kills any running FFmpeg process so only one conversion runs, and
     * points the controller at the output path before the conversion starts. The command is built
     * and run only when the parent background is a ColorDrawable; any other background just clears
     * isRegularBackground and starts nothing.
     */
    public void playTransparentVideo(){

        setVisible(mLoadingBar, true);
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }

        String fileName = videoURL.substring(videoURL.lastIndexOf('/'));

        fileName = fileName.replace(".mp4", "_transparent.ts");
        File extraFile = GalsalioContext.config().generateLocalVideoFile(getContext() ,fileName);
        String filePath = extraFile.getAbsolutePath();

        // Drops the last four characters of the generated absolute path; the shortened path is
        // used both as the controller's URL and as the FFmpeg output.
        filePath = filePath.substring(0, filePath.length() - 4);
        mVideoController.setVideoUrl(filePath);

        if (parentBackground instanceof ColorDrawable) {
            isRegularBackground = true;
            ColorDrawable colorDrawable = (ColorDrawable) parentBackground;
            int color = colorDrawable.getColor();

            String clipUrl = videoURL;

            // If a copy of the source clip is already in the cache directory, FFmpeg reads that
            // local file instead of the remote URL.
            File cacheClipFile = new File(getContext().getCacheDir(), FFMPEGUtils.getVideoIdFromUrl(videoURL) + ".mp4");

            if (cacheClipFile.exists()) {
                clipUrl = cacheClipFile.getAbsolutePath();
            }


            // Masking with 0xFFFFFF drops the alpha byte, so for example a color of 0xFF336699
            // becomes "#336699", the key color passed with the fixed value 20.0.
            String similarity = String.format("#%06X", (0xFFFFFF & color));
            String[] cmdArray = FFMPEGUtils.formFFMPEGTransparencyCommand(20.0,
                    similarity, clipUrl, false,
                    filePath, getContext());
            System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : " + Arrays.toString(cmdArray));
            executeFFMPEGCommandPlayVideo(cmdArray);
        } else {
            isRegularBackground = false;
        }
    }



    /**
     * Runs the command asynchronously. Playback starts about three seconds after the first
     * progress message rather than waiting for the conversion to finish; success and failure then
     * adjust the source. An already-running command is caught and logged, so no callback fires in
     * that case.
     */
    public void executeFFMPEGCommandPlayVideo(String[] cmd) {

        FFMPEGWrapper ffmpegWrapperMrg = FFMPEGWrapper
                .getInstance(getContext());
        FFmpeg ffmpegMrg = ffmpegWrapperMrg.ffmpeg;
        final long startTime = System.currentTimeMillis();
        try {

            ffmpegMrg.execute(cmd, new ExecuteBinaryResponseHandler() {

                // Per-command flag that keeps the early start in onProgress() to a single
                // playVideo() call.
                boolean isPlayed = false;

                @Override
                public void onFailure(String s) {
                    System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : failure");
                    // On failure it falls back to the original URL and sets isTransparentError, so
                    // later clicks skip the transparent path.
                    mVideoController.setVideoUrl(videoURL);
                    mVideoController.playVideo();
                    setVisible(mLoadingBar, false);
                    isTransparentError = true;
                }

                @Override
                public void onSuccess(String s) {
                    isFinished = true;
                    newBackground = false;
                    // Seeks to 10 ms before the current duration (VideoView reports milliseconds),
                    // so playback resumes near the end.
                    mVideoController.playVideoFromPosition(mVideoView.getDuration() - 10);
                    System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : success");
                    File videoFile = new File(getContext().getCacheDir(), FFMPEGUtils.getVideoIdFromUrl(videoURL) + ".mp4");
                    File transparentVideo = new File(getContext().getCacheDir(),  FFMPEGUtils.getVideoIdFromUrl(videoURL) + "_alpha.mp4");
                    // If either the cached source clip or its "_alpha" variant is missing from the
                    // cache directory, it asks VideoDownloadService to fetch them by video id.
                    if (!videoFile.exists() || !transparentVideo.exists()) {
                        Intent i = new Intent(getContext(), VideoDownloadService.class);
                        i.setAction("com.galsalio.zoobecam.video.ACTION_DOWNLOAD_TRANSPARENT_VIDEO");
                        String id = FFMPEGUtils.getVideoIdFromUrl(videoURL);
                        i.putExtra("EXTRA_VIDEO_ID", id);
                        getContext().startService(i);
                    }

                }

                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String s) {
                    System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : " + s);

                    // Starts playback once, after more than 3000 ms since the command was
                    // launched, so the output file has some data before playback begins.
                    if (!isPlayed && System.currentTimeMillis() - startTime > 3000) {
                        setVisible(mLoadingBar, false);
                        mVideoController.playVideo();
                        isPlayed = true;
                    }
                }

                @Override
                public void onFinish() {
                    System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : Finish ");
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : Exception" + e.getMessage());
        }

    }

    public void setParentActivityName(String parentActivityName) {
        mParentActivityName = parentActivityName;
    }

    public IVideoController getController() {
        return mVideoController;
    }

    public VideoView getmVideoView(){
        return mVideoView;
    }

    public void setThumbnailErrorResId(int resId) {
        mThumbnailBackground.setErrorImageResId(resId);
    }

    /**
     * A null name is only logged and leaves the current image. Otherwise the old image is cleared
     * and the loading flag set until the load callback from initView() clears it.
     */
    public void setThumbnailBackground(String thumbFilename) {
        if (thumbFilename == null) {
            DefaultLogger.w(TAG, "setThumbnailBackground - file is null!");
            return;
        }

        mThumbnailBackground.clearImage();
        setmIsThumbLoading(true);
        DefaultLogger.d(TAG, "setThumbnailBackground - loading " + thumbFilename);
        mThumbnailBackground.setImageUrl(thumbFilename);
        updateUI();
    }

    /**
     * A null name hides the character thumbnail through mHasCharacterThumb without clearing its
     * image.
     */
    public void setThumbnailCharacter(String thumbFilename) {
        if (thumbFilename == null) {
            mHasCharacterThumb = false;
        } else {
            mThumbnailCharacter.clearImage();
            mThumbnailCharacter.setImageUrl(thumbFilename);
            mHasCharacterThumb = true;
        }
        updateUI();
    }

    /**
     * Sets the background thumbnail and hides the character thumbnail.
     */
    public void setThumbnail(String thumbFilename) {
        setThumbnailBackground(thumbFilename);
        setThumbnailCharacter(null);
    }

    /**
     * Sets the bitmap directly without touching the loading flag, so no loading bar is shown for
     * it; a null bitmap is logged and ignored.
     */
    protected void setThumbnail(Bitmap thumbBitmap) {
        if (thumbBitmap == null) {
            DefaultLogger.e(TAG, "setThumbnail - thumbnail is null!");
            return;
        }

        mThumbnailBackground.setImageBitmap(thumbBitmap);
    }

    /**
     * Sets the view's background rather than its image content.
     */
    public void setThumbnail(int resourceId) {
        mThumbnailBackground.setBackgroundResource(resourceId);
    }

    private void setmIsThumbLoading(boolean isLoading) {
        mIsThumbLoading = isLoading;
        updateUI();
    }

    public void setFullscreenListener(OnClickListener listener) {
        if (mFullscreenButton != null)
            mFullscreenButton.setOnClickListener(listener);
    }

    public void enableFullscreen(boolean enable) {
        mFullscreenEnabled = enable;

        updateUI();
    }

    /**
     * Derives each child's visibility from the current state. The loading bar shows while the
     * video or the thumbnail is loading, unless playing. The play button shows only when the video
     * is neither playing nor loading. Thumbnails hide during playback. The VideoView is GONE
     * unless it is playing or loading.
     */
    private void updateUI() {
        DefaultLogger.d(TAG, "updateUI state=" + mVideoController.getState().toString());

        if (mLoadingBar != null) {
            setVisible(mLoadingBar, (mVideoController.isLoading() || mIsThumbLoading) && !mVideoController.isPlaying());
        }

        if (mPlayButton != null) {

            boolean showPlayBtn = !mVideoController.isPlaying() && !mVideoController.isLoading();
            DefaultLogger.d(TAG, "showPlayBtn " + showPlayBtn);
            setVisible(mPlayButton, showPlayBtn);
        }

        setVisible(mFullscreenButton, mFullscreenEnabled && !mVideoController.isLoading());
        setVisible(mThumbnailBackground, !mVideoController.isPlaying());
        setVisible(mThumbnailCharacter, mHasCharacterThumb && !mVideoController.isPlaying());
        setVisibleOrGone(mVideoView, mVideoController.isPlaying() || mVideoController.isLoading());
    }

    /**
     * INVISIBLE keeps the view's layout space, while setVisibleOrGone() uses GONE to remove it
     * from layout; both ignore a null view.
     */
    private void setVisible(View view, boolean enable) {
        if (view != null) {
            view.setVisibility(enable ? VISIBLE : INVISIBLE);
        }
    }

    private void setVisibleOrGone(View view, boolean enable) {
        if (view != null) {
            view.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    /**
     * A touch only stops a playing video; it never starts playback.
     */
    @Override
    public void onTouch() {
        if (mVideoController.isPlaying()) {
            mVideoController.stopVideo();
        }
    }

    @Override
    public void onVideoLoading() {
        updateUI();
    }

    @Override
    public void onVideoLoaded() {
        updateUI();
    }

    /**
     * Retries the background thumbnail if its earlier load failed.
     */
    @Override
    public void onVideoPlaying() {
        updateUI();
        mThumbnailBackground.reloadIfFailed();
    }

    @Override
    public void onVideoPaused() {
        updateUI();
    }

    /**
     * At the end of a transparent video that is still being generated (isFinished false), it
     * restarts 10 ms before the current end instead of updating the UI. Every other stop refreshes
     * the UI and hides the buffering bar.
     */
    @Override
    public void onVideoStopped(boolean endReached) {
        System.out.println("JORDAN THESIS FINAL FFMPEG TRAC : Buffering end  End reached " + endReached);
        if (endReached) {
            if(!isFinished && isTransparent && isTransparentSupported() && !isTransparentError) {
                mVideoController.playVideoFromPosition(mVideoView.getDuration() - 10);
            } else {
                updateUI();

                if (mBufferInProgressBar != null) {
                    mBufferInProgressBar.setVisibility(View.GONE);
                }
            }
        } else {
            updateUI();

            if (mBufferInProgressBar != null) {
                mBufferInProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVideoProgress(int progress, int duration) {

    }

    /**
     * In transparent mode the first error switches to the original URL and retries; once
     * isTransparentError is set, later errors show the play-failure dialog. Dialog errors are
     * caught and logged.
     */
    @Override
    public void onVideoError() {
        updateUI();

        if (mActivityRef.get() != null) {
            try {
                if(isTransparent && !isTransparentError){
                    isTransparentError = true;
                    mVideoController.setVideoUrl(videoURL);
                    mVideoController.playVideo();
                } else {
                    ErrorMessage.VIDEO_PLAY_FAIL.getDialog(mActivityRef.get()).show();
                }
            } catch (Exception e) {
                DefaultLogger.e(TAG, "Unable to show error dialog - " + e.toString());
            }
        } else {
            DefaultLogger.w(TAG, "Unable to show error dialog - activity is null.");
        }
    }

    @Override
    public void onVideoBufferingStarted() {
        if (mBufferInProgressBar != null)
            mBufferInProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoBufferingEnded() {
        if (mBufferInProgressBar != null)
            mBufferInProgressBar.setVisibility(View.GONE);
    }

    /**
     * Records the view whose height onLayout() uses to resize this view's container.
     */
    public void setParent(View view) {
        mParentView = view;
    }

    /**
     * After each layout, if the recorded parent has a positive height different from the
     * container's, the container is resized to the parent's width and height, and 50 ms later it
     * is asked to lay out and redraw again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        DefaultLogger.d(TAG, "onLayout - " + changed + " " + (right - left) + "," + (bottom - top));

        final View container = (View) getParent();

        int parentHeight = mParentView == null ? 0 : mParentView.getHeight(); // crazy hack
        int containerHeight = container == null ? 0 : container.getHeight();

        if (parentHeight > 0 && parentHeight != containerHeight && container != null) {
            DefaultLogger.w(TAG, "HACK! - manually setting fragment parent dimensions - " + containerHeight + "->" + parentHeight);
            UIUtils.setViewSize(container, mParentView.getWidth(), parentHeight);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.requestLayout();
                    container.postInvalidate();
                }
            }, 50);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (mPlayButton != null) {
            mPlayButton.setEnabled(enabled);
        }
        if (mFullscreenButton != null) {
            mFullscreenButton.setEnabled(enabled);
        }
    }

    /**
     * Does not call super: instead of reordering siblings, it puts the VideoView's surface above
     * the window through setZOrderOnTop(true).
     */
    @Override
    public void bringToFront() {
        if (mVideoView != null) {
            mVideoView.setZOrderOnTop(true);
        }
    }

    public void cancelBringToFront() {
        if (mVideoView != null) {
            mVideoView.setZOrderOnTop(false);
        }
    }

    /**
     * Stops only if the video is playing; otherwise it does nothing.
     */
    public void stopPlayBack() {
        if (mVideoController.isPlaying()) {
            mVideoController.stopVideo();
            DefaultLogger.e(TAG, "stop");

        }
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setIsTransparent(boolean isTransparent) {
        this.isTransparent = isTransparent;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public Drawable getParentBackground() {
        return parentBackground;
    }

    public void setParentBackground(Drawable drawable) {
        parentBackground = drawable;
    }

    public boolean isNewBackground() {
        return newBackground;
    }

    public void setNewBackground(boolean newBackground) {
        this.newBackground = newBackground;
    }

    /**
     * Transparent playback is allowed only on API 21 (Lollipop) or later.
     */
    private boolean isTransparentSupported() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            return true;
        } else {
            return false;
        }
    }
}
