/*
 * Turns video button and share events from the bus into actions on a VideoListItemController and a
 * SharingController. It reports outcomes back by posting VideoUpdateEvent and VideoFocusEvent on
 * VideoEventBus. Like, unlike and delete go through write callbacks, which post the result once
 * the write finishes. Publish and follow may first show a log-in dialog that leads to another
 * activity. The hosting activity must call onActivityResume and onActivityPause in pairs, so the
 * headphone-unplug receiver is registered only between them, and must forward onActivityResult so
 * share results reach subscribers.
 */
package com.galsalio.sdk.ui.video.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.app.FragmentActivity;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;
import com.galsalio.sdk.ui.video.controller.SharingController;
import com.galsalio.sdk.utils.MaterialAnimations;

/**
 * Common methods and handler for videos.
 * Handles the events for operations on video items.
 *
 */
public class VideoMainEventHandler {

    public static final String TAG = "VideoMainEventHandler";

    /**
     * Activity used for dialogs, launched screens, broadcasts and receiver registration. Both
     * constructors set it together with the two controllers built from it.
     */
    private Activity activity;
    private VideoListItemController controller;
    private SharingController sharingController;

    public VideoMainEventHandler(FragmentActivity activity) {
        this.activity = activity;
        controller = new VideoListItemController(activity);
        sharingController = new SharingController(activity);
    }

