/*
 * Holds one video's metadata for the player and the creation flow, and moves it between three
 * sources: a database row, a server update and job creator data. The constructors fill the fields
 * from a Cursor, from ServerVideoData through setServerData, or from an id plus JobCreatorData.
 * getContentValues writes back the column names the Cursor constructor reads, merged with the job
 * data's own values, and getUpdatableServerValues writes only the server-managed subset. Local
 * state such as the saved flag, the local file url and the origin decides which playback url is
 * used and how the video is treated. Job-related getters pass through to the held JobCreatorData.
 */
package com.galsalio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.db.util.CursorReader;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.AssetType;
import com.galsalio.sdk.models.job.JobCreatorData;
import com.galsalio.sdk.models.job.JobState;
import com.galsalio.sdk.models.video.ServerVideoData;

/**
 * Model of Galsalio video meta data, from web (server) and JobCreator for the player
 */

public class VideoData {

    public final String TAG = DefaultLogger.makeLogTag(VideoData.class);

    public enum SaveState {
        NO, YES
    }

    /**
     * Values of publishStatus, stored as an int column; isPublished compares against PUBLISHED.
     */
    public static final int PUBLISHED = 1;
    public static final int UNPUBLISHED = 0;
    private static final long SERVER_DATA_EXPIRY_TIME = 86400000L; // 24 hours in ms

    /**
     * Starts as an empty JobCreatorData so that setServerData can copy into it. The id-and-jobdata
     * constructor replaces it with whatever is passed.
     */
    protected JobCreatorData jobData = new JobCreatorData();
    /**
     * USER marks a video made on this device; isCreatedOnDevice, isDeletable, isJobVideo and
     * isUserCreated all branch on it.
     */
    protected AssetType videoOrigin = AssetType.USER;
    protected long creationDate;
    protected String videoId = null;
    protected String localUrl;
    public JobState jobStatus;
    protected String webUrl;
    protected String finalUrl;
    protected String previewUrl;
    protected String alphaUrl;
    protected String restApiUrl;
    protected String thumbFile;

    protected boolean userLiked = false;
    protected boolean userReported = false;
    /**
     * Only YES counts as saved for isSaved, and through it for isDeletable and isDownloadComplete.
     */
    protected SaveState saveState = SaveState.NO;
    public String catStringID;
    protected String categoryId;
    protected String title;
    protected String language;
    protected String location;
    protected float latitude;
    protected float longitude;
    protected long publishDate;
    protected int userViews = 0;
    protected int userShares = 0;
    protected int publishStatus = UNPUBLISHED;

    // user specific server data (about this video)
    protected int serverLikes = 0;
    protected int serverDownloads = 0;
    protected int serverViews = 0;
    protected int serverShares = 0;
    protected int serverReports = 0;
    protected boolean advertisement = false;

    private String mTags;
    private String mUserId;
    private String mUserName;
    protected String extraData;
    /**
     * Time of the last server update in ms. The value 0 means no update yet, which makes
     * isServerDataExpired true.
     */
    protected long lastServerSyncTime = 0;


    public VideoData() {

    }


    /**
     *  Read from a video database table row
     */
    public VideoData(Cursor cursor) {
        // Column names here must match the keys written by getContentValues; "serverReported"
        // feeds serverReports and "lastServerSyncDate" feeds lastServerSyncTime.
        CursorReader cr = new CursorReader(cursor);
        this.videoId = cr.read("hash");
        this.webUrl = cr.read("shareUrl");
        this.previewUrl = cr.read("sdUrl");
        this.finalUrl = cr.read("hdUrl");
        this.jobStatus = cr.readEnum("state", JobState.class);
        this.thumbFile = cr.read("thumbnail");
        this.restApiUrl = cr.read("restApiUrl");
        // The job creator reads its own columns from the same row.
        this.jobData = new JobCreatorData(cursor);
        this.videoOrigin = cr.readEnum("videoType", AssetType.class);
        this.categoryId = cr.read("categoryId");
        this.title = cr.read("title");
        this.location = cr.read("loc");
        this.latitude = cr.readFloat("lat");
        this.longitude = cr.readFloat("long");
        this.publishDate = cr.readLong("publishDate");
        this.creationDate = cr.readLong("date");
        this.localUrl = cr.read("localUri");
        this.mTags = cr.read("tags");
        this.mUserId = cr.read("userId");
        this.mUserName = cr.read("userName");
        // Flags are stored as ints, and any value above 0 reads as true, matching the 1 or 0
        // written by getContentValues.
        this.userLiked = cr.readInt("isLiked") > 0;
        this.userReported = cr.readInt("isReported") > 0;
        this.saveState = cr.readEnum("saveState", SaveState.class);
        this.userViews = cr.readInt("userViews");
        this.userShares = cr.readInt("userShares");
        this.publishStatus = cr.readInt("publishStatus");
        this.serverShares = cr.readInt("serverShares");
        this.serverDownloads = cr.readInt("serverDownloads");
        this.serverLikes = cr.readInt("serverLikes");
        this.serverViews = cr.readInt("serverViews");
        this.serverReports = cr.readInt("serverReported");
        this.lastServerSyncTime = cr.readLong("lastServerSyncDate");
        this.alphaUrl = cr.read("alphaUrl");
        this.extraData = cr.read("extraData");
    }


