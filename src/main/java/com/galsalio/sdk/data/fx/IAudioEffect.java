/*
 * Adds a type tag and a readiness step to the sample-processing contract; implementations may
 * become ready asynchronously.
 */
package com.galsalio.sdk.data.fx;

import android.content.Context;

import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.models.job.EffectType;

public interface IAudioEffect extends IAudioEffectLogic
{
    EffectType getType();

    boolean isEffectReady();

    void prepareEffectIfNecessary(Context context, String videoPath);

    void setEffectReadyListener(IAudioEffectReadyListener listener);

    void trackEffect();
}
