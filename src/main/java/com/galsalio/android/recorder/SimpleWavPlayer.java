package com.galsalio.android.recorder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Plays a short bundled sound at a given playback rate (0.5 to 2, which also moves the pitch),
 * used to preview a voice effect when there is no recording yet. A new call replaces the sound
 * that was playing.
 */
public class SimpleWavPlayer implements SoundPool.OnLoadCompleteListener {

    public static final String TAG = DefaultLogger.makeLogTag(SimpleWavPlayer.class);

    private final SoundPool mSoundPool;
    private int mSoundId;
    private int mStreamId;
    private float mRate = 1f;

    public SimpleWavPlayer(Context context) {
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build();
        mSoundPool.setOnLoadCompleteListener(this);
    }

    public void playAudio(AssetFileDescriptor afd, float rate) {
        if (mSoundId != 0) {
            mSoundPool.stop(mStreamId);
            mSoundPool.unload(mSoundId);
        }
        mRate = Math.max(0.5f, Math.min(2f, rate));
        mSoundId = mSoundPool.load(afd, 1);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0 && sampleId == mSoundId) {
            mStreamId = soundPool.play(sampleId, 1f, 1f, 1, 0, mRate);
        } else {
            DefaultLogger.w(TAG, "could not load sound " + sampleId + " status=" + status);
        }
    }
}