    /**
     *  Read from a ServerVideoData model object
     */
    public VideoData(ServerVideoData serverData) {
        // The origin is set before setServerData, which does not touch it, so a video built here
        // never counts as created on device.
        videoOrigin = AssetType.GALSALIO;
        setServerData(serverData);
    }


    /**
     *  For use with Job Platform (JobCreator and so on).
     */
    public VideoData(String id, JobCreatorData jobdata) {
        this.jobData = jobdata;
        this.videoId = id;
    }


    /**
     * Should transfer all data from a fresh server data update object
     */
    public void setServerData(ServerVideoData serverData) {
        // server updates
        videoId = serverData.id;
        categoryId = serverData.getCategoryId();
        creationDate = serverData.getTimeCreated();
        publishDate = serverData.getPublishDate();
        title = serverData.getTitle();
        location = serverData.getLocation();
        language = serverData.getLanguage();
        webUrl = serverData.getWebpageUrl();
        previewUrl = serverData.getPreviewVideoUrl();
        finalUrl = serverData.getFinalVideoUrl();
        thumbFile = serverData.getThumbFilename();
        mTags = serverData.getTags();
        // A server copy always counts as published, whatever the previous local state was.
        publishStatus = PUBLISHED;
        // keep other data from the jobdata class
        jobData.setFromServerVideoData(serverData);
        // server stats
        this.serverLikes = serverData.nbrOfLikes;
        this.serverDownloads = serverData.nbrOfDownloads;
        this.serverViews = serverData.nbrOfViews;
        this.serverShares = serverData.nbrOfShares;
        this.serverReports = serverData.nbrOfReports;
        this.advertisement = serverData.advertisement;
        // Records the sync moment, so isServerDataExpired stays false for the next 24 hours.
        this.lastServerSyncTime = System.currentTimeMillis();

        //extra user data if available
        if (serverData.getUserId() != null) {
            // Only a non-null server user id replaces the stored owner; the name is then copied
            // along with it, even if it is null.
            mUserId = serverData.getUserId();
            mUserName = serverData.getUserName();
        }

        //don't override already fetched local rest api url (static) with possible new one
        if (serverData.getLocalizedRestApi() != null && restApiUrl == null)
            restApiUrl = serverData.getLocalizedRestApi();
    }


    /***********************************
     * GETTERS
     ***********************************/

    public String getId() {
        return videoId;
    }

    public String getRemoteFinalVideoUrl() {
        return finalUrl;
    }


    public String getLowQPlaybackUrl() {
        // Prefers the downloaded file over the streaming preview.
        if (localUrl != null) return localUrl;
        else return previewUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }


    public String getHighQPlaybackUrl() {
        String url;
        // Order of choice: local file, then final server url, then preview url with a warning. The
        // result is null only if all three are null.
        if (localUrl != null) {
            url = localUrl;
        } else if (finalUrl != null) {
            url = finalUrl;
        } else {
            DefaultLogger.w("Galsalio.VideoDataImpl", "Final video url not available - using preview url!");
            url = previewUrl;
        }
        return url;
    }

    public void setFinalVideoUrl(String hg) {
        this.finalUrl = hg;
    }

    public String getWebpageUrl() {
        return webUrl;
    }

    public String getExtraData() {
        return extraData;
    }

    public long getTimeCreated() {
        return creationDate;
    }

    /**
     * For import/load
     */
    public void setTimeCreated(long unixTime) {
        creationDate = unixTime;
    }


    public boolean isPublished() {
        return publishStatus == PUBLISHED;
    }

