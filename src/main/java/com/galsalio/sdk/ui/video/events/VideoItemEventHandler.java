/*
 * Connects one video list item to the shared Otto bus in both directions. Button actions post
 * VideoButtonEvent objects that carry the current video, its category id and the callback's source
 * tag; while no video is set, nothing is posted. The @Subscribe methods receive update, download
 * and focus events. Update and download events reach the callbacks only when their video id
 * matches the current video, while focus events apply whatever the video. Otto delivers to those
 * methods only after this object is registered on the bus, which the constructor does not do.
 */
package com.galsalio.sdk.ui.video.events;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.video.VideoDownloadState;

public class VideoItemEventHandler {
    private Bus bus;
    /**
     * Receives the forwarded results. It is also compared by reference to leave this item out of
     * its own UNFOCUS broadcast.
     */
    private VideoItemEventHandlerCallback callbacks;

    public VideoData video;
    /**
     * Category id attached to every posted button event.
     */
    private String listCategoryID;

    public VideoItemEventHandler(VideoItemEventHandlerCallback callbacks) {
        this.callbacks = callbacks;
        bus = VideoEventBus.get();
    }

    /**
     * Also writes the category into the VideoData itself, so the video object carries it too. A
     * null video makes every button method post nothing.
     */
    public void setVideo(VideoData video, String listCategoryID) {
        this.video = video;
        if(video != null)
            video.catStringID = listCategoryID;
        this.listCategoryID = listCategoryID;
    }

    /**
     * Every button method follows one pattern: build an event of the matching type from video,
     * listCategoryID and callbacks.getSource(), add any extra field, then post it.
     */
    public void cloneVideo() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.CLONE, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    /**
     * The new title travels in the event's title field.
     */
    public void editTitle(String title) {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.EDIT, video, listCategoryID, callbacks.getSource());
            event.title = title;
            bus.post(event);
        }
    }

    public void downloadVideo() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.DOWNLOAD_START, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    public void resumeDownload() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.DOWNLOAD_RESUME, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    public void showDeleteDialog() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.DELETE, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    public void likeVideo() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.LIKE, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    public void unlikeVideo() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.UNLIKE, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    public void openPublishDialog() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.PUBLISH, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    public void openFollowDialog(){
        if( video != null ) {
            VideoButtonEvent event = new VideoButtonEvent( VideoButtonEvent.EventType.FOLLOW,
                                                            video,
                                                            listCategoryID,
                                                            callbacks.getSource()
                                                        );
            bus.post( event );
        }
    }

    public void reportVideo() {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.REPORT, video, listCategoryID, callbacks.getSource());
            bus.post(event);
        }
    }

    /**
     * Posts UNFOCUS with this item's callbacks as the exception and targetUserOpts set. Every
     * handler that receives it calls unfocus, except this one.
     */
    public void setFocused() {
        bus.post(new VideoFocusEvent(VideoFocusEvent.EventType.UNFOCUS, callbacks, true));
    }


    /**
     * This handler's own onVideoFocusEvent ignores STOP_MUSIC_APPS through its default branch.
     */
    public void stopMusicApps() {
        bus.post(new VideoFocusEvent(VideoFocusEvent.EventType.STOP_MUSIC_APPS));
    }

    /**
     * The flag passes through unchanged in the event's firstTime field.
     */
    public void onVideoPlayPressed(boolean firstTime) {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.PLAY, video, listCategoryID, callbacks.getSource());
            event.firstTime = firstTime;
            bus.post(event);
        }
    }

    /**
     * The freeze state goes with the event in its freezeState field.
     */
    public void showFullscreen(VideoFreezeState freezeState) {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.FULLSCREEN, video, listCategoryID, callbacks.getSource());
            event.freezeState = freezeState;
            bus.post(event);
        }
    }

    /**
     * Needs a current video even though it carries only search text; with no video set, nothing is
     * posted.
     */
    public void searchVideos(String searchText) {
        if (video != null) {
            VideoButtonEvent event = new VideoButtonEvent(VideoButtonEvent.EventType.SEARCH, video, listCategoryID, callbacks.getSource());
                event.query = searchText;
            bus.post(event);
        }
    }

    // Otto-related methods
    @Subscribe
    public void onVideoUpdateEvent(VideoUpdateEvent event) {
        // Matching by id rather than by reference lets a separate VideoData instance of the same
        // video reach this item. Other update types fall through with no effect.
        if (video != null && event.video != null && event.video.getId().equals(video.getId())) {
            switch (event.type) {
                case LIKED:
                    callbacks.onVideoLiked(event.success);
                    break;
                case UNLIKED:
                    callbacks.onVideoUnliked(event.success);
                    break;
                case SHARED:
                    callbacks.onShareResponse(event.success);
                    break;
            }
        }
    }


    @Subscribe
    public void onVideoDownloadEvent(VideoDownloadEvent event) {
        // Uses the same id filter as update events, and each download event type maps to one
        // callback.
        if (video != null && event.video != null && event.video.getId().equals(video.getId())) {
            switch (event.type) {
                case STATE_CHANGE:
                    callbacks.setDownloadState(event.status);
                    break;

                case PROGRESS:
                    callbacks.setDownloadProgress(event.percent);
                    break;

                case COMPLETE:
                    // The uri comes from the event's video, which may be a different instance from
                    // the one held here.
                    callbacks.setDownloadedLocalUri(event.video.getLocalUriStr());
                    break;

                case ERROR:
                    callbacks.onDownloadError(event.video.getId(), event.error);
                    break;
            }
        }
    }

    @Subscribe
    public void onVideoFocusEvent(VideoFocusEvent event) {
        // Focus events are not filtered by video, so STOP_PLAYBACK and SCROLL reach every
        // registered handler.
        switch (event.type) {
            case STOP_PLAYBACK:
                callbacks.getVideoController().stopVideo();
                break;

            case SCROLL:
                callbacks.onScroll();
                break;

            case UNFOCUS:
                // A reference comparison: only the handler whose callbacks posted the event skips
                // unfocusing.
                if (callbacks != event.except) {
                    callbacks.unfocus();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Implemented by the owner of this handler. It supplies the source tag and the player
     * controller, and it receives the forwarded results.
     */
    public interface VideoItemEventHandlerCallback {
        IVideoController getVideoController();

        String getSource();

        void onScroll();

        void unfocus();

        void onVideoLiked(boolean success);

        void onVideoUnliked(boolean success);

        void onShareResponse(boolean success);

        void onDownloadError(String videoID, ErrorMessage error);

        void setDownloadState(VideoDownloadState.Status status);

        void setDownloadProgress(int percent);

        void setDownloadedLocalUri(String uri);
    }
}
