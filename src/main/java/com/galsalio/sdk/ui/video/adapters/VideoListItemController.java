/*
 * Carries out the actions a user can take on one video in a list: download, delete, edit title and
 * tags, clone, like and unlike, report, publish and unpublish, search, fullscreen playback and
 * view tracking. Server-backed actions call VideoRestAPI first and only on success change the
 * VideoData object and its local row through VideoDatabaseHelper, then pass the database result to
 * an optional IVideoWriteCallback. The activity, context, REST API and network interface are fixed
 * at construction and shared by every method. Methods that use mRestApi or mActivity need one of
 * the activity constructors, because the Context-only constructor leaves both null.
 */
package com.galsalio.sdk.ui.video.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.content.VideoRestAPI.IOnVideoCategoriesListener;
import com.galsalio.sdk.content.VideoRestAPI.IOnVideoUpdateListener;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.TasksDatabaseHelper;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.VideoDatabaseHelper.IVideoWriteCallback;
import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.video.VideoCategoriesQueryResult;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.service.VideoDownloadService;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.ui.video.PreviewActivityFullscreen;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;
import com.galsalio.sdk.video.VideoCloneHelper;
import com.galsalio.sdk.video.loader.VideoDataCache;

public class VideoListItemController {

    /**
     * Log tag used with DefaultLogger for every message from this class.
     */
    private static final String TAG = DefaultLogger.makeLogTag(VideoListItemController.class);

    /**
     * Stays null with the Context-only constructor. downloadVideo checks for that before tracking,
     * but most other methods call it directly.
     */
    private VideoRestAPI mRestApi;
    /**
     * Used only by finishJobIfNecessary, which skips the call when this is null.
     */
    private INetworkServiceInterface mServer;

    private Activity mActivity; //needed for opening dialogs and starting activities
    /**
     * With the activity constructors this is the same object as mActivity. Database writes,
     * services, toasts and dialogs go through it.
     */
    private Context mContext;

    private int mSearchMode = 0;

    /**
     * Leaves mActivity, mRestApi and mServer null. Only the purely local methods work with this
     * instance, such as resumeVideoDownload, deleteVideo and updateDatabaseReports.
     */
    public VideoListItemController(Context ctx){
        mContext = ctx;
    }

    /**
     * Builds its own REST API from the GalsalioContext network config and a broadcast-based
     * network interface bound to the activity.
     */
    public VideoListItemController(Activity activity){
        mActivity = activity;
        mContext = activity;
        mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        mServer = new NetworkBroadcastInterface(mContext);
    }

    /**
     * Takes the REST API and network interface from the caller instead of building them from the
     * GalsalioContext config.
     */
    public VideoListItemController(Activity activity, VideoRestAPI restAPI, INetworkServiceInterface server){
        mActivity = activity;
        mContext = activity;
        mRestApi = restAPI;
        mServer = server;
    }

    //DOWNLOADING

    public boolean downloadVideo(VideoData video) {
        return downloadVideo(video, null);
    }

    /**
     * Order matters: a job still processing is finished first, then the video is marked saved in
     * memory and in the database. A download is reported to the server only for published videos,
     * and then the save service is started. Always returns true, so the boolean carries no failure
     * information.
     */
    public boolean downloadVideo(VideoData video, IVideoWriteCallback listener) {
        // Only acts when the video's job is still processing and a network interface exists.
        // Otherwise it does nothing.
        finishJobIfNecessary(video);

        video.setSaved(true);
        // The listener receives the result of this database write, not of the download, which runs
        // later in VideoDownloadService.
        VideoDatabaseHelper.updateSetSaved(mContext, video.getId(), listener);

        if (video.isPublished() && mRestApi != null){
            mRestApi.trackVideoDownload(video.getId());
        }

        Intent intent = VideoDownloadService.getSaveIntent(mContext, video);
        mContext.startService(intent);

        return true;
    }

    /**
     * Starts the download service with a resume intent. Unlike downloadVideo, it leaves the saved
     * flag and job state untouched.
     */
    public void resumeVideoDownload(VideoData video) {
        Intent intent = VideoDownloadService.getResumeDownloadIntent(mContext, video);
        mContext.startService(intent);
    }

