/*
 * Placeholder for the NONE type. It reports itself off and always ready, drops input samples,
 * returns none and ignores level changes, so callers can handle it like any other effect.
 */
package com.galsalio.sdk.data.fx;

import android.content.Context;

import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.models.job.EffectType;

public class NoEffect implements IAudioEffect
{

    @Override
    public void init(int sampleRate, int numChannels)
    {
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void release()
    {
    }

    @Override
    public int getNumAvailableSamples()
    {
        return 0;
    }

    @Override
    public int getSamples(short[] buffer)
    {
        // putSamples keeps nothing, so no samples are ever copied into the buffer.
        return 0;
    }

    @Override
    public void putSamples(short[] samples, int numSamples)
    {
    }

    @Override
    public void setLevel(float percent)
    {
    }

    @Override
    public float getLevel()
    {
        // Always 0 because setLevel stores nothing, so a clone also reads 0.
        return 0;
    }

    @Override
    public EffectType getType()
    {
        return EffectType.NONE;
    }

    @Override
    public boolean isEffectOff()
    {
        return true;
    }

    @Override
    public boolean effectEquals(IAudioEffectLogic effect)
    {
        // Only another no-op effect, or null, counts as equal.
        return effect == null || effect instanceof NoEffect;
    }

    @Override
    public IAudioEffectLogic cloneEffect()
    {
        return new NoEffect();
    }

    @Override
    public void trackEffect()
    {
    }

    @Override
    public boolean isEffectReady()
    {
        return true;
    }

    @Override
    public void prepareEffectIfNecessary(Context context, String videoPath)
    {
    }

    @Override
    public void setEffectReadyListener(IAudioEffectReadyListener listener)
    {
        // Readiness never changes, so the listener fires synchronously inside this call instead of
        // being stored.
        listener.onEffectReady();
    }

}
