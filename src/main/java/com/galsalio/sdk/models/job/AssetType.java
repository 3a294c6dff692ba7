package com.galsalio.sdk.models.job;

/**
 * Only USER backgrounds are uploaded; GALSALIO and CLONED go by id or URL.
 */
public enum AssetType { USER, GALSALIO, CLONED }
