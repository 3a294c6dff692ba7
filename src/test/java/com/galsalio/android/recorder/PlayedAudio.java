package com.galsalio.android.recorder;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * The speaker for tests: keeps the 16-bit samples the app writes to any AudioTrack
 * (use with @Config(shadows = PlayedAudio.class)).
 */
@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack {

    private static short[] played = new short[0];
    private static int count;

    @Implementation
    protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
        synchronized (PlayedAudio.class) {
            if (count + size > played.length) {
                played = Arrays.copyOf(played, Math.max(2 * played.length, count + size));
            }
            System.arraycopy(data, off, played, count, size);
            count += size;
        }
        return size;
    }

    /** The samples played since the last call. */
    public static synchronized short[] take() {
        short[] out = Arrays.copyOf(played, count);
        count = 0;
        return out;
    }
}