    public boolean isLiked() {
        return userLiked;
    }

    public boolean isAdvertised() {
        return advertisement;
    }

    public void setLiked(boolean liked) {
        // Counts change only on a real change of state. Example: with serverLikes at 5, liking
        // gives 6; unliking a video whose serverLikes is 0 keeps 0, so the count stays
        // non-negative.
        if (liked != userLiked) {
            if (liked) serverLikes++;
            else if (serverLikes > 0) serverLikes--;
            userLiked = liked;
        }
    }

    public void setUserReported(boolean reported) {
        // false is ignored, so a report is never taken back; each call with true adds one to
        // serverReports.
        if (reported) {
            userReported = reported;
            serverReports++;
        }
    }

    /**
     * Stamps publishDate and lastServerSyncTime with the same current time, so the freshly
     * published state is not treated as expired.
     */
    public void setPublished(String catId) {
        publishStatus = PUBLISHED;
        categoryId = catId;
        publishDate = System.currentTimeMillis();
        lastServerSyncTime = publishDate;
    }

    /**
     * Unpublishing clears the category but keeps publishDate.
     */
    public void setUnpublished() {
        publishStatus = UNPUBLISHED;
        categoryId = null;
    }

    public void setSaved(boolean isSaved) {
        saveState = isSaved ? SaveState.YES : SaveState.NO;
    }

    // differ JobCreator/Player behaviour
    public boolean isCreatedOnDevice() {
        return videoOrigin == AssetType.USER;
    }

    /**
     * Simply check if file has saved to disk and is on local url
     */
    public boolean isDownloadComplete() {
        // Both conditions are needed: a saved flag without a local url, or a local url without the
        // flag, does not count as complete.
        return isSaved() && localUrl != null;
    }


    /**
     * Player data get attributes
     */

    public boolean isSaved() {
        return saveState == SaveState.YES;
    }

    public boolean isUserReported() {
        return userReported;
    }

    /**
     * Only videos made on this device and saved can be deleted; server videos never qualify.
     */
    public boolean isDeletable() {
        return isCreatedOnDevice() && isSaved();
    }

    public boolean isJobProcessing() {
        return jobStatus == JobState.PROGRESS;
    }

    /**
     * For job player
     */
    public boolean isJobVideo() {
        // A device-made video that is not yet saved is still a job in the creation flow; once it
        // is saved it becomes deletable instead.
        return isCreatedOnDevice() &&
                saveState == SaveState.NO;
    }

