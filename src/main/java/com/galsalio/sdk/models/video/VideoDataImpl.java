/*
 * Holds one video's state and can be built from defaults, a database cursor, another instance,
 * server data, or a story id plus job data. The cursor constructor and getContentValues use the
 * same column keys, so a row read here can be written back under the same names. Bundle, story,
 * stage and image values are delegated to the JobCreatorData held in jobData, which setServerData
 * also updates. Playback getters prefer the local copy over remote URLs. Thumbnail getters fall
 * back from thumbFile to the job's images, or to a path derived from the final URL.
 */
package com.galsalio.sdk.models.video;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.db.util.CursorReader;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.models.job.JobCreatorData;

public class VideoDataImpl implements VideoData {

    /**
     * Stored under the "state" column; within this class only PROGRESS is tested, by
     * isJobProcessing.
     */
    public enum JobState {
        NEW, PROGRESS, DONE, FAILED
    }

    /**
     * Values of publishStatus. isPublished compares against PUBLISHED only, so any other stored
     * int reads as unpublished.
     */
    public static final int UNPUBLISHED = 0;
    public static final int PUBLISHED = 1;

    /**
     * USER by default and GALSALIO when built from server data. isUserCreated and isJobVideo both
     * test it.
     */
    protected AssetType videoOrigin;

    /** galsalio hash or some other ID. Used to uniquely identify a video */
    protected String videoId;
    protected String previewUrl; // low q
    protected String finalUrl; // high q
    protected String webUrl; // sharable url where api can get video
    /**
     * Starts as a fresh instance so that setServerData on a server-built video has an object to
     * update. The story-id constructor replaces it with the passed object, and the copy
     * constructor shares the same reference.
     */
    protected JobCreatorData jobData = new JobCreatorData();

    protected String categoryId;
    protected String title;
    protected String extraData;
    protected String location;

    protected float latitude;
    protected float longitude;
    protected long publishDate; // unixtime
    protected long creationDate; // unixtime

    /** local device uri on the SD card cache, can be null if not downloaded */
    protected String localUrl;
    /**
     * May hold a remote URL starting with "http" or some other value; the thumbnail getters below
     * branch on whether it is null.
     */
    protected String thumbFile;
    protected boolean userLiked;
    protected boolean userReported;
    /**
     * Set only by setServerData and never written to content values, so a cursor-built video has
     * none and getNumLikes counts only the local like.
     */
    protected ServerVideoData serverData;

    /** mostly relevant when using the local db */
    protected SaveState saveState;
    protected int userViews, userShares;
    protected int publishStatus;
    /**
     * Stays null unless it is read from a cursor, copied, or assigned directly, in which case
     * isJobProcessing returns false.
     */
    public JobState jobStatus;

    /**
     * Every constructor but the copy constructor starts from the same defaults: user origin, not
     * liked, not reported, not saved, zero views and shares, unpublished.
     */
    public VideoDataImpl() {
        super();
        videoOrigin = AssetType.USER;
        userLiked = false;
        userReported = false;
        saveState = SaveState.NO;
        userViews = 0;
        userShares = 0;
        publishStatus = UNPUBLISHED;
    }

    /**
     * Sets the defaults first, then overwrites them from the row's columns; serverData stays null.
     */
    public VideoDataImpl(Cursor cursor) {
        videoOrigin = AssetType.USER;
        userLiked = false;
        userReported = false;
        saveState = SaveState.NO;
        userViews = 0;
        userShares = 0;
        publishStatus = UNPUBLISHED;
        // Each field below is read by its column name, matching the keys written in
        // getContentValues.
        CursorReader cr = new CursorReader(cursor);
        videoId = cr.read("hash");
        webUrl = cr.read("shareUrl");
        previewUrl = cr.read("sdUrl");
        finalUrl = cr.read("hdUrl");
        jobStatus = cr.readEnum("state", JobState.class);
        thumbFile = cr.read("thumbnail");
        // JobCreatorData reads its own columns from the same cursor row.
        jobData = new JobCreatorData(cursor);
        // Replaces the USER default with the stored origin.
        videoOrigin = cr.readEnum("videoType", AssetType.class);
        categoryId = cr.read("categoryId");
        title = cr.read("title");
        location = cr.read("loc");
        latitude = cr.readFloat("lat");
        longitude = cr.readFloat("long");
        publishDate = cr.readLong("publishDate");
        creationDate = cr.readLong("date");
        localUrl = cr.read("localUri");
        // Flags are stored as ints: 1 reads as true, while 0 or a negative value reads as false.
        userLiked = (cr.readInt("isLiked") > 0);
        userReported = (cr.readInt("isReported") > 0);
        saveState = cr.readEnum("saveState", SaveState.class);
        userViews = cr.readInt("userViews");
        userShares = cr.readInt("userShares");
        publishStatus = cr.readInt("publishStatus");
        extraData = cr.read("extraData");
    }

