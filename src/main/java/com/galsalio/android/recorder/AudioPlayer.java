package com.galsalio.android.recorder;

import android.net.Uri;

import com.galsalio.android.recorder.fx.AudioEffectLogic;

/**
 * Plays a file through the effect set via setEffect and reports progress and errors through
 * AudioPlayerListener.
 */
public interface AudioPlayer {

    // available callbacks during audio playback
    public interface AudioPlayerListener {
        // playback started
        void onAudioPlaybackStarted();
        // playback finished sucessfully
        void onAudioPlaybackFinished();
        // error during playback
        void onAudioError(AudioError error);
    }
    
    /**
     * will stop the audio player
     */
    void stopAudio();
    
    /**
     * playing audio from a specific file - with specific effect
     */
    void playAudio(Uri fileUri);
    
    /**
     * set a temp audio file path for processing
     */
    void setTempAudioPath(String filePath);
    
    /**
     * set an effect <AudioEffect>
     */
    void setEffect(AudioEffectLogic effect);
    
    /**
     * get the current set effect
     */
    AudioEffectLogic getEffect();
    
    void destroy();

    /**
     * Attaches an AudioDebugger that receives sample buffers.
     */
    public void setDebugger(AudioDebugger debugger);

}
