/*
 * Describes an audio effect of a given EffectType that is prepared from an audio file and reports
 * its readiness to a registered listener.
 */
package com.galsalio.sdk.data.fx;

import android.content.Context;

import com.galsalio.android.recorder.fx.AudioEffectLogic;
import com.galsalio.sdk.models.job.EffectType;

public interface AudioEffect extends AudioEffectLogic {

  public EffectType getType();

  public void setEffectReadyListener(AudioEffectReadyListener eventsReceiver);

  public boolean isEffectReady();

  public void prepareEffectIfNecessary(Context context, String audioFileFromTracker);

  public void trackEffect();
}
