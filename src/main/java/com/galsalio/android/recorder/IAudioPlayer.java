/*
 * Contract for playing and analysing an audio file by Uri, with an optional effect and debugger.
 * AudioPlayerListener receives start, level-meter, finish and error callbacks.
 */
package com.galsalio.android.recorder;

import android.net.Uri;

import com.galsalio.android.recorder.fx.IAudioEffectLogic;

public interface IAudioPlayer {
    public static interface AudioPlayerListener {
        void onAudioPlaybackStarted();
        void onAudioLevelMeterUpdate(double level);
        void onAudioPlaybackFinished();
        void onAudioError(AudioError error);
    }

    void playAudio(Uri audioUri);
    void stopAudio();
    void destroy();
    void setTempAudioPath(String tempAudioPath);
    void setDebugger(IAudioDebugger debugger);
    void setEffect(IAudioEffectLogic effect);
    IAudioEffectLogic getEffect();
    /**
     * In RealtimeAudioPlayer, this computes level-meter updates for the file without playing it.
     */
    void processAudio(Uri audioUri);
}
