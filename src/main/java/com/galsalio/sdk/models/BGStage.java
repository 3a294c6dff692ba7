/*
 * Describes one background stage image, read from JSON, that serves as a video background. It is
 * keyed by stage id, reports a fixed asset type and is never a custom background. getFilename
 * returns whatever addBaseUrl last left in stageImage.
 */
package com.galsalio.sdk.models;

import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AssetType;

public class BGStage implements IVideoBackground {

    public static final String TAG = DefaultLogger.makeLogTag(BGStage.class);

    /** The stage id. */
    @JsonProperty
    public int stageId;

    /** The stage image. */
    @JsonProperty
    public String stageImage;

    public BGStage() {
    }

    public BGStage(int id, String image) {
        this.stageId = id;
        this.stageImage = image;
    }

    public int getId() {
        return stageId;
    }

    @Override
    public int getStageId() {
        return stageId;
    }

    @Override
    public String toString() {
        return "[BGStage id=" + this.stageId + " url=" + this.stageImage + "]";
    }

    public void addBaseUrl(String base, ImageSizeUtil sizeUtil) {
        if (!stageImage.startsWith(base)) {
            String bgUrl = base + stageImage;
            bgUrl = sizeUtil.addDensity(bgUrl);
            stageImage = bgUrl;
        }
    }

    @Override
    public String getFilename() {
        return stageImage;
    }

    @Override
    public String getUniqueKey() {
        // Stage 12 gives "@stage/12".
        return "@stage/" + stageId;
    }

    @Override
    public AssetType getType() {
        return AssetType.GALSALIO;
    }

    @Override
    public boolean isCustomBackground() {
        return false;
    }
}
