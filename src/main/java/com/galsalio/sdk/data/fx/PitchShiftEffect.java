/*
 * Pitch shift backed by a SoundTouch processor. The level can be stored first; init then obtains a
 * processor for the stream format and applies the octave shift derived from that level. Later
 * setLevel calls push a new shift into the live processor. release clears the static SoundTouch
 * instance and drops the reference. The effect is ready at once, so a listener fires as soon as it
 * is registered.
 */
package com.galsalio.sdk.data.fx;

import android.content.Context;

import com.galsalio.android.recorder.SoundTouch;
import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.utils.MathUtils;

public class PitchShiftEffect implements IAudioEffect
{
    private SoundTouch soundTouch;
    /**
     * Kept apart from the processor so the level exists before init and after release, and so
     * cloneEffect can copy it.
     */
    private float levelPercent;

    private static final float MIN_OCTAVE = -1.0f;
    private static final float MAX_OCTAVE = 1.0f;


    @Override
    public synchronized void init(int sampleRate, int numChannels)
    {
        soundTouch = SoundTouch.getInstance(sampleRate, numChannels);
        soundTouch.setPitchShift(getOctaveShift());
    }

    @Override
    public void flush()
    {
        if (soundTouch != null) {
            soundTouch.flush();
        }
    }

    @Override
    public synchronized void release()
    {
        SoundTouch.clearInstance();
        soundTouch = null;
    }

    @Override
    public int getNumAvailableSamples()
    {
        // The sample methods dereference soundTouch directly, so init must have run and release
        // must not have run since.
        return soundTouch.getNumAvailableSamples();
    }

    @Override
    public int getSamples(short[] buffer)
    {
        return soundTouch.getSamples(buffer);
    }

    @Override
    public void putSamples(short[] samples, int numSamples)
    {
        soundTouch.putSamples(samples, numSamples);
    }

    @Override
    public synchronized void setLevel(float percent)
    {
        this.levelPercent = percent;
        if (soundTouch != null) {
            soundTouch.setPitchShift(getOctaveShift());
        }
    }

    /**
     * Passes the -1..1 level range and the MIN_OCTAVE..MAX_OCTAVE range to
     * MathUtils.transformRange.
     */
    private float getOctaveShift()
    {
        return MathUtils.transformRange(this.levelPercent, -1.0f, 1.0f, MIN_OCTAVE, MAX_OCTAVE);
    }

    @Override
    public synchronized float getLevel()
    {
        return this.levelPercent;
    }

    @Override
    public EffectType getType()
    {
        return EffectType.PITCH_SHIFT;
    }

    @Override
    public boolean isEffectOff()
    {
        return false;
    }

    @Override
    public boolean effectEquals(IAudioEffectLogic effect)
    {
        boolean result = false;
        try {
            // Only levels are compared, so any effect within 0.05 matches. For example, 0.30
            // against 0.34 gives a diff of 0.04, which counts as equal. A null argument throws
            // inside the try and yields false.
            float diff = Math.abs(this.getLevel() - effect.getLevel());
            result = (diff < 0.05f);
        }
        catch (Exception ex) {
            // ignore
        }

        return result;
    }

    @Override
    public IAudioEffectLogic cloneEffect()
    {
        PitchShiftEffect effect = new PitchShiftEffect();
        effect.levelPercent = this.levelPercent;

        return effect;
    }

    @Override
    public void trackEffect()
    {
        // NO OP
    }

    @Override
    public boolean isEffectReady()
    {
        return true;
    }

    @Override
    public void prepareEffectIfNecessary(Context context, String videoPath)
    {
        // NO OP
    }

    @Override
    public void setEffectReadyListener(IAudioEffectReadyListener listener)
    {
        listener.onEffectReady();
    }

}
