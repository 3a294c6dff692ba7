/*
 * Builds a new effect for a job's effect type and applies the job's level to it before returning
 * it. A null job yields null. Each call creates a fresh instance, so callers never share state
 * through this factory.
 */
package com.galsalio.sdk.data.fx;

import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.models.job.IJobCreator;

public class AudioEffectFatory
{
    public static IAudioEffect generateEffect(IJobCreator job)
    {
        return (null == job ? null : generateEffect(job.getFxType(), job.getFxLevel()));
    }

    public static IAudioEffect generateEffect(EffectType type, float level)
    {
        IAudioEffect effect = null;

        if (type == EffectType.NONE) {
            effect = new NoEffect();
        }
        else if (type == EffectType.PITCH_SHIFT) {
            effect = new PitchShiftEffect();
        }
        else if (type == EffectType.VOCODER) {
            // Built without carrier files, so it is not ready until prepareEffectIfNecessary
            // supplies them.
            effect = new VocoderEffect();
        }
        else if (type == EffectType.PITCH_TRACK) {
            effect = new PitchTrackEffect();
        }

        effect.setLevel(level);

        return effect;
    }
}
