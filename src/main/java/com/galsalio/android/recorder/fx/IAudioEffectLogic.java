/*
 * Declares a streaming audio effect: init sets sample rate and channel count, samples are pushed
 * with putSamples and pulled with getSamples, flush drains, and effects can be cloned or compared.
 */
package com.galsalio.android.recorder.fx;

public interface IAudioEffectLogic {
    
    public void init(int sampleRate, int numChannels);
    
    public void release();
    
    public void putSamples(short[] buffer, int numToProcess);
    
    public int getSamples(short[] buffer);
    
    public void flush();
    
    public int getNumAvailableSamples();
    
    public float getLevel();
    public void setLevel(float level);
    
    public boolean isEffectOff();
    
    public IAudioEffectLogic cloneEffect();
    
    public boolean effectEquals(IAudioEffectLogic effectLogic);
    
}
