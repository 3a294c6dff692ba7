package com.galsalio.android.recorder.fx;

/*
 * Base-interface of an Audio-Effect
 * An audio-effect has to be able to set an effect value <float> - depending on the effect
 * this value means something different
 */
public interface AudioEffectLogic {
    
    /**
     * Initializes the Effect with a given sample-rate and a given number of channels
     */
    public void init(int sampleRate, int numChannels);
    
    /**
     * flushes the sample buffer of the effect object
     */
    public void flush();
    
    /**
     * put samples into the effect buffer
     */
    public void putSamples(short[] samples, int size);
    
    /**
     * number of available samples - that can be taken out of the effect buffer via {@link AudioEffectLogic#getSamples(short[])}
     */
    public int getNumAvailableSamples();
    
    /**
     * get some samples - that the effect has generated out of putted samples
     * @param outsamples - to write new samples to
     * @return how much samples have been written into {@code outsamples}
     */
    public int getSamples(short[] outsamples);

    /**
     * set the effect level
     * @param level - depending on the natur of the effect this value may be different
     */
    public void setLevel(float level);
    
    /**
     * Returns the effect level, whose meaning depends on the effect, as with setLevel.
     */
    public float getLevel();
    
    /**
     * free internal buffers and so on
     */
    public void release();

    /**
     * Reports whether the effect is switched off; each implementation defines when that holds.
     */
    public boolean isEffectOff();
    
    /**
     * create and returns a copy of this effect object
     * @return the copied effect object
     */
    public AudioEffectLogic cloneEffect();
    
    /**
     * was this effect (logically) a copy of the given effect
     * e.g. they ave the same attributes
     */
    public boolean effectEquals(AudioEffectLogic effect);
}
