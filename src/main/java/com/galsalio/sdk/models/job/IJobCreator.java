/*
 * Declares the editable job a caller fills in before asking for a video: bundle, story,
 * background, audio and effect settings, plus presence checks and a reset. JobCreator implements
 * it by keeping the chosen objects and copying their ids and paths into fields that are saved to
 * the database.
 */
package com.galsalio.sdk.models.job;

import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.IVideoBackground;

public interface IJobCreator {

    public CharBundle getBundle();
    public void setBundle(CharBundle bundle);
    
    public CharStory getStory();
    public void setStory(CharStory story);
    
    public IVideoBackground getBackground();
    public void setBackground(IVideoBackground background);
    
    public AudioData getAudio();
    public void setAudio(AudioData audio);
    
    /**
     * Sets the effect type and pitch together, while setFxLevel changes only the pitch.
     */
    public void setAudioFX(EffectType effectType, float pitch);
    public void setFxLevel(float pitch);
    public float getFxLevel();
    public EffectType getFxType();
    public void removeFX();
    
    public boolean hasUserBackground();

    public boolean hasBackground();
    
    public boolean hasStory();
    
    public boolean hasAudio();

    public void clearJob();

    public boolean getFastEnabled();

    public void setFastEnabled(boolean value);
}
