package com.galsalio.sdk.models;

import com.galsalio.sdk.logging.DefaultLogger;

/**
 * POJO for storing all meta info related to Galsalio videos. Details such as like time
 * stamp and video id is stored.
 */
public class VideoMetaInfo {

    public static final String TAG = DefaultLogger.makeLogTag(VideoMetaInfo.class);

    public String timeStamp;
    public String videoId;

    /**
     * The timestamp is kept as the raw string and is not parsed.
     */
    public VideoMetaInfo(String timeStamp, String videoId) {
        this.timeStamp = timeStamp;
        this.videoId = videoId;
    }
}
