/*
 * Models one story within a bundle, read from JSON: its story, character and related images, an
 * optional sprite animation and the background stages it can play over. The owning bundle's id,
 * the related story ids and the premium flag are set afterwards rather than parsed. isDeprecated
 * uses that bundle id to look the bundle up in a ContentJSONModel. addBaseUrl converts all image
 * paths, including stages and animation, to full URLs once, and the static filename checks
 * classify the character image by its file name. Stories are equal and hash alike by storyId
 * alone.
 */
package com.galsalio.sdk.models;

import android.net.Uri;
import android.text.TextUtils;

import com.galsalio.sdk.content.util.ImageSizeUtil;
import com.galsalio.sdk.json.JsonProperty;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.List;

public class CharStory {

    public static final String TAG = DefaultLogger.makeLogTag(CharStory.class);

    @JsonProperty
    public int storyId;

    @JsonProperty
    private String storyIdString;

    @JsonProperty
    public String characterImage;

    @JsonProperty
    public String storyImage;
    
    @JsonProperty
    public String storyThumbnail;

    @JsonProperty
    public String tooltip;

    /**
     * Image used when this story is shown as a related story.
     * There's no guarantee that any stories have thumbnails,
     * so make sure to use getRelatedThumbnail(), not this member.
     */
    @JsonProperty
    public String relatedThumbnail;

    @JsonProperty
    private StoryCharAnimation animation;

    // transparent background
    @JsonProperty
    public Boolean bgTransparent;

    @JsonProperty
    public Boolean hide;

    @JsonProperty
    public List<Integer> groups;

    @JsonProperty
    public boolean nodeAnimation;

    @JsonProperty
    private List<BGStage> stages;

    @JsonProperty
    boolean featured;

    /**
     * hasTask, taskName and lastAccessTime have no JSON mapping and are not set anywhere in this
     * class.
     */
    public boolean hasTask;
    public String taskName;
    public long lastAccessTime;

    /**
     * Set through setBundleId; isDeprecated depends on it.
     */
    private int mBundleId;
    private List<Integer> mRelatedStories;

    private boolean mIsPremium;

    public int getId() {
        return storyId;
    }

    @Override
    public String toString() {
        return "[CharStory id=" + this.storyId + " story_image=" + this.storyImage + " char_image="
                + this.characterImage + " tooltip=" + this.tooltip + " animation=" + this.animation
                + "]";
    }

    public void setBundleId(int bid){
        mBundleId = bid;
    }

    public int getBundleId(){
        return mBundleId;
    }

    public void setRelatedStories(List<Integer> relatedSids){
        mRelatedStories = relatedSids;
    }

    public List<Integer> getRelatedStories(){
        return mRelatedStories;
    }

    public String getNameForTracking() {
        return storyIdString;
    }

    public void addBaseUrl(String base, ImageSizeUtil sizeUtil) {
        // don't allow to add the base url twice
        if (!this.storyImage.startsWith(base)) {
            this.storyImage = sizeUtil.addWidth(base + this.storyImage);
            this.characterImage = sizeUtil.addDensity(base + this.characterImage);
            if (!TextUtils.isEmpty(relatedThumbnail)) {
                this.relatedThumbnail = sizeUtil.addWidth(base + this.relatedThumbnail);
            }

            if (stages != null) {
                for (BGStage stage : stages) {
                    stage.addBaseUrl(base, sizeUtil);
                }
            }

            if (animation != null) {
                animation.addBaseUrl(base, sizeUtil);
            }
        }
    }

    public void addStage(BGStage stage) {
        // The stage list is created on first use.
        getStages().add(stage);
    }

    public List<BGStage> getStages() {
        if (stages == null) {
            stages = new ArrayList<BGStage>();
        }
        return stages;
    }

    /**
     * Unlike getStages, this does not create the list; the first stage is the default.
     */
    public BGStage getDefaultStage() {
        if (stages == null || stages.size() == 0) {
            return null;
        } else {
            return stages.get(0);
        }
    }

    public String getStoryImage() {
        return storyImage;
    }

    public String getRelatedThumbnail() {
        // return the regular story image when there is no thumbnail image
        return TextUtils.isEmpty(relatedThumbnail) || relatedThumbnail.contains("null") ? getStoryImage()
                : relatedThumbnail;
    }

    public boolean hasAnimation() {
        // Needs both an animation and a sprite URL.
        return animation != null && animation.getSpriteUrl() != null;
    }

    public StoryCharAnimation getAnimation() {
        return animation;
    }

    public void setAnimation(StoryCharAnimation anim) {
        this.animation = anim;
    }

    public static boolean isCharacterMouth(String characterImage) {

        // No image means 'no mouth'
        if (null == characterImage) {
            return false;
        }

        String fileName = Uri.parse(characterImage).getLastPathSegment();
        // A URI with no path segments gives null here and counts as no match.
        if (null == fileName) {
            return false;
        } else if (fileName.contains("mouth_")) {
            if (fileName.endsWith(".png") && fileName.contains("mouth_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("nose_")) {
            if (fileName.endsWith(".png") && fileName.contains("nose_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("eyes_")) {
            if (fileName.endsWith(".png") && fileName.contains("eyes_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("frame_")) {
            if (fileName.endsWith(".png") && fileName.contains("frame_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("frames_")) {
            if (fileName.endsWith(".png") && fileName.contains("frames_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("center_")) {
            if (fileName.endsWith(".png") && fileName.contains("center_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("centered_")) {
            if (fileName.endsWith(".png") && fileName.contains("centered_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("avatar_")) {
            if (fileName.endsWith(".png") && fileName.contains("avatar_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("cam_")) {
            if (fileName.endsWith(".png") && fileName.contains("cam_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("mask_")) {
            if (fileName.endsWith(".png") && fileName.contains("mask_")) {
                return true;
            } else {
                return false;
            }
        } else if (fileName.contains("selfie_")) {
            if (fileName.endsWith(".png") && fileName.contains("selfie_")) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Narrower than isCharacterMouth: only an avatar_ file ending in .png counts, so every avatar
     * image also passes isCharacterMouth.
     */
    public static boolean isCharacterAvatar(String characterImage) {
        boolean avatar = false;
        
        // No image means 'no avatar'
        if (null == characterImage) {
            return avatar;
        }
        
        String fileName = Uri.parse(characterImage).getLastPathSegment();
        
        if (null != fileName && fileName.contains("avatar_") && fileName.endsWith(".png") && fileName.contains("avatar_")) {
            // now we are sure it is avatar
            return true;
        }
        
        return avatar;
    }

    /**
     * Applies the static check to this story's characterImage and works before or after
     * addBaseUrl, since only the last segment is read.
     */
    public boolean isMouth() {
        return isCharacterMouth(this.characterImage);
    }

    public boolean isAvatar() {
        return isCharacterAvatar(this.characterImage);
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setPremium(boolean isPremium) {
        mIsPremium = isPremium;
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    /**
     * Requires setBundleId to have been called with an id that contentModel.getBundle resolves to
     * a bundle.
     */
    public boolean isDeprecated(ContentJSONModel contentModel) {
        CharBundle parentBundle = contentModel.getBundle(mBundleId);

        // it's deprecated if it's not assigned to any category AND the bundle is
        // not owned
        return !contentModel.isBundleAssignedToCategory(parentBundle.getId())
            && !parentBundle.isOwned();
    }

    /**
     * Only storyId counts, so the same story loaded twice compares equal whatever its other fields
     * hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CharStory charStory = (CharStory) o;

        if (storyId != charStory.storyId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return storyId;
    }
}
