package com.galsalio.sdk.data.fx;

/**
 * Events that could be send to monitor AudioEffect readiness to be used
 */
public interface AudioEffectReadyListener {

  /**
   * Called when the monitored effect becomes ready for use.
   */
  public void onEffectReady();
}
