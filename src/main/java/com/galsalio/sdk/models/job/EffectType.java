package com.galsalio.sdk.models.job;

/** Indicates the type of special effect used in the job. Used to parse fxType from the cursor. */
public enum EffectType { 
    /**
     * NONE means no effect; only PITCH_SHIFT turns the level into a pitch ratio.
     */
    NONE,
    PITCH_SHIFT,
    VOCODER,
    PITCH_TRACK
}
