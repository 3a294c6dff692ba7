package com.galsalio.sdk.data.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsalio.android.recorder.Encoder;
import com.galsalio.android.recorder.EncoderParams;
import com.galsalio.android.recorder.RecorderManagerTest;
import com.galsalio.android.recorder.VoiceSource;
import com.galsalio.sdk.models.job.EffectType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.galsalio.android.recorder.PlayedAudio;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Each effect of AudioEffectFatory changes the voice's samples as its code says.
 */
// Same sandbox settings in every test that loads the app's audio libraries: a JNI library binds
// to the first class loader that loads it, and Robolectric makes one class loader per setting.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayedAudio.class)
public class AudioEffectsTest {

    private static final int RATE = VoiceSource.RATE;
    private IAudioEffect effect;

    @After
    public void tearDown() {
        if (effect != null) {
            effect.release();
        }
    }

    @Test
    public void pitchShiftMovesThePitchByTheLevelInOctaves() {
        effect = AudioEffectFatory.generateEffect(EffectType.PITCH_SHIFT, 0.5f);
        effect.init(RATE, 1);
        short[] out = process(sine(200, RATE));
        // half an octave up: 200 Hz * 2^0.5
        assertEquals(283, VoiceSource.pitch(out, RATE / 4, RATE / 2), 10);
    }

    @Test
    public void vocoderGivesTheCarrierTheVoicesLoudness() {
        effect = AudioEffectFatory.generateEffect(EffectType.VOCODER, -1f);
        prepare(effect, "unused");
        effect.init(RATE, 1);
        assertFalse(effect.isEffectOff());
        // half a second of voice, then half a second of silence
        short[] in = Arrays.copyOf(VoiceSource.voice(RATE / 2, RATE), RATE);
        short[] out = process(in);
        double loud = VoiceSource.rms(out, RATE / 8, RATE / 2);
        assertTrue("voice part rms " + loud, loud > 300);
        assertTrue(VoiceSource.rms(out, 7 * RATE / 8, RATE) < loud / 10);
    }

    @Test
    public void pitchTrackMonotoneFlattensAndExaggerateWidensTheMelody() throws Exception {
        // two seconds of voice and a quiet end, as recordings have
        short[] voice = Arrays.copyOf(VoiceSource.voice(2 * RATE, RATE), 5 * RATE / 2);
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.ogg").getPath();
        EncoderParams params = new EncoderParams();
        params.sampleRate = RATE;
        try (Encoder encoder = new Encoder(path, params)) {
            encoder.encode(voice, 0, voice.length);
        }
        double spreadIn = VoiceSource.pitchSpread(voice, RATE / 4, 7 * RATE / 4);
        assertTrue(spreadIn > 0.1);

        effect = AudioEffectFatory.generateEffect(EffectType.PITCH_TRACK, -1f);
        prepare(effect, path);
        effect.init(RATE, 1);
        assertTrue(VoiceSource.pitchSpread(process(voice), RATE / 4, 7 * RATE / 4) < spreadIn / 3);

        effect = AudioEffectFatory.generateEffect(EffectType.PITCH_TRACK, 1f);
        prepare(effect, path);
        effect.init(RATE, 1);
        assertTrue(VoiceSource.pitchSpread(process(voice), RATE / 4, 7 * RATE / 4) > spreadIn * 1.5);
    }

    /** Starts the effect's preparation and waits until it reports ready. */
    private static void prepare(IAudioEffect effect, String audioPath) {
        boolean[] ready = {false};
        effect.prepareEffectIfNecessary(RuntimeEnvironment.getApplication(), audioPath);
        effect.setEffectReadyListener(() -> ready[0] = true);
        RecorderManagerTest.waitFor(() -> ready[0]);
    }

    /** Feeds the samples through the effect in buffers, as the player does, and drains it. */
    private short[] process(short[] in) {
        short[] out = new short[in.length * 3];
        short[] buf = new short[2048];
        int n = 0;
        for (int pos = 0; pos < in.length; pos += 4096) {
            short[] block = Arrays.copyOfRange(in, pos, Math.min(in.length, pos + 4096));
            effect.putSamples(block, block.length);
            while (effect.getNumAvailableSamples() >= buf.length && n + buf.length <= out.length) {
                int got = effect.getSamples(buf);
                System.arraycopy(buf, 0, out, n, got);
                n += got;
            }
        }
        effect.flush();
        for (int got; effect.getNumAvailableSamples() > 0 && n + buf.length <= out.length; n += got) {
            got = effect.getSamples(buf);
            System.arraycopy(buf, 0, out, n, got);
        }
        return Arrays.copyOf(out, n);
    }

    private static short[] sine(double hz, int count) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE));
        }
        return s;
    }
}