    public VideoMainEventHandler(Activity activity) {
        this.activity = activity;
        controller = new VideoListItemController(activity);
        sharingController = new SharingController(activity);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onVideoButtonEvent(VideoButtonEvent event) {
        // Each button type maps to one action. FOLLOW always shows the log-in dialog, while
        // PUBLISH shows it only when ParseUser has no current user. A null event.type throws
        // NullPointerException at this switch.
        switch (event.type) {
            case CLONE:
                controller.cloneVideo(event.video);
                break;
            case EDIT:
                controller.editTitle(event.video, event.title);
                break;
            case LIKE:
                likeVideo(event.video, event.source);
                break;
            case UNLIKE:
                unlikeVideo(event.video);
                break;
            case DELETE:
                openDeleteDialog(event.video);
                break;
            case PUBLISH:
                openPublishDialog(event);
                break;
            case FOLLOW:
                showLogInRequiredDialog(event);
                break;
            case DOWNLOAD_START:
                controller.downloadVideo(event.video);
                break;
            case DOWNLOAD_RESUME:
                controller.resumeVideoDownload(event.video);
                break;
            case FULLSCREEN:
                controller.showFullscreen(event.video, event.freezeState);
                break;
            case REPORT:
                controller.reportVideo(event.video, true);
                break;
            case SEARCH:
                controller.searchVideos(event.query);
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShareEvent(VideoShareEvent event) {
        // CANCEL has no case here, so a cancelled share does nothing in this handler.
        switch (event.type) {
            case SHARE:
                sharingController.doShare(event.video, event.shareApp, event.source);
                break;
            case CLIPBOARD:
                sharingController.copyToCliboardWithTracking(event.video, event.source);
                break;
            case ZOOBECHAT:
                sharingController.shareToGalsalioChat(event.video, event.source);
                break;
        }
    }


    /**
     * The callback runs after the write and posts LIKED with the same video and the success flag,
     * so subscribers learn whether the write succeeded.
     */
    private void likeVideo(final VideoData video, String source) {
        controller.likeVideo(video, new VideoDatabaseHelper.IVideoWriteCallback() {
            @Override
            public void onVideoWrite(boolean success) {
                VideoUpdateEvent event = new VideoUpdateEvent(VideoUpdateEvent.EventType.LIKED, video);
                event.success = success;
                VideoEventBus.get().post(event);
            }
        }, source);
    }

    /**
     * Works like likeVideo but posts UNLIKED, and the controller call takes no source argument.
     */
    private void unlikeVideo(final VideoData video) {
        controller.unlikeVideo(video, new VideoDatabaseHelper.IVideoWriteCallback() {
            @Override
            public void onVideoWrite(boolean success) {
                VideoUpdateEvent event = new VideoUpdateEvent(VideoUpdateEvent.EventType.UNLIKED, video);
                event.success = success;
                VideoEventBus.get().post(event);
            }
        });
    }

    /**
     * The controller shows the confirmation dialog. Only a write that reports success removes the
     * item; a failed write leaves the list as it is.
     */
    private void openDeleteDialog(final VideoData video) {
        controller.showDeleteDialog(video, new VideoDatabaseHelper.IVideoWriteCallback() {
            @Override
            public void onVideoWrite(boolean success) {
                if (success) {
                    removeItem(video);
                }
            }
        });
    }
    /**
     * Posts UNFOCUS before DELETED, so focus subscribers react before lists drop the item.
     * AbstractVideoListFragment removes the item by event.video's id, so video must be non-null.
     */
    public void removeItem(VideoData video) {
        stopAll();
        VideoEventBus.get().post(new VideoUpdateEvent(VideoUpdateEvent.EventType.DELETED, video));
    }

    /**
     * Log-in here is judged by ParseUser. doPublish separately checks the GalsalioContext user to
     * choose how it starts the publish screen.
     */
    private void openPublishDialog(VideoButtonEvent event) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            showLogInRequiredDialog(event);
        } else {
            doPublish(event.video);
        }

    }

    private void doPublish(VideoData video) {
        // Open VideoPublish
        if (activity != null) {
            // The publish screen receives the video id and whether the video is already published.
            Intent intent = GalsalioContext.getInstance().getNavController().getVideoPublishIntent(activity, video.getId());
            intent.putExtra("isPublished", video.isPublished());
            // When the GalsalioContext user is not logged in, the screen is started for a result with
            // code 1639, the same code doFollow uses.
            if (!GalsalioContext.getInstance().getCurrentUser().isLoggedIn()){
                MaterialAnimations.launchActivityForResultWithTransition(activity, intent, 1639);
            } else {
                MaterialAnimations.launchActivityWithTransition(activity, intent);
            }
        }

    }

    /**
     * Shared cancel handler for both log-in dialog types: it tracks the cancel, then dismisses the
     * dialog.
     */
    DialogInterface.OnClickListener negativeBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_LOGIN_CANCEL);
            dialog.dismiss();
        }
    };

    /**
     * The message depends on event.type, and other types get a dialog with only a title. For
     * PUBLISH the positive button calls doPublish, which starts the screen for a result when the
     * GalsalioContext user is logged out. For FOLLOW it opens the log-in screen.
     */
    private void showLogInRequiredDialog(final VideoButtonEvent event) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (event.type) {
            case PUBLISH:
                builder.setMessage(activity.getString(R.string.must_login_alert_dialog_publish_txt));
                break;
            case FOLLOW:
                builder.setMessage(activity.getString(R.string.must_login_alert_dialog_follow_txt));
                break;
        }

        builder.setTitle(activity.getString(R.string.must_login_alert_dialog_title));
        builder.setPositiveButton(activity.getString(R.string.must_login_pos_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (event.type){
                    case PUBLISH:
                        doPublish(event.video);
                        // ALERT_LOGIN_OK is tracked only on the PUBLISH path, after the screen has
                        // been launched.
                        GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_LOGIN_OK);
                        break;
                    case FOLLOW:
                        doFollow();
                        break;
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.must_login_neg_btn), negativeBtnListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the log-in screen tagged with the VIDEOCARD source. Its result returns to the activity
     * under request code 1639.
     */
    private void doFollow() {
        if (activity != null) {
            Intent intent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(activity);
            intent.putExtra("Source", UserMainLogInActivity.UserLoginSource.VIDEOCARD.name());
            MaterialAnimations.launchActivityForResultWithTransition(activity, intent, 1639);
        }
    }

    /**
     * Created once with the handler and reused for each resume/pause pair.
     */
    private AudioBecomingNoisyReceiver audioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();

    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {

        /**
         * Listens for ACTION_AUDIO_BECOMING_NOISY, which Android sends when audio is about to move
         * to the speaker, for instance when headphones are unplugged.
         */
        public void register() {
            activity.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        /**
         * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered, so each call must follow a matching register.
         */
        public void unregister() {
            activity.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DefaultLogger.i(TAG, "onAudioBecomingNoisy");
            // Asks playback subscribers to stop, so audio does not continue through the speaker.
            VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.STOP_PLAYBACK));
        }
    }

    /**
     * Must come only after onActivityResume, and at most once per resume, because a second
     * unregister throws.
     */
    public void onActivityPause() {
        audioBecomingNoisyReceiver.unregister();
    }

    public void onActivityResume() {
        audioBecomingNoisyReceiver.register();
    }

    /**
     * The hosting activity must forward its results here. Request codes other than REQUEST_PUBLISH
     * and REQUEST_SHARE are only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DefaultLogger.d(TAG, "onActivityResult - " + resultCode + " - " + requestCode);
        // A REQUEST_PUBLISH result is acted on only when it is RESULT_OK and carries data. Its
        // "videoId" extra may still be null.
        if (requestCode == SharingController.REQUEST_PUBLISH) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String videoId = data.getStringExtra("videoId");
                    onVideoPublished(videoId);
                }
            }
        } else if (requestCode == SharingController.REQUEST_SHARE) {
            // For REQUEST_SHARE, any result other than RESULT_OK counts as a failed share.
            onShareResponse(resultCode == Activity.RESULT_OK);
        }
    }

    private void onShareResponse(boolean isSuccess) {
        // SHARED carries a null video, so subscribers must not read event.video for this type.
        // AbstractVideoListFragment ignores SHARED.
        VideoUpdateEvent event = new VideoUpdateEvent(VideoUpdateEvent.EventType.SHARED, null);
        event.success = isSuccess;
        VideoEventBus.get().post(event);
    }

    private void onVideoPublished(String videoId) {
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onVideoFocusEvent(VideoFocusEvent event) {
        // Only STOP_MUSIC_APPS is acted on. Other focus types, such as the SCROLL, UNFOCUS and
        // STOP_PLAYBACK events posted in this document, have no effect here.
        if (event.type == VideoFocusEvent.EventType.STOP_MUSIC_APPS) {
            stopAudioServices();
        }
    }

    private void stopAudioServices() {
        if(activity != null) {
            // Broadcasts a pause command on the music-service action that Android music players
            // commonly listen for, asking other apps to pause their playback.
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            activity.sendBroadcast(i);
        }
    }

    private void stopAll() {
        // Posts UNFOCUS so focus subscribers can let go of the active video before the DELETED
        // event that follows.
        VideoEventBus.get().post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS));
    }
}