    //DELETING
    private boolean isDeletable(VideoData video){
        // Null-safe, so showDeleteDialog can be called with a null video and simply return.
        return video != null && video.isDeletable();
    }

    /**
     * Does nothing for a null or non-deletable video. Otherwise it asks for confirmation. On OK, a
     * published video is unpublished on the server and removed from the Parse user before the
     * local delete; an unpublished video is deleted locally at once. Cancel and OK are both
     * reported to Adjust.
     */
    public void showDeleteDialog(final VideoData video, final IVideoWriteCallback callback) {

        if(!isDeletable(video))
            return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_DELETE_OK);
                    if(video.isPublished()){
                        // Uses whoever is logged in now. unpublishVideo calls getUsername on it,
                        // so a logged-out session fails there rather than deleting.
                        VideoListItemController.this.unpublishVideo(video, ParseUser.getCurrentUser(), new IVideoWriteCallback() {
                            @Override
                            public void onVideoWrite(boolean success) {
                                // If unpublishing fails, the local row is kept, a toast is shown
                                // and the caller's callback is never called.
                                if (success) {
                                    deleteVideo(video, callback);
                                    try {
                                        // Tells listeners on the event bus to adjust the header:
                                        // likes by this video's like count, and videos by -1. A
                                        // bus failure is only logged, because the delete has
                                        // already been requested.
                                        GalsalioContext.getInstance().getBusInstance().post
                                                (new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_LIKE, video.getNumLikes()));
                                        GalsalioContext.getInstance().getBusInstance().post
                                                (new UpdateHeaderEvent(UpdateHeaderEvent.EventType.UPDATE_VIDEOS, -1));
                                    }catch (Exception ex){
                                        DefaultLogger.d(TAG, ex.getMessage());
                                    }

                                } else {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.z2_video_delete_alert_unpublish_error), Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    } else {
                        deleteVideo(video, callback);
                    }

                } else {
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_DELETE_CANCEL);
                }
            }
        };

        // Published videos get the message for removal everywhere, private ones the message for a
        // local-only delete.
        int msgid = video.isPublished() ? R.string.z2_video_delete_alert_msg_everywhere : R.string.z2_video_delete_alert_msg_private;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setPositiveButton(R.string.galsalio_general_okbutton_text, listener)
                .setNegativeButton(R.string.galsalio_general_cancelbutton_text, listener)
                .setTitle(R.string.z2_video_delete_alert_title)
                .setMessage(msgid);
        builder.show();
        // The dialog-open event is tracked after show(), so it is recorded whether or not the user
        // then confirms.
        GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_DELETE_OPEN);
    }

    /**
     * Checks deletability again, since callers may bypass the dialog. When the video is not
     * deletable, the callback is never invoked.
     */
    public void deleteVideo(final VideoData video, final IVideoWriteCallback callback){
        if(video.isDeletable())
            VideoDatabaseHelper.deleteVideo(mContext, video, callback);
    }

    //EDITING
    public void editTitle(final VideoData video, String title) {
        // Passes null callbacks, so the caller learns nothing about the database or server result.
        editMetadata(video, title, null, null, null);
    }

    public void editTags(VideoData video, String newTags) {
        editMetadata(video, null, newTags, null, null);
    }

    /**
     * A title counts as a change only when it is non-null, non-empty and different. Tags count
     * when they are non-null and different, so an empty string clears the tags. Example: old title
     * "Cat", old tags "", call with ("Cat", "fun"): only tags change, the values hold one "tags"
     * entry, and the server gets title null and tags "fun". Returns false and calls neither
     * callback when nothing changed.
     */
    public boolean editMetadata(final VideoData video, String newTitle, String newTags, final IVideoWriteCallback dbCallback, final IOnVideoUpdateListener serverCallback){

        final boolean updateTitle = newTitle != null && !newTitle.isEmpty() && !newTitle.equals(video.getTitle());
        final boolean updateTags = newTags != null && !newTags.equals(video.getTags());

        DefaultLogger.d(TAG, String.format("editMetadata : title: update=%b old=%s new=%s / tags: update=%b old=%s new=%s", updateTitle, video.getTitle(), newTitle, updateTags, video.getTags(), newTags));

        ContentValues values = new ContentValues();

        // The in-memory VideoData is changed before either write has finished, so it shows the new
        // values even if a write later fails.
        if(updateTitle) {
            video.setTitle(newTitle);
            values.put("title", newTitle);
        }

        if(updateTags) {
            video.setTags(newTags);
            values.put("tags", newTags);
        }

        // The database and server updates are both started here without waiting for each other,
        // and each reports to its own callback.
        if(values.size() > 0){
            // Update local db
            VideoDatabaseHelper.updateValues(mContext, video.getId(), values, dbCallback);

            // Update server
            String userId = null;
            // The server receives the encrypted form of the video's user name, or null when the
            // video has none.
            if (video.getUserName() != null){
                userId = GalsalioContext.config().encryptParseUserId(video.getUserName());
            }

            mRestApi.update(video, userId, updateTitle ? newTitle : null, updateTags ? newTags : null, serverCallback);

            return true;
        }
        return false;
    }

    //CLONING
    public void cloneVideo(final VideoData video) {

        DefaultLogger.d(TAG, "cloneVideo  bundle=" + video.getBundleId() +
                "  story=" + video.getStoryId());

        GalsalioContext galsalio = GalsalioContext.getInstance();

        galsalio.getTracker().trackAdjust(AdjustEvent.CLONE(video, video.catStringID));

        VideoCloneHelper.CloneBundleStatus bundleStatus = VideoCloneHelper.cloneVideoIntoJob(video);
        CharStory charStory = galsalio.getContentModel().getStory(video.getStoryId());
        // The bundle for the task check is taken from the story's bundle id, while the shop path
        // below uses the video's own bundle id.
        CharBundle bundle = galsalio.getContentModel().getBundle(charStory.getBundleId());

        // This check wins over the clone status, so an available task always goes to the creation
        // tab, whatever the bundle status.
        if(TasksDatabaseHelper.isTaskAvailable(bundle, charStory)){
            DefaultLogger.d(TAG, "cloneVideo - bundle=OWNED, go to story picker screen");

            Intent intent = GalsalioContext.getInstance().getNavController().getHomeIntent(mActivity);
            // SINGLE_TOP with CLEAR_TOP reuses an existing home activity and closes the activities
            // stacked above it, instead of opening a second home screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("navigate_to_tab", TabsController.TAB_CREATION);
            intent.putExtra("story_id", charStory.getId());
            // Only this path asks the home screen to refresh its tabs; the owned node-animation
            // path below omits the flag.
            intent.putExtra("needs_refresh_tabs", true);
            MaterialAnimations.launchActivityWithTransition(mActivity, intent);
        }
        else {
            if (bundleStatus == VideoCloneHelper.CloneBundleStatus.OWNED) {
                // Owned stories with node animation go to the story picker on the creation tab,
                // not straight to the creator.
                if (charStory.nodeAnimation) {
                    DefaultLogger.d(TAG, "cloneVideo - bundle=OWNED, go to story picker screen");
                    Intent intent = GalsalioContext.getInstance().getNavController().getHomeIntent(mActivity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("navigate_to_tab", TabsController.TAB_CREATION);
                    intent.putExtra("story_id", charStory.getId());
                    MaterialAnimations.launchActivityWithTransition(mActivity, intent);
                }
                else {
                    DefaultLogger.d(TAG, "cloneVideo - bundle=OWNED, clone now and go to creator screen");

                    Intent intent = galsalio.getNavController().getCreatorIntent(mActivity, null,
                            BaseActivity.ORIGIN_VIDEOLIST, true);
                    galsalio.getTracker().trackAdjust(AdjustEvent.START_CREATION_CLONE);
                    MaterialAnimations.launchActivityWithTransition(mActivity, intent);
                }
            } else if (bundleStatus == VideoCloneHelper.CloneBundleStatus.INVALID) {
                DefaultLogger.w(TAG, "cloneVideo - bundle=INVALID, show dialog");

                // An invalid bundle gets only an error dialog, with no navigation and no Adjust
                // start event.
                ErrorMessage.BUNDLE_UNAVAILABLE.getDialog(mContext).show();

            } else if (bundleStatus == VideoCloneHelper.CloneBundleStatus.UNOWNED) {
                DefaultLogger.d(TAG, "cloneVideo - bundle=UNOWNED - going to shop, and defer cloning until bundle is purchased");

                // The shop opens in clone mode, so cloning continues there once the bundle is
                // bought.
                Intent intent = galsalio.getNavController().getShopDetailIntent(mActivity, video.getBundleId(),
                        BundleDetailActivity.MODE_CLONE_VIDEO);
                galsalio.getTracker().trackAdjust(AdjustEvent.START_CREATION_CLONE);
                MaterialAnimations.launchActivityWithTransition(mActivity, intent);
            }
        }
    }

    //LIKING
    public void likeVideo(final VideoData video, final IVideoWriteCallback listener, final String source) {
        String currentUser = null;
        if(ParseUser.getCurrentUser() != null){
            currentUser = ParseUser.getCurrentUser().getUsername();
        }
        mRestApi.likeVideo(video.getId(), currentUser, new IOnVideoUpdateListener() {
            @Override
            public void onVideoUpdated(String videoId, boolean success) {
                if(success){
                    onVideoLiked(video, listener, source);
                }
                else {
                    if(listener != null)
                        listener.onVideoWrite(false);
                }
            }
        });
    }

    /**
     * Sets the liked flag and writes it together with the video's current like count, which is
     * stored as-is and not incremented here. A push notification follows only when shown from a
     * user profile or when the cached category allows publishing. The push result is only logged
     * and never reaches the listener.
     */
    private void onVideoLiked(final VideoData video, final IVideoWriteCallback listener, final String source){

        // Analytics are only called on success
        GalsalioContext.tracker().trackAdjust(AdjustEvent.LIKE(video, video.catStringID));
        GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.LIKE(video, source));

        video.setLiked(true);
        updateDatabaseLikes(video, listener);

        VideoDataCache videoCache = GalsalioContext.getInstance().getVideoCache();
        // A missing cache or an unknown category id skips the push rather than failing.
        if( mContext instanceof  UserProfileActivity || (videoCache!=null
                && videoCache.getCategoryById(video.getCategoryId()) != null
                && videoCache.getCategoryById(video.getCategoryId()).allowPublish)){
            //Specialized push notification
            String currentUserName = null;
            if(ParseUser.getCurrentUser() != null){
                currentUserName = ParseUser.getCurrentUser().getUsername();
            }
            mRestApi.pushLikeEvent(video, currentUserName, new IOnVideoUpdateListener() {
                @Override
                public void onVideoUpdated(String videoId, boolean success) {
                    if (success)
                        DefaultLogger.d(TAG, "Notification has been pushed " +
                                "successfully to the mServer ");
                    else
                        DefaultLogger.d(TAG, "Error while pushing to PNS");
                }
            });
        }
    }

    /**
     * Mirrors likeVideo but sends no analytics and no push. Only the database write follows server
     * success.
     */
    public void unlikeVideo(final VideoData video, final IVideoWriteCallback listener) {

        String currentUser = null;
        if(ParseUser.getCurrentUser() != null){
            currentUser = ParseUser.getCurrentUser().getUsername();
        }

        mRestApi.unlikeVideo(video.getId(), currentUser, new IOnVideoUpdateListener() {
            @Override
            public void onVideoUpdated(String videoId, boolean success) {
                if(success){
                    onVideoUnliked(video, listener);
                }
                else {
                    if(listener != null)
                        listener.onVideoWrite(false);
                }
            }
        });
    }

    private void onVideoUnliked(VideoData video, IVideoWriteCallback listener) {
        video.setLiked(false);
        updateDatabaseLikes(video, listener);
    }

    /**
     * Stores isLiked as 1 or 0 and serverLikes from the video. The listener gets the database
     * write result, which is how like and unlike end for the caller.
     */
    private void updateDatabaseLikes(VideoData video, IVideoWriteCallback listener) {
        ContentValues val = new ContentValuesBuilder()
                .put("isLiked", video.isLiked() ? 1 : 0)
                .put("serverLikes", video.getNumLikes())
                .get();

        VideoDatabaseHelper.updateValues(mContext, video.getId(), val, listener);
    }

    /**
     * Finishing the job through the network interface comes before the download starts, so the
     * video is not saved while its job is still running.
     */
    private void finishJobIfNecessary(VideoData video) {
        if (video.isJobProcessing() && mServer != null){
            mServer.finishJob();
        }
    }

    //REPORTING
    public void reportVideo(final VideoData video, boolean queryUpdatedReport) {
        mRestApi.reportVideo(video.getId(), new IOnVideoUpdateListener() {
            @Override
            public void onVideoUpdated(String videoId, boolean success) {
                if (success) {
                    onVideoReported(video);
                } else {
                    DefaultLogger.e(TAG, "Video could not be reported");
                }
            }
        });
    }

    public void onVideoReported(final VideoData video){
        video.setUserReported(true);
        updateDatabaseReports(video);
    }

    /**
     * Writes the reported flag as 1 or 0 and the video's report count. A null callback means the
     * caller is not told when the write finishes.
     */
    public void updateDatabaseReports(VideoData video) {
        ContentValues val = new ContentValuesBuilder()
                .put("isReported", video.isUserReported() ? 1 :0)
                .put("serverReported", video.getNumReports())
                .get();

        VideoDatabaseHelper.updateValues(mContext, video.getId(), val, null);
    }

    //PUBLISHING
    public void publishVideo(final VideoData video, final ParseUser parseUser, final IVideoWriteCallback listener){

        if(parseUser == null)
            throw new IllegalArgumentException("Parse User cannot be null");

        final VideoDataCache videoCache = GalsalioContext.getInstance().getVideoCache();
        if(videoCache.getCategories() == null){
            mRestApi.getVideoCategories(0, 5, new IOnVideoCategoriesListener() {
                @Override
                public void onVideoCategories(VideoCategoriesQueryResult categoriesQueryResult) {
                    videoCache.setCategories(categoriesQueryResult);
                    publishWithCategory(video, videoCache.getPublishCategoryId(), parseUser, listener);
                }
            });
        } else {
            publishWithCategory(video, videoCache.getPublishCategoryId(), parseUser, listener);
        }
    }

    /**
     * With no publish category, an error dialog is shown on mActivity and the listener is never
     * called. A server failure calls listener.onVideoWrite(false), so the listener must be
     * non-null here.
     */
    private void publishWithCategory(final VideoData video, final String categoryId, final ParseUser parseUser,
                                     final IVideoWriteCallback listener){

        if(categoryId == null){
            DefaultLogger.e(TAG, "No category is available to publish with!");
            onError(ErrorMessage.VIDEO_PUBLISH_FAIL);
            return;
        }

        mRestApi.publishVideo(video, categoryId, parseUser.getUsername(), new IOnVideoUpdateListener() {
            @Override
            public void onVideoUpdated(String videoId, boolean success) {
                if(success){
                    setVideoPublished(video, categoryId, parseUser, listener);
                } else
                    listener.onVideoWrite(false);
            }
        });
    }

    /**
     * Updates the video object before building the values, so the row receives the category, user,
     * publish date and sync time that setPublished and setCreatingUser produced. It also links the
     * video to the Parse user before the database write.
     */
    private void setVideoPublished(VideoData video, String categoryId, ParseUser parseUser,
                                   IVideoWriteCallback listener){
        video.setPublished(categoryId);
        video.setCreatingUser(parseUser.getUsername());

        ParseToolsGalsalio.addVideoToParseUser(parseUser, video);

        ContentValues val = new ContentValuesBuilder()
                .put("publishStatus", 1)
                .put("categoryId", video.getCategoryId())
                .put("userId", video.getUserId())
                .put("userName", video.getUserName())
                .put("publishDate", video.getPublishDate())
                .put("lastServerSyncDate", video.getLastServerSyncTime())
                .get();

        VideoDatabaseHelper.updateValues(mContext, video.getId(), val, listener);
    }

    /**
     * Sends the user name unencrypted as the third argument and in encrypted form as the fourth.
     * Both the user and the listener must be non-null, since both are dereferenced.
     */
    public void unpublishVideo(final VideoData video, final ParseUser parseUser,
                               final IVideoWriteCallback listener){

        String encUserId = parseUser.getUsername();
        String enUserId = GalsalioContext.config().encryptParseUserId(encUserId);

        mRestApi.unpublishVideo(video, video.getCategoryId(), encUserId, enUserId, new IOnVideoUpdateListener() {
            @Override
            public void onVideoUpdated(String videoId, boolean success) {
                if(success){
                    setVideoUnpublished(video, parseUser, listener);
                } else
                    listener.onVideoWrite(false);
            }
        });
    }

    /**
     * Only publishStatus is reset to 0 in the database. The category, user and date columns
     * written by setVideoPublished are left in the row.
     */
    private void setVideoUnpublished(VideoData video, ParseUser parseUser,
                                     IVideoWriteCallback listener){
        video.setUnpublished();
        ParseToolsGalsalio.removeVideoFromParseUser(parseUser, video);

        VideoDatabaseHelper.updateValue(mContext, video.getId(), "publishStatus",
                0, listener);
    }

    //SEARCH
    public void searchVideos(String searchString) {
        DefaultLogger.d(TAG, "searchVideos going to search");
        GalsalioContext galsalio = GalsalioContext.getInstance();
        Intent intent = galsalio.getNavController().getVideoSearchIntent(this.mActivity, searchString);
        MaterialAnimations.launchActivityWithTransition(mActivity, intent);
    }

    /**
     * Needs an activity, since the error dialog is attached to mActivity.
     */
    private void onError(ErrorMessage err){
        BaseActivity.showErrorDialog(mActivity, err, null);
    }

    //SHOW FULL SCREEN
    public void showFullscreen(VideoData video, VideoFreezeState videoState) {
        if(video.isPublished()){
            mRestApi.trackVideoView(video.getId());
        }

        Intent intent = new Intent(mActivity, PreviewActivityFullscreen.class);

        if (videoState != null) {
            videoState.saveToIntent(intent);
        }

        Bundle extraData = new Bundle();
        extraData.putString("com.galsalio.intent.extra.JOB_ID", video.getId());

        intent.putExtra("com.galsalio.sdk.EXTRA_VIDEO_DETAILS", extraData);
        intent.putExtra("com.galsalio.sdk.EXTRA_VIDEO_URL", video.getHighQPlaybackUrl());
        intent.putExtra("com.galsalio.sdk.EXTRA_VIDEO_THUMB", video.getBackgroundImage());
        intent.putExtra("com.galsalio.sdk.EXTRA_VIDEO_THUMB_CHAR", video.getCharacterImage());
        mActivity.startActivity(intent);
    }

    /**
     * Plays a URL with no VideoData, so nothing is tracked and no details bundle or character
     * thumbnail is sent.
     */
    public void showFullScreen(VideoFreezeState videoState, String videoURL, String backgroundImage){
        Intent intent = new Intent(mActivity, PreviewActivityFullscreen.class);

        if (videoState != null) {
            videoState.saveToIntent(intent);
        }

        intent.putExtra("com.galsalio.sdk.EXTRA_VIDEO_URL", videoURL);
        intent.putExtra("com.galsalio.sdk.EXTRA_VIDEO_THUMB", backgroundImage);
        mActivity.startActivity(intent);
    }

    //TRACKS
    public void trackVideoView(VideoData video, boolean downloaded, String catstringid) {
        if(video.isPublished())
            if(downloaded)
                mRestApi.trackVideoView(video.getId());
        GalsalioContext.tracker().trackAdjust(AdjustEvent.VIEW(video, catstringid));
    }
}
