package com.galsalio.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;

import java.io.File;

/**
 * What a player needs to continue a video elsewhere (another screen, fullscreen, after
 * recreation): its URL, the position in milliseconds and whether it plays on resume. A local
 * file URL keeps the remote preview URL to fall back on.
 */
public class VideoFreezeState {

    private static final String TAG = DefaultLogger.makeLogTag(VideoFreezeState.class);

    private static final String KEY_URL = "com.galsalio.sdk.FREEZE_URL";
    private static final String KEY_REMOTE_URL = "com.galsalio.sdk.FREEZE_REMOTE_URL";
    private static final String KEY_POSITION = "com.galsalio.sdk.FREEZE_POSITION";
    private static final String KEY_PLAY = "com.galsalio.sdk.FREEZE_PLAY_ON_RESUME";

    private String mUrl;
    private String mRemoteUrl;
    private int mPosition;
    private boolean mPlayOnResume;

    public VideoFreezeState(String url, boolean playOnResume) {
        mUrl = url;
        mPlayOnResume = playOnResume;
    }

    /** The start of a card's video, not playing. */
    public VideoFreezeState(VideoData video) {
        this(video.getLowQPlaybackUrl(), false);
        mRemoteUrl = video.getPreviewUrl();
    }

    /** Read back from saveToBundle; a bundle without a state gives a state without a URL. */
    public VideoFreezeState(Bundle bundle) {
        mUrl = bundle.getString(KEY_URL);
        mRemoteUrl = bundle.getString(KEY_REMOTE_URL);
        mPosition = bundle.getInt(KEY_POSITION, 0);
        mPlayOnResume = bundle.getBoolean(KEY_PLAY, true);
    }

    public static VideoFreezeState getFromBundle(Bundle bundle) {
        return new VideoFreezeState(bundle == null ? new Bundle() : bundle);
    }

    public static VideoFreezeState getFromIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        return getFromBundle(extras);
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putString(KEY_URL, mUrl);
        bundle.putString(KEY_REMOTE_URL, mRemoteUrl);
        bundle.putInt(KEY_POSITION, mPosition);
        bundle.putBoolean(KEY_PLAY, mPlayOnResume);
    }

    public void saveToIntent(Intent intent) {
        Bundle bundle = new Bundle();
        saveToBundle(bundle);
        intent.putExtras(bundle);
    }

    /**
     * A local file that is gone (e.g. deleted from the gallery) is replaced by the remote URL,
     * from the start.
     */
    public void verifyUrlIfNecessary(Context context, String parentActivityName) {
        if (mUrl == null || mRemoteUrl == null || mUrl.equals(mRemoteUrl)) {
            return;
        }
        Uri uri = Uri.parse(mUrl);
        String path = uri.getScheme() == null ? mUrl : "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if (path != null && !new File(path).exists()) {
            DefaultLogger.w(TAG, "verifyUrl - " + mUrl + " is gone, using " + mRemoteUrl + " in " + parentActivityName);
            mUrl = mRemoteUrl;
            mPosition = 0;
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public boolean isPlayOnResume() {
        return mPlayOnResume;
    }

    public void setPlayOnResume(boolean playOnResume) {
        mPlayOnResume = playOnResume;
    }

    @Override
    public String toString() {
        return "VideoFreezeState[" + mUrl + " @" + mPosition + " play=" + mPlayOnResume + "]";
    }
}
