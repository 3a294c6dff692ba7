/*
 * Keeps the objects a user picks for a video job (bundle, story, backgrounds, audio) in memory on
 * top of the saved fields it inherits. Each setter stores the object and copies its id, path and
 * type into those fields, so getContentValues and getJson reflect the current choice. A job loaded
 * from a cursor has only the saved fields; setModel or cloneVideo then rebuild the in-memory
 * objects from the stored ids. Audio levels live in a separate file: saveAudioLevels writes it and
 * records the path, and loadAudioLevels reads it back, which works only once setModel has created
 * mAudio.
 */
package com.galsalio.sdk.models.job;

import android.database.Cursor;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.BGStage;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ClonedBackground;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.IVideoBackground;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.util.FileReader;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class JobCreator extends JobCreatorData implements IJobCreator {

    public static final String TAG = DefaultLogger.makeLogTag(JobCreator.class);

    //runtime data
    private boolean mIsFastEnabled; 
    /**
     * The objects below are kept only in memory; getContentValues stores just the ids and paths
     * copied from them, and setModel rebuilds them from those values.
     */
    private CharBundle mBundle;
    private CharStory mStory;
    private IVideoBackground mBackground;
    private AudioData mAudio;
    private IVideoBackground mVideoBackground;
    
    public JobCreator(){
        super();
    }
    public JobCreator(Cursor cursor) {
        super(cursor);
    }
    
    /**
     * Null resets the id to 0 so hasBundle becomes false, but the tracking name keeps its previous
     * value.
     */
    @Override
    public void setBundle(CharBundle bundle) {
        mBundle = bundle;
        if (bundle == null) {
            mBundleId = 0;
        }
        else {
            mBundleId = bundle.getId();
            mBundleTrackingName = bundle.getNameForTracking();
        }
    }

    /**
     * Null clears the id and character image; the tracking name and featured flag keep their
     * previous values.
     */
    @Override
    public void setStory(CharStory story) {
        mStory = story;
        if (story == null) {
            mStoryId = 0;
            mCharImageUrl = null;
        }
        else {
            mStoryId = story.getId();
            mStoryTrackingName = story.getNameForTracking();
            mCharImageUrl = story.characterImage;
            mStoryFeatured = story.isFeatured() ? 1 : 0;
        }
    }

    /**
     * Stores a one-based position, so list index 0 is saved as 1; the default of -1 marks a story
     * picked without a position.
     */
    public void setStory(CharStory story, int position) {
        setStory(story);
        mStoryPosition = position + 1;
    }
    

    public void setFilter(String fId) {
        mFilterId = fId;
    }
    
    @Override
    public String getFilter() {
        return mFilterId;
    }
    
    public void setCreator(String creator) {
        mCreationSource = creator;
    }
    
    public String getCreator() {
        return mCreationSource;
    }
    
    /**
     * Copies the stage id, file name and type into the video background fields;
     * getVideoBackgroundToUpload returns that file only when the type is USER.
     */
    public void setVideoBackground(IVideoBackground videoBackground) {
        mVideoBackground = videoBackground;
        
        if(videoBackground == null) {
           mVideoBackgroundId = 0;
           mVideoBackgroundUrl = null;
           mVideoBackgroundType = null;
        } else {
            mVideoBackgroundId = videoBackground.getStageId();
            mVideoBackgroundUrl = videoBackground.getFilename();
            mVideoBackgroundType = videoBackground.getType();
        }
    }

    /**
     * Null clears the URL, which is what hasBackground checks, so a later makeBackground also
     * returns null.
     */
    @Override
    public void setBackground(IVideoBackground background) {
        mBackground = background;

        if (background == null) {
            mBackgroundId = 0;
            mBackgroundUrl = null;
            mBackgroundType = null;
        }
        else {
            mBackgroundId = background.getStageId();
            mBackgroundUrl = background.getFilename();
            mBackgroundType = background.getType();
        }
    }

    /**
     * Converts milliseconds to seconds, e.g. 2500 ms becomes 2.5. Non-null audio forces the type
     * to RECORD, while null keeps the old type. The metadata path is set only by saveAudioLevels.
     */
    @Override
    public void setAudio(AudioData audio) {
        mAudio = audio;

        if (audio == null) {
            mAudioDurationSeconds = 0;
            mAudioFile = null;
            mAudioMetadataFile = null;
        }
        else {
            mAudioDurationSeconds = (float) audio.durationMillis * 0.001f;
            mAudioFile = audio.filename;
            mAudioType = AudioType.RECORD;
            // not writing metadata here, not doing mAudioMetadataFile = ...;
        }
    }
    
    @Override
    public void setAudioFX(EffectType effectType, float pitch){
        mFxType = effectType;
        mFxPitch = pitch;
    }

    @Override
    public void setFxLevel(float pitch) {
        mFxPitch = pitch;
    }
    
    /**
     * Clears through the setters so the saved ids and paths are reset too; effect settings,
     * filter, creator, clone id and streaming flags are left as they are.
     */
    @Override
    public void clearJob() {
        setBundle(null);
        setStory(null);
        setBackground(null);
        setVideoBackground(null);
        setAudio(null);
        setOrientationJson(null);
    }
    
    /**
     * Keeps PITCH_SHIFT at level 0 rather than NONE, so hasFX stays true and getJson sends a pitch
     * ratio of 2^0 = 1.0.
     */
    @Override
    public void removeFX(){
        mFxType = EffectType.PITCH_SHIFT; // default
        mFxPitch = 0;
    }
    
    @Override
    public CharBundle getBundle() {
        return mBundle;
    }
    
    @Override
    public CharStory getStory() {
        return mStory;
    }

    @Override
    public IVideoBackground getBackground() {
        return mBackground;
    }
    
    @Override
    public AudioData getAudio() {
        return mAudio;
    }

    /**
     * Checks the in-memory object, not the saved type, so it stays false for a job loaded from a
     * cursor until setBackground or setModel has run.
     */
    @Override
    public boolean hasUserBackground() {
        return (mBackground != null && mBackground.getType() == AssetType.USER);
    }
    
    private boolean hasStageBackground() {
        return (mBackground != null && mBackground.getType() == AssetType.GALSALIO);
    }

    /**
     * Reads the levels from the path that saveAudioLevels recorded; it does nothing unless
     * setModel or setAudio has set mAudio first.
     */
    public void loadAudioLevels() {
        if (mAudioMetadataFile != null && mAudio != null) {
            mAudio.levels = FileReader.readDoubleArr(new File(mAudioMetadataFile));
        }
    }

    /**
     * With no levels to keep, deletes the given file and clears the path so loadAudioLevels skips
     * reading. Otherwise it records the path and then writes the array.
     */
    public void saveAudioLevels(File levelsFile) {
        if (mAudio == null || mAudio.levels == null || mAudio.levels.length == 0) {
            if (levelsFile != null) {
                levelsFile.delete();
            }
            mAudioMetadataFile = null;
            return;
        }

        // write to file
        if (levelsFile != null) {
            mAudioMetadataFile = levelsFile.toString();
            FileReader.writeDoubleArr(levelsFile, mAudio.levels);
        }
    }

    /**
     * Copies the source video's ids, images and background type, then rebuilds bundle, story and
     * background from them; audio is not changed. The background is assigned directly, bypassing
     * setBackground.
     */
    public void cloneVideo(VideoData videoData, ContentJSONModel contentModel) {
        mBundleId = videoData.getBundleId();
        mStoryId = videoData.getStoryId();
        mBackgroundId = videoData.getStageId();
        mBackgroundUrl = videoData.getBackgroundImage();
        mCharImageUrl = videoData.getCharacterImage();
        mBackgroundType = videoData.getBackgroundType();
        mClonedVideoId = videoData.getId();
        
        // Must come after the assignments above, because makeBundleAndStory and makeBackground
        // read those ids and URLs.
        makeBundleAndStory(contentModel);
        mBackground = makeBackground();
        // NONE becomes PITCH_SHIFT at 0, which getJson sends as a ratio of 1.0.
        if (getFxType() == EffectType.NONE) {
            setAudioFX(EffectType.PITCH_SHIFT, 0);
        }
    }

    /**
     * Rebuilds the in-memory objects from the saved fields, e.g. after construction from a cursor;
     * the rebuilt audio has no levels until loadAudioLevels runs.
     */
    public void setModel(ContentJSONModel model) {
        makeBundleAndStory(model);
        mBackground = makeBackground();
        mAudio = makeAudio();
    }

    /**
     * Without a model, creates placeholder objects that carry only the ids; with a model, looks
     * them up by id.
     */
    private void makeBundleAndStory(ContentJSONModel model) {
        if (model == null) {
            // without a model, only the ids are known
            mBundle = hasBundle() ? new CharBundle() : null;
            if (mBundle != null) {
                mBundle.bundleId = mBundleId;
            }

            mStory = hasStory() ? new CharStory() : null;
            if (mStory != null) {
                mStory.storyId = mStoryId;
            }
        }
        else {
            // The bundle is looked up first because the story is found inside it.
            mBundle = null;
            mStory = null;

            if (hasBundle()) {
                mBundle = model.getBundleById(mBundleId);
            }
            if (hasStory()) {
                // setStory also refreshes tracking name, image and featured flag. A missing bundle
                // raises the logged NullPointerException and leaves mStory null, while a null
                // story lookup makes setStory clear the story id.
                try{
                    setStory(mBundle.getStoryById(mStoryId));
                } catch(NullPointerException npe) {
                    DefaultLogger.w(TAG, "setModel - error getting bundle,story - mBundleId=" + mBundleId + " mStoryId=" + mStoryId + " model=" + (model != null));
                }
            }
        }
    }
    
    /**
     * Picks the class by saved type: USER gives a UserBackground, CLONED a ClonedBackground, and
     * GALSALIO or a null type a BGStage with the saved id and image.
     */
    private IVideoBackground makeBackground() {
        if (!hasBackground()) {
            return null;
        }

        IVideoBackground background;

        if (getBackgroundType() == AssetType.USER) {
            background = new UserBackground(mBackgroundUrl, false);
        } else if (getBackgroundType() == AssetType.CLONED) {
            background = new ClonedBackground(mBackgroundUrl);
        } else {
            BGStage stageBG = new BGStage();
            stageBG.stageId = mBackgroundId;
            stageBG.stageImage = mBackgroundUrl;
            background = stageBG;
        }
        return background;
    }
    
    /**
     * Converts seconds back to milliseconds with rounding, e.g. 2.5 s becomes 2500; levels stay
     * null until loadAudioLevels runs.
     */
    private AudioData makeAudio() {
        if (!hasAudio()) {
            return null;
        }
        int duration = Math.round(mAudioDurationSeconds * 1000.0f);
        return new AudioData(mAudioFile, null, duration);
    }
    
    /**
     * Null makes getJson send userVideo false and getContentValues store an empty string.
     */
    public void setOrientationJson(JSONArray anim) {
        orientationJson = anim;
    }

    @Override
    public void setFastEnabled(boolean isFastEnabled) {
        mIsFastEnabled = isFastEnabled;
    }
    @Override
    public boolean getFastEnabled() {
        return mIsFastEnabled;
    }
    
    /**
     * Selects the story's first stage as the background; does nothing when the story is null or
     * its stage list is null or empty.
     */
    public void setDefaultBackground(CharStory selectedStory){
        if(selectedStory == null)
            return;
        
        List<BGStage> stages =selectedStory.getStages();
        
        if(stages == null || stages.isEmpty())
            return;
        
        setBackground(stages.get(0));
    }
}
