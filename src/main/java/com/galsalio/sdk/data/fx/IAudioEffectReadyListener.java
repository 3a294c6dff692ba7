package com.galsalio.sdk.data.fx;

/**
 * Listener for watching a particular effect was ready. Could be used in connection with lazy loading
 */
public interface IAudioEffectReadyListener
{
    /**
     * Will be calling when effect was ready.
     */
    void onEffectReady();
}
