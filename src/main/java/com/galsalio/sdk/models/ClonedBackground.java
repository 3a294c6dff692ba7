/*
 * Wraps a single video background path as an IVideoBackground with a fixed stage id of -2 and the
 * cloned asset type. Unlike BGStage, it reports itself as a custom background.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AssetType;

public class ClonedBackground implements IVideoBackground {

    public static final String TAG = DefaultLogger.makeLogTag(ClonedBackground.class);

    private String mVideoBackground;

    public ClonedBackground(String videoBackground) {
        mVideoBackground = videoBackground;
    }

    @Override
    public int getStageId() {
        return -2;
    }

    @Override
    public String getFilename() {
        return mVideoBackground;
    }

    @Override
    public String getUniqueKey() {
        // Keyed by the path itself, so two clones of the same video share a key, for example
        // "CLONE-clip.mp4".
        return "CLONE-" + mVideoBackground;
    }

    @Override
    public AssetType getType() {
        return AssetType.CLONED;
    }

    @Override
    public String toString() {
        return "[ClonedBackground video=" + mVideoBackground + "]";
    }

    @Override
    public boolean isCustomBackground() {
        return true;
    }
}
