package com.galsalio.android.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.logging.DefaultLogger;

/**
 * Previews audio with MediaPlayer. When an effect is set, the input audio is first
 * converted to the temp audio path. If a play request uses the same effect settings
 * as the previous conversion, the conversion is skipped and the previous result is used.
 */
@Deprecated
public class BasicAudioPlayer implements MediaPlayer.OnCompletionListener, 
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IAudioPlayer
{
    private Context mAppContext;
    private IAudioPlayer.AudioPlayerListener mListener;
    public static final String TAG = DefaultLogger.makeLogTag(BasicAudioPlayer.class);
    private MediaPlayer mMediaPlayer;

    // start playback once the player is prepared
    private boolean mPlayOnPrepared = false;
    
    private IAudioEffectLogic requestedEffect;
    private String tempAudioPath;
    
    private AudioConverter mAudioConverter;

    public BasicAudioPlayer(Context context, IAudioPlayer.AudioPlayerListener listener)
    {
        // The application context keeps the player from holding a shorter-lived context alive.
        mAppContext = context.getApplicationContext();
        mListener = listener;
        mAudioConverter = new AudioConverter();
        mAudioConverter.setListener(this);
    }

    private boolean isPlaying()
    {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    public void onCompletion(MediaPlayer mp)
    {
        if (mListener != null)
        {
            mListener.onAudioPlaybackFinished();
        }
    }

    public void destroy()
    {
        mAudioConverter.cancelConversion();
        if (mMediaPlayer != null)
        {
            if (isPlaying())
            {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
    /**
     * Sets the path to the file where converted audio data should be saved
     * @param path
     */
    public void setTempAudioPath(String path)
    {
        tempAudioPath = path;
        // the previously converted file no longer applies
        mAudioConverter.clearConvertedFile();
    }
    
    /**
     * Plays the given file, converting it first if an effect is set
     * @param uri - the input uri
     */
    public void playAudio(Uri uri)
    {
        DefaultLogger.d(TAG,"playAudio - effect=" + requestedEffect 
                + "  isPlaying=" + isPlaying() 
                + "  converting=" + mAudioConverter.isConverting());

        // A play request made while audio is already playing is ignored.
        if (!isPlaying())
        {
            if (mAudioConverter.isConverting())
            {
                // Cancelling also clears the converted Uri, so the reuse branch below cannot pick
                // up a partly written file.
                mAudioConverter.cancelConversion();
            }
            // Set before any conversion starts, so the converted file begins playing once it is
            // prepared.
            mPlayOnPrepared = true;
            
            // Without an active effect or a temp path, the input is played as is.
            if (requestedEffect == null || requestedEffect.isEffectOff() 
                    || tempAudioPath == null)
            {
                DefaultLogger.i(TAG,"Playing original file");
                doPlay(uri);
            }
            else 
            {
                // reuse the converted file if it was made with the same effect
                if (mAudioConverter.getConvertedUri() != null 
                        && effectsEqual(requestedEffect,mAudioConverter.getConvertedEffect()))
                {
                    DefaultLogger.i(TAG,"Playing previously converted file");
                    doPlay(mAudioConverter.getConvertedUri());
                }
                else 
                {
                    DefaultLogger.i(TAG,"Converting new file");
                    // start the converter, start the audio when ready
                    uri.getPath();
                    final String outputFilename = tempAudioPath;
                    // The converter only uses getPath() of this Uri, so a plain file path passes
                    // through unchanged.
                    mAudioConverter.convertAudio(uri,Uri.parse(outputFilename), requestedEffect);
                }
            }
        }
    }

    /**
     * Compare the equality of the two effects 
     */
    private boolean effectsEqual(IAudioEffectLogic fx1, IAudioEffectLogic fx2)
    {
        // Two null effects count as equal.
        if (fx1 == null && fx2 == null)
        {
            return true;
        }
        if (fx1 == null || fx2 == null)
        {
            return false;
        }
        return fx1.effectEquals(fx2);
    }

    /**
     * This is called when converter is done 
     */
    public void onConversionDone(boolean success, Uri converted)
    {
        DefaultLogger.d(TAG,"audio conversion done - success=" + success);
        if (success)
        {
            // Playback starts after preparation only if mPlayOnPrepared is still true, i.e. no
            // stopAudio() came in between.
            doPlay(converted);
        }
        else if (mListener != null)
        {
            mListener.onAudioError(new AudioError(44001,
                    "Pitch conversion error"));
        }
    }

    private void doPlay(Uri converted)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try
        {
            mMediaPlayer.setDataSource(mAppContext, converted);            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A bad data source releases the player and is reported to the listener.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPlayOnPrepared = false;
            if (mListener != null)
            {
                mListener.onAudioError(new AudioError(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_IO));
            }
            return;
        }
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.prepareAsync();
    }

    public void onPrepared(MediaPlayer mp)
    {
        if (mPlayOnPrepared)
        {
            mp.start();
            if (mListener != null)
            {
                mListener.onAudioPlaybackStarted();
            }
        }
        // Cleared after every prepare, so later preparations do not start playback without a new
        // playAudio().
        mPlayOnPrepared = false;
    }
    
    public void stopAudio()
    {
        DefaultLogger.d(TAG,"stopAudio - isPlaying=" + isPlaying() + " playonprepared=" + mPlayOnPrepared);
        // Computed before the state is cleared; a pending start counts, so stopping during
        // conversion still reports finished.
        boolean notify = isPlaying() || mPlayOnPrepared;
        
        if (isPlaying())
        {
            mMediaPlayer.stop();
        }
        mAudioConverter.cancelConversion();
        mPlayOnPrepared = false;
        
        if (notify && mListener != null)
        {
            // only first stop will cause callback
            mListener.onAudioPlaybackFinished();
        }
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mListener != null)
        {
            mListener.onAudioError(new AudioError(what,extra));
        }
        // Returning false makes MediaPlayer also call onCompletion(), so the listener receives the
        // error and then playback finished.
        return false;
    }

    /**
     * not used by the basic audio player
     */
    public void processAudio(Uri original)
    {
        
    }

    /**
     * no debugging for the basic audio player
     */
    public void setDebugger(IAudioDebugger debugging)
    {
    }

    public void setEffect(IAudioEffectLogic effect)
    {
        requestedEffect = effect;
    }

    public IAudioEffectLogic getEffect()
    {
        return requestedEffect;
    }
}
