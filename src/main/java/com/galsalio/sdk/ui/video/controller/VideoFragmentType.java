package com.galsalio.sdk.ui.video.controller;

/**
 * Specifies which kind of video list fragment is shown.
 */
public enum VideoFragmentType {
    /**
     * Which video list fragment is shown.
     */
    PUBLIC,
    PRIVATE,
    PLACEHOLDER,
    MYFEEDS
}