    /**
     * Copies each field by assignment, so jobData and serverData are shared with the source
     * object; a change made through the copy's jobData also shows on the original.
     */
    public VideoDataImpl(VideoDataImpl videoData) {
        super();
        videoOrigin = videoData.videoOrigin;
        userLiked = videoData.userLiked;
        userReported = videoData.userReported;
        saveState = videoData.saveState;
        userViews = videoData.userViews;
        userShares = videoData.userShares;
        publishStatus = videoData.publishStatus;
        videoId = videoData.videoId;
        previewUrl = videoData.previewUrl;
        finalUrl = videoData.finalUrl;
        webUrl = videoData.webUrl;
        jobData = videoData.jobData;
        categoryId = videoData.categoryId;
        title = videoData.title;
        extraData = videoData.extraData;
        location = videoData.location;
        latitude = videoData.latitude;
        longitude = videoData.longitude;
        publishDate = videoData.publishDate;
        creationDate = videoData.creationDate;
        localUrl = videoData.localUrl;
        thumbFile = videoData.thumbFile;
        serverData = videoData.serverData;
        jobStatus = videoData.jobStatus;
    }

    /**
     * Applies the defaults, switches the origin to GALSALIO, then lets setServerData fill the
     * fields and mark the video published.
     */
    public VideoDataImpl(ServerVideoData serverData) {
        videoOrigin = AssetType.USER;
        userLiked = false;
        userReported = false;
        saveState = SaveState.NO;
        userViews = 0;
        userShares = 0;
        publishStatus = UNPUBLISHED;
        videoOrigin = AssetType.GALSALIO;
        setServerData(serverData);
    }

    /**
     * Keeps the default USER origin and saveState NO, so isJobVideo returns true. The story id
     * becomes the video id.
     */
    public VideoDataImpl(String originalFBStoryId, JobCreatorData jobCreator) {
        videoOrigin = AssetType.USER;
        userLiked = false;
        userReported = false;
        saveState = SaveState.NO;
        userViews = 0;
        userShares = 0;
        publishStatus = UNPUBLISHED;
        jobData = jobCreator;
        videoId = originalFBStoryId;
    }

    /**
     * Copies the server's fields, marks the video published, pushes the server values into jobData
     * and keeps the server object for like counts. Both server and jobData are dereferenced, so
     * neither may be null.
     */
    public void setServerData(ServerVideoData server) {
        this.videoId = (server.id);
        this.categoryId = server.getCategoryId();
        creationDate = server.getTimeCreated();
        publishDate = server.getPublishDate();
        title = server.getTitle();
        location = server.getLocation();
        webUrl = server.getWebpageUrl();
        previewUrl = server.getPreviewVideoUrl();
        finalUrl = server.getFinalVideoUrl();
        thumbFile = server.getThumbFilename();
        // Overrides any earlier publish status, so a video built from server data always reports
        // published.
        publishStatus = PUBLISHED;

        // jobData is updated in place; a copy made with the copy constructor sees the change as
        // well.
        jobData.setFromServerVideoData(server);

        serverData = server;
    }

    @Override
    public String getId() {
        return videoId;
    }

    public String getRemotePreviewVideoUrl() {
        return previewUrl;
    }

    @Override
    public String getRemoteFinalVideoUrl() {
        return finalUrl;
    }

    /**
     * Prefers the local file; otherwise returns the preview URL, which may be null.
     */
    @Override
    public String getLowQPlaybackUrl() {
        if (localUrl != null) {
            return localUrl;
        }
        else {
            return previewUrl;
        }
    }

    /**
     * Falls through local, then final, then preview, logging a warning on the last step.
     */
    @Override
    public String getHighQPlaybackUrl() {
        if (localUrl != null) {
            return localUrl;
        }
        else if (finalUrl != null) {
            return finalUrl;
        }
        else {
            Log.w("Galsalio.VideoDataImpl", "Final video url not available - using preview url!");
            return previewUrl;
        }
    }

    @Override
    public void setFinalVideoUrl(String videoUrl) {
        finalUrl = videoUrl;
    }

    @Override
    public String getWebpageUrl() {
        return webUrl;
    }

    /**
     * Returns the final URL with no fallback, so it is null until a final URL is set.
     */
    @Override
    public String getVideoUrlForSharing() {
        return finalUrl;
    }

    @Override
    public long getTimeCreated() {
        return creationDate;
    }

    public void setTimeCreated(long timeCreated) {
        creationDate = timeCreated;
    }

    @Override
    public boolean isPublished() {
        return (publishStatus == PUBLISHED);
    }

    @Override
    public boolean isLiked() {
        return userLiked;
    }

    @Override
    public void setLiked(boolean liked) {
        userLiked = liked;
    }

    @Override
    public void setPublished(boolean isPublished) {
        publishStatus = (isPublished ? PUBLISHED : UNPUBLISHED);
    }

    @Override
    public void setSaved(boolean isSaved) {
        saveState = (isSaved ? SaveState.YES : SaveState.NO);
    }

    @Override
    public boolean isUserCreated() {
        return (videoOrigin == AssetType.USER);
    }

    /**
     * Both conditions are required: a saved video without a local path is not complete.
     */
    @Override
    public boolean isDownloadComplete() {
        return isSaved() && localUrl != null;
    }

