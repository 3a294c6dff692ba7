/*
 * Holds the saved state of a video job as plain fields and converts it between three forms: a
 * database row (setFromCursor and getContentValues, using the column names in PROJECTION), a
 * server video record, and the JSON request body built by getJson. The has-methods infer presence
 * from sentinel values: an id above 0, or a non-null path. The upload getters return local paths
 * only for USER assets, and equalsRequest compares two requests through those paths and their JSON
 * text. JobCreator extends it with the in-memory objects behind these fields.
 */
package com.galsalio.sdk.models.job;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.db.util.CursorReader;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.video.ServerVideoData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobCreatorData implements IJobRequestData{

    public static final String TAG = DefaultLogger.makeLogTag(JobCreatorData.class);

    // db columns
    public static final String[] PROJECTION = {
        "bundleId", "storyId", "bundleName", "storyName", "charImage",
        "backgroundId", "bgImage", "backgroundType",
        "audioType", "audiFile", "audioDuration", "audioMetaFile",
        "fxType", "fxPitchFactor", "fxMetadata", 
        "clonePrototypeVideoId", "filterId", "creationSource", "storyFeatured", "storyPosition",
        "isStreaming", "isAlphaStream", "bgOrientation", "backgroundVideoId", "bgVideo", "backgroundVideoType"};

    // data from cursor fields

    protected int mBundleId;
    /**
     * Ids use 0 for none; hasBundle and hasStory test for values above 0.
     */
    protected int mStoryId;
    /**
     * Tracking names are only stored and copied here; setBundle and setStory refresh them.
     */
    protected String  mBundleTrackingName;
    protected String  mStoryTrackingName;
    protected String mCharImageUrl;
    protected int mBackgroundId;
    protected String mBackgroundUrl;
    /**
     * Decides the stage value in getJson and which class makeBackground builds; it can be null,
     * e.g. on a new job.
     */
    protected AssetType mBackgroundType;
    protected String mAudioFile;
    /**
     * getJson sends this value's name as the request type.
     */
    protected AudioType mAudioType = AudioType.RECORD;
    protected String mAudioMetadataFile;
    /**
     * Length in seconds, e.g. 2.5 for a 2500 ms clip; makeAudio converts it back to milliseconds.
     */
    protected float mAudioDurationSeconds;
    /**
     * Defaults to PITCH_SHIFT, so hasFX is true for a new job and getJson sends a pitch even at
     * level 0.
     */
    protected EffectType mFxType = EffectType.PITCH_SHIFT;
    /**
     * For PITCH_SHIFT this is an exponent: addFxToJson sends 2 raised to it, so 1 doubles and -1
     * halves the pitch ratio.
     */
    protected float mFxPitch;
    protected String mFxData;
    /**
     * Sent as refVideoId only when the background type is CLONED.
     */
    protected String mClonedVideoId;
    protected String mFilterId;
    protected int mStoryFeatured;
    /**
     * One-based position in a story list, with -1 meaning not set.
     */
    protected int mStoryPosition = -1;
    protected String mCreationSource;
    /**
     * Stored as an int; getJson sends true only for exactly 1 and false for any other value.
     */
    protected int mIsStreamingRequired;
    protected int mIsAlphaStreamingRequired;
    /**
     * Sent as nodeAnimations and stored as text in the bgOrientation column.
     */
    protected JSONArray orientationJson;
    protected int mVideoBackgroundId;
    protected String mVideoBackgroundUrl;
    protected AssetType mVideoBackgroundType;
    /**
     * Neither saved to the database nor copied by the copy constructor; getJson sends it as the
     * logo flag.
     */
    public boolean createWithWatermark = true;
    
    public JobCreatorData(){
    }
    
    public JobCreatorData(Cursor cursor) {
        setFromCursor(cursor);
    }

    /**
     * Copies only the core fields. Filter, creation source, featured flag, orientation and video
     * background keep their defaults, so mStoryPosition returns to -1 and createWithWatermark to
     * true.
     */
    public JobCreatorData(JobCreatorData copyFrom) {
        mBackgroundUrl = copyFrom.mBackgroundUrl;
        mCharImageUrl = copyFrom.mCharImageUrl;
        mBundleId = copyFrom.mBundleId;
        mStoryId = copyFrom.mStoryId;
        mBundleTrackingName = copyFrom.mBundleTrackingName;
        mStoryTrackingName = copyFrom.mStoryTrackingName;
        mBackgroundId = copyFrom.mBackgroundId;
        mBackgroundType = copyFrom.mBackgroundType;
        mAudioDurationSeconds = copyFrom.mAudioDurationSeconds;
        mAudioFile = copyFrom.mAudioFile;
        mAudioType = copyFrom.mAudioType;
        mAudioMetadataFile = copyFrom.mAudioMetadataFile;
        mFxType  = copyFrom.mFxType;
        mFxPitch  = copyFrom.mFxPitch;
        mFxData = copyFrom.mFxData;
        mClonedVideoId = copyFrom.mClonedVideoId;
        mIsStreamingRequired = copyFrom.mIsStreamingRequired;
        mIsAlphaStreamingRequired = copyFrom.mIsAlphaStreamingRequired;
    }
    
    /**
     * A stage id above 0 marks a built-in GALSALIO stage, and anything else a cloned background.
     * Audio, effect and clone id fields are not changed.
     */
    public void setFromServerVideoData(ServerVideoData video)
    {
        mBackgroundUrl = video.getBackgroundImage();
        mCharImageUrl = video.getCharacterImage();
        mBundleId = video.getBundleId();
        mStoryId = video.getStoryId();
        mBundleTrackingName = video.getBundleNameForTracking();
        mStoryTrackingName = video.getStoryNameForTracking();
        
        mBackgroundId = video.getStageId();
        if(mBackgroundId > 0)
        {
            mBackgroundType = AssetType.GALSALIO;
        }
        else
        {
            mBackgroundType = AssetType.CLONED;
        }
    }
    
    /**
     * Column names must match PROJECTION and getContentValues; the audio file column is spelled
     * audiFile in all three places, so a rename must change all of them together.
     */
    protected void setFromCursor(Cursor cursor) {

        CursorReader cr = new CursorReader(cursor);
        mBundleId = cr.readInt("bundleId");
        mStoryId = cr.readInt("storyId");
        mBundleTrackingName = cr.read("bundleName");
        mStoryTrackingName = cr.read("storyName");
        mCharImageUrl = cr.read("charImage");
        mBackgroundId = cr.readInt("backgroundId");
        mBackgroundUrl = cr.read("bgImage");
        mBackgroundType = cr.readEnum("backgroundType", AssetType.class);
        mAudioFile = cr.read("audiFile");
        mAudioType = cr.readEnum("audioType", AudioType.class);
        mAudioDurationSeconds = cr.readFloat("audioDuration");
        mAudioMetadataFile = cr.read("audioMetaFile");
        mFxType  = cr.readEnum("fxType", EffectType.class);
        mFxPitch  = cr.readFloat("fxPitchFactor");
        mFxData = cr.read("fxMetadata");
        mClonedVideoId = cr.read("clonePrototypeVideoId");
        mFilterId = cr.read("filterId");
        mCreationSource = cr.read("creationSource");
        mStoryFeatured = cr.readInt("storyFeatured");
        mStoryPosition  = cr.readInt("storyPosition");
        mIsStreamingRequired = cr.readInt("isStreaming");
        mIsAlphaStreamingRequired = cr.readInt("isAlphaStream");
        
        // An empty column leaves orientationJson unchanged, and malformed JSON is printed and
        // skipped in the same way.
        try {
            String jsonData = cr.read("bgOrientation");
            if(!TextUtils.isEmpty(jsonData)) {
                orientationJson = new JSONArray(jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        mVideoBackgroundId = cr.readInt("backgroundVideoId");
        mVideoBackgroundUrl = cr.read("bgVideo");
        mVideoBackgroundType = cr.readEnum("backgroundVideoType", AssetType.class);
    }

    /**
     * Writes each column that setFromCursor reads. A null orientation is stored as an empty
     * string, which setFromCursor turns back into no array.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValuesBuilder()
                .put("bundleId", mBundleId)
                .put("storyId", mStoryId)
                .put("bundleName", mBundleTrackingName)
                .put("storyName", mStoryTrackingName)
                .put("charImage", mCharImageUrl)
                .put("backgroundId", mBackgroundId)
                .put("bgImage", mBackgroundUrl)
                .put("backgroundType", mBackgroundType)
                .put("audiFile", mAudioFile)
                .put("audioType", mAudioType)
                .put("audioDuration", mAudioDurationSeconds)
                .put("audioMetaFile", mAudioMetadataFile)
                .put("fxType", mFxType)
                .put("fxPitchFactor", mFxPitch)
                .put("fxMetadata", mFxData)
                .put("clonePrototypeVideoId", mClonedVideoId)
                .put("filterId", mFilterId)
                .put("creationSource", mCreationSource)
                .put("storyFeatured", mStoryFeatured)
                .put("storyPosition", mStoryPosition)
                .put("isStreaming", mIsStreamingRequired)
                .put("isAlphaStream", mIsAlphaStreamingRequired)
                .put("bgOrientation", (orientationJson != null ? orientationJson.toString() : ""))
                .put("bgVideo", mVideoBackgroundUrl)
                .put("backgroundVideoId", mVideoBackgroundId)
                .put("backgroundVideoType", mVideoBackgroundType)
                .get();

        return values;
    }

    public boolean hasBundle() {
        return mBundleId > 0;
    }

    public int getBundleId() {
        return mBundleId;
    }
    
    public void setBundleId(int bundleId){
        mBundleId = bundleId;
    }
    
    public boolean hasStory() {
        return mStoryId > 0;
    }

    public int getStoryId() {
        return mStoryId;
    }

    public void setStoryId(int storyId){
        mStoryId = storyId;
    }
    
    public String getCharacterImage() {
        return mCharImageUrl;
    }

    public String getBundleNameForTracking() {
        return mBundleTrackingName;
    }

    public String getStoryNameForTracking() {
        return mStoryTrackingName;
    }

    /**
     * Presence depends on the URL, not the id or type, because user and cloned backgrounds have no
     * positive stage id.
     */
    public boolean hasBackground() {
        return mBackgroundUrl != null;
    }

    public AssetType getBackgroundType() {
        return mBackgroundType;
    }
    
    public AssetType getVideoBackgroundType()
    {
        return mVideoBackgroundType;
    }

    public String getBackgroundImage() {
        return mBackgroundUrl;
    }

    public int getBackgroundId() {
        return mBackgroundId;
    }

    public String getClonedVideoId() {
        return mClonedVideoId;
    }
    
    public void setClonedVideoId(String clonedVideoId){
        mClonedVideoId = clonedVideoId;
    }

    /**
     * Presence depends on the file path; the duration and type are not checked.
     */
    public boolean hasAudio() {
        return mAudioFile != null;
    }
    
    public String getAudioFile() {
        return mAudioFile;
    }

    public AudioType getAudioType() {
        return mAudioType;
    }

    public String getAudioMetadataFile() {
        return mAudioMetadataFile;
    }
    
    public float getAudioDuration() {
        return mAudioDurationSeconds;
    }

    /**
     * A null type or NONE means no effect; any other type makes getJson add a pitch.
     */
    public boolean hasFX(){
        return mFxType != null && mFxType != EffectType.NONE;
    } 
    
    public EffectType getFxType(){
        return mFxType;
    }
    
    public float getFxLevel(){ // pitch
        return mFxPitch;
    }
    
    public String getFilter() {
        return mFilterId;
    }
    
    public String getCreatorSource() {
        return mCreationSource;
    }
    
    public int getStoryFeatured() {
        return mStoryFeatured;
    }
    
    public int getStoryPosition() {
        return mStoryPosition;
    }

    /**
     * The bundle is not required here, only story, audio and background.
     */
    public boolean hasAssetsNeededToCreateVideo() {
        return hasStory() && hasAudio() && hasBackground();
    }
    
    public int getIsStreamingRequired() {
        return mIsStreamingRequired;
    }
    
    public void setmIsStreamingRequired(int isStreaming) {
        mIsStreamingRequired = isStreaming;
    }
    
    public int getIsAlphaStreamingRequired() {
        return mIsAlphaStreamingRequired;
    }
    
    public void setmIsAlphaStreamingRequired(int isStreaming) {
        mIsAlphaStreamingRequired = isStreaming;
    }
    
    /**
     * Uses request version "1" without debug; equalsRequest compares requests through this form.
     */
    @Override
    public JSONObject getJson() {
        return getJson("1", false);
    }
    /**
     * Ids are sent as strings: story 12, bundle 3 and a GALSALIO stage 7 give "story":"12",
     * "bundle":"3" and "stage":"7". A JSONException is printed and the partly built object is
     * still returned.
     */
    public JSONObject getJson(String version, boolean isDebugOn) {

        // Create a new JSONObject
        JSONObject jobInfo = new JSONObject();

        try {

            // Build the request...
            jobInfo.put("version", version);
            
            //Add debug to json object
            if(isDebugOn){
                jobInfo.put("debug", "true");
            }
            
            jobInfo.put("logo", createWithWatermark ? "true" : "false");

            // Add the story
            jobInfo.put("story", Integer.toString(getStoryId()));

            // Add the Stage
            if (mBackgroundType == AssetType.GALSALIO) // regular stage backgrounds
            {
                // Only GALSALIO and CLONED add a stage; USER or null types send none, and a user
                // image goes up as an upload instead.
                jobInfo.put("stage", Integer.toString(mBackgroundId));
            }
            else if (mBackgroundType == AssetType.CLONED) // clone background
            {
                jobInfo.put("stage", "-2"); // -2 is clone id
                // Add clone parameters
                jobInfo.put("imageUrl", mBackgroundUrl);
                // Cloned requests identify the background by image URL and source video id rather
                // than a stage number.
                jobInfo.put("refVideoId", mClonedVideoId);
            }

            // Add the bundle
            jobInfo.put("bundle", Integer.toString(getBundleId()));

            // Add the type
            jobInfo.put("type", mAudioType.name());

            // Add the NodeAnimations, if present
            if (orientationJson != null) {
                System.out.println("Add the orientation json object");
                // userVideo is true exactly when orientation data is attached.
                jobInfo.put("userVideo", "true");
                jobInfo.put("nodeAnimations", orientationJson);
            } else {
                jobInfo.put("userVideo", "false");
            }

            // Add the FX, if set
            if (hasFX()) {
                addFxToJson(jobInfo);
            }

            // Add user streaming parameter
            jobInfo.put("stream", (mIsStreamingRequired == 1) ? "true" : "false");

            // Add user alpha streaming parameter
            jobInfo.put("alphaStream", (mIsAlphaStreamingRequired == 1) ? "true" : "false");

            // Add xfx stuff
            jobInfo.put("xfx", false);
            // The xfx fields are always sent with fixed off values.
            jobInfo.put("xfxChoice", 0);
            jobInfo.put("xfxMix", "0.0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobInfo;
    }

    /**
     * Turns the level into a ratio: PITCH_SHIFT gives 2^level, e.g. 1 gives 2.0, 0 gives 1.0 and
     * -0.5 gives about 0.707. Other effects send 1.0 whatever the level.
     */
    private void addFxToJson(JSONObject jobInfo) throws JSONException {
        float pitchShiftAsRatio = 1.0f;
        if(mFxType == EffectType.PITCH_SHIFT) {
            pitchShiftAsRatio = (float) Math.pow(2.0, mFxPitch);
        }
        jobInfo.put("pitch", pitchShiftAsRatio);
    }

    // From IJobRequestData:

    @Override
    public String getAudioFileToUpload() {
        // Returns the audio path for any audio type, or null when there is no audio.
        return mAudioFile;
    }
    
    @Override
    public String getBackgroundFileToUpload() {
        // Stage and cloned backgrounds are named in the JSON instead, so they return null here.
        return (getBackgroundType() == AssetType.USER ? mBackgroundUrl : null);
    }

    @Override
    public String getVideoBackgroundToUpload() {
        return (getVideoBackgroundType() == AssetType.USER ? mVideoBackgroundUrl : null);
    }
    

    /**
     * Two requests match when their audio and background upload paths and their JSON texts are
     * equal; the video background upload is not compared. String.valueOf turns a null JSON into
     * the text "null".
     */
    @Override
    public boolean equalsRequest(IJobRequestData that) {
        return that != null
                && compare(getAudioFileToUpload(), that.getAudioFileToUpload())
                && compare(getBackgroundFileToUpload(), that.getBackgroundFileToUpload())
                && compare(String.valueOf(getJson()), String.valueOf(that.getJson()));
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null value.
     */
    private static boolean compare(Object s1, Object s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return (s2 == null ? false : s1.equals(s2));
    }
}
