package com.galsalio.sdk.models.job;

/** Indicates the source of the user's audio. */
public enum AudioType {
    /** User-recorded */
    RECORD,

    /** Text-to-Speech */
    TTS,

    /** Sing-along */
    SINGALONG
}