    @Override
    public boolean isSaved() {
        return (saveState == SaveState.YES);
    }

    @Override
    public boolean isJobProcessing() {
        return (jobStatus == JobState.PROGRESS);
    }

    /**
     * True for user-created videos that are not saved; the story-id constructor produces exactly
     * this state.
     */
    @Override
    public boolean isJobVideo() {
        return isUserCreated() && (saveState == SaveState.NO);
    }

    @Override
    public boolean hasFinalVideoUrl() {
        return finalUrl != null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public long getPublishDate() {
        return publishDate;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getExtraData() {
        return extraData;
    }

    /**
     * Adds one to the server count when the user liked the video locally. For example, nbrOfLikes
     * 5 and liked gives 6, while no serverData and liked gives 1.
     */
    @Override
    public int getNumLikes() {
        int numLikes = 0;
        if (serverData != null) {
            numLikes = serverData.nbrOfLikes;
        }

        return numLikes + (isLiked() ? 1 : 0);
    }

    /**
     * Starts from jobData's own values when present, then adds this video's columns. Booleans are
     * written as 1 or 0 to match the greater-than-zero test in the cursor constructor.
     */
    public ContentValues getContentValues() {
        ContentValuesBuilder cv = (jobData == null) ? new ContentValuesBuilder() :
                new ContentValuesBuilder(jobData.getContentValues());

        cv.put("hash", this.videoId)
                .put("shareUrl", this.webUrl)
                .put("sdUrl", this.previewUrl)
                .put("hdUrl", this.finalUrl)
                .put("state", this.jobStatus)
                .put("thumbnail", this.thumbFile)
                .put("videoType", this.videoOrigin)
                .put("categoryId", this.categoryId)
                .put("title", this.title)
                .put("loc", this.location)
                .put("lat", this.latitude)
                .put("long", this.longitude)
                .put("publishDate", this.publishDate)
                .put("date", this.creationDate)
                .put("localUri", this.localUrl)
                .put("isLiked", this.userLiked ? 1 : 0)
                .put("isReported", this.userReported ? 1 : 0)
                .put("saveState", this.saveState)
                .put("userViews", this.userViews)
                .put("userShares", this.userShares)
                .put("publishStatus", this.publishStatus)
                .put("extraData", this.extraData);

        return cv.get();
    }

    @Override
    public String getLocalUriStr() {
        return localUrl;
    }

    @Override
    public void setLocalUriStr(String uriStr) {
        localUrl = uriStr;
    }

    /**
     * Any exception thrown while parsing localUrl is caught, and null is returned in its place.
     */
    @Override
    public Uri getLocalUri() {
        Uri result = null;
        try {
            result = Uri.parse(localUrl);
        } catch (Exception e) { }
        return result;
    }

    @Override
    public String getBackgroundImage() {
        return (jobData == null) ? null : jobData.getBackgroundImage();
    }

    @Override
    public String getCharacterImage() {
        return (jobData == null) ? null : jobData.getCharacterImage();
    }

    /**
     * Uses thumbFile when set; otherwise falls back to the job's background image.
     */
    @Override
    public String getThumbBackground() {
        return (thumbFile != null) ? thumbFile :
                getBackgroundImage(); // use background as backup
    }

    /**
     * Pairs with getThumbBackground: it returns null whenever thumbFile is set, and the job's
     * character image only when the background image is the fallback.
     */
    @Override
    public String getThumbCharacter() {
        return (thumbFile != null) ? null :
                getCharacterImage(); // adds character over background backup
    }

    /**
     * A thumbFile starting with "http" (https included) is used as-is. Otherwise the final URL is
     * rewritten, so ".../movies/abc.mp4" becomes ".../thumbnail/abc.jpg"; every occurrence of each
     * substring is replaced.
     */
    public String getRemoteThumbnailUrl() {
        if (thumbFile != null && thumbFile.startsWith("http")) {
            return thumbFile;
        }
        else if (finalUrl != null) {
            return finalUrl.replace("/movies/", "/thumbnail/").replace(".mp4", ".jpg");
        }
        return null; // no thumbnail available yet
    }

    /**
     * Stored under "saveState"; setSaved(true) gives YES and setSaved(false) gives NO.
     */
    public enum SaveState {
        NO, YES
    }

    public enum AudioType {
        RECORD, TTS, SINGALONG
    }

    @Override
    public String toString() {
        return String.format("[Video id=%s ]", getId());
    }

    /**
     * This and the getters below delegate straight to jobData without a null check.
     */
    @Override
    public int getBundleId() {
        return jobData.getBundleId();
    }

    @Override
    public int getStoryId() {
        return jobData.getStoryId();
    }

    /**
     * The stage id is the job's background id.
     */
    @Override
    public int getStageId() {
        return jobData.getBackgroundId();
    }

    @Override
    public AssetType getBackgroundType() {
        return jobData.getBackgroundType();
    }

    @Override
    public String getBundleNameForTracking() {
        return jobData.getBundleNameForTracking();
    }

    @Override
    public String getStoryNameForTracking() {
        return jobData.getStoryNameForTracking();
    }
}