    public boolean hasFinalVideoUrl() {
        return finalUrl != null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public String getLocation() {
        return location;
    }

    public String getLanguage() {
        return language;
    }

    public int getNumLikes() {
        return serverLikes;
    }

    public int getNumReports() {
        return serverReports;
    }

    public long getLastServerSyncTime() {
        return lastServerSyncTime;
    }

    public String getAlphaUrl() { return alphaUrl; }

    public void setAlphaUrl(String url) {
        this.alphaUrl = url;
    }

    public String getRestApiUrl() { return restApiUrl; }

    public boolean isServerDataExpired() {
        // Example: a sync 25 hours ago gives 90000000 ms, which is above 86400000, so the data is
        // expired; exactly 24 hours is not yet expired.
        return (System.currentTimeMillis() - lastServerSyncTime) > SERVER_DATA_EXPIRY_TIME;
    }

    public String getTags() {
        return mTags;
    }

    public void setTags(String tags) {
        this.mTags = tags;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getCategoryId() { return categoryId; }

    /**
     * The id is stored as the user name too.
     */
    public void setCreatingUser(String userId) {
        this.mUserId = userId;
        this.mUserName = userId;
    }

    /**
     * Example: a published video owned by "u1" gives true for "u1" and false for "u2" or null.
     * While the video is unpublished, the result is false for any id.
     */
    public boolean isPublishedBy(String userId) {
        return isPublished() && (userId != null) && userId.equals(mUserId);
    }

    /**
     * True for any video made on this device, whatever the id; otherwise the id must match the
     * stored owner.
     */
    public boolean isUserCreated(String userId) {
        return isCreatedOnDevice() || (userId != null && userId.equals(mUserId));
    }


    /**
     * Values for db storage
     */
    public ContentValues getContentValues() {

        // combine with job creator if available
        ContentValuesBuilder cv = (jobData == null)
                ? new ContentValuesBuilder()
                : new ContentValuesBuilder(jobData.getContentValues());

        // Starts from the job data's values when job data is present, then adds each video column
        // under the name the Cursor constructor reads. Liked and reported go in as 1 or 0.
        return cv.put("hash", videoId)
            .put("shareUrl", webUrl)
            .put("sdUrl", previewUrl)
            .put("hdUrl", finalUrl)
            .put("state", jobStatus)
            .put("thumbnail", thumbFile)
            .put("restApiUrl", restApiUrl)
            .put("videoType", videoOrigin)
            .put("categoryId", categoryId)
            .put("title", title)
            .put("loc", location)
            .put("lat", latitude)
            .put("long", longitude)
            .put("publishDate", publishDate)
            .put("date", creationDate)
            .put("localUri", localUrl)
            .put("tags", mTags)
            .put("userId", mUserId)
            .put("userName", mUserName)
            .put("isLiked", userLiked ? 1 : 0)
            .put("isReported", userReported ? 1 : 0)
            .put("saveState", saveState)
            .put("userViews", userViews)
            .put("userShares", userShares)
            .put("publishStatus", publishStatus)
            .put("serverShares", serverShares)
            .put("serverDownloads", serverDownloads)
            .put("serverLikes", serverLikes)
            .put("serverViews", serverViews)
            .put("serverReported", serverReports)
            .put("lastServerSyncDate", lastServerSyncTime)
            .put("extraData", extraData)
            .put("alphaUrl", alphaUrl)
            .get();

    }


    /**
     * Call this method to get only the server managed stats
     */
    public ContentValues getUpdatableServerValues() {
        // Holds only server-managed stats and owner fields, so a refresh leaves local state such
        // as the saved flag, the local url and this user's like alone. The advertisement flag is
        // written as the text "true" or "false".
        return
            new ContentValuesBuilder()
            .put("serverShares", serverShares)
            .put("serverDownloads", serverDownloads)
            .put("serverLikes", serverLikes)
            .put("serverViews", serverViews)
            .put("serverReported", serverReports)
            .put("lastServerSyncDate", lastServerSyncTime)
            .put("categoryId", categoryId)
            .put("userId", mUserId)
            .put("userName", mUserName)
            .put("isAdvertised", String.valueOf(advertisement))
            .get();
    }

    public String getLocalUriStr() {
        return localUrl;
    }

    public void setLocalUriStr(String url) {
        localUrl = url;
    }


    /**
     * Parses the local url; null if it can't be parsed.
     */
    public Uri getLocalUri() {
        // Any exception from parsing leaves null instead of reaching the caller.
        Uri u = null;
        try {
            u = Uri.parse(localUrl);
        } catch (Exception ignore) {}
        return u;
    }


    public String getBackgroundImage() {
        // Null when there is no job data, as for a video built with null job data.
        return (jobData == null) ? null : jobData.getBackgroundImage();
    }

    public String getCharacterImage() {
        return (jobData == null) ? null : jobData.getCharacterImage();
    }



    /**
     * When a thumbnail file exists, the character layer is null and the thumbnail serves as the
     * background; without one, both come from the job data.
     */
    public String getThumbCharacter() {
        return thumbFile != null ? null : getCharacterImage();
    }

    public String getThumbBackground() {
        return thumbFile != null ? thumbFile : getBackgroundImage();
    }


    @Override
    public String toString() {
        return String.format("[Video id=%s title=%s]",
                getId(), getTitle());
    }


    /****************************************
     * Extra getters not covered above
     ****************************************/

    public int getBundleId() {
        // These getters read from the held job data; getStageId returns its background id.
        return jobData.getBundleId();
    }

    public int getStoryId() {
        return jobData.getStoryId();
    }

    public int getStageId() {
        return jobData.getBackgroundId();
    }

    public AssetType getBackgroundType() {
        return jobData.getBackgroundType();
    }

    public String getBundleNameForTracking() {
        return jobData.getBundleNameForTracking();
    }

    public String getStoryNameForTracking() {
        return jobData.getStoryNameForTracking();
    }

    public float getAudioDuration() {
        return jobData.getAudioDuration();
    }

    public String getFilter() {
        return jobData.getFilter();
    }

    public String getCreatorSource() {
        return jobData.getCreatorSource();
    }

    public float getFxLevel() { return jobData.getFxLevel(); }

    public int getStoryFeatured() { return jobData.getStoryFeatured(); }

    public int getStoryPosition() { return jobData.getStoryPosition(); }

}
