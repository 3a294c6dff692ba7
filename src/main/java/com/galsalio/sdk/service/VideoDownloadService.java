/*
 * Runs an Android service that takes save and download commands as start intents, queues them and
 * hands them one at a time to a VideoSaver. Each intent goes from onStartCommand to addRequest,
 * which drops duplicates, starts the request at once when none is current, or appends it to a FIFO
 * queue. Each completion, error or cancel calls processNext to start the next request. VideoSaver
 * callbacks fan out to an optional VideoServiceListener, an optional notification listener and the
 * VideoEventBus, and completion also sends a local broadcast. A static weak reference lets static
 * helpers query the live instance, and the service stops itself once no request is current or
 * queued and no client is bound.
 */
package com.galsalio.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.video.events.VideoDownloadEvent;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.video.VideoDownloadState;
import com.galsalio.sdk.video.VideoDownloadState.Status;
import com.galsalio.sdk.video.VideoSaver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoDownloadService extends Service implements VideoSaver.Callbacks {
    private static final String TAG = DefaultLogger.makeLogTag(VideoDownloadService.class);

    /**
     * ACTION_DOWNLOAD, ACTION_SAVE, ACTION_CANCEL and ACTION_DOWNLOAD_TRANSPARENT_VIDEO are
     * commands read by onStartCommand, ACTION_VIDEO_DOWNLOADED is the completion broadcast, and
     * VideoIntentReceiver filters on ACTION_VIDEO_PROGRESS.
     */
    public static final String ACTION_DOWNLOAD = "com.galsalio.zoobecam.video.ACTION_DOWNLOAD";
    public static final String ACTION_VIDEO_PROGRESS = "com.galsalio.zoobecam.video.ACTION_VIDEO_PROGRESS";
    public static final String ACTION_VIDEO_DOWNLOADED = "com.galsalio.zoobecam.video.ACTION_VIDEO_DOWNLOADED";
    public static final String ACTION_SAVE = "com.galsalio.zoobecam.video.ACTION_SAVE";
    public static final String ACTION_CANCEL = "com.galsalio.zoobecam.video.ACTION_CANCEL";
    public static final String ACTION_DOWNLOAD_TRANSPARENT_VIDEO = "com.galsalio.zoobecam.video.ACTION_DOWNLOAD_TRANSPARENT_VIDEO";

    /**
     * EXTRA_VIDEO_ID rides on every command and on the completion broadcast. EXTRA_VIDEO_URL holds
     * the remote URL in a cancel intent but the local path in the completion broadcast.
     */
    public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
    public static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";
    public static final String EXTRA_PERCENT_DONE = "EXTRA_PERCENT_DONE";

    /**
     * Saver for the current request, replaced by each processRequest; it stays set after its
     * request ends, so cancelDownload also checks mCurRequest.
     */
    private VideoSaver mVideoSaver;

    /**
     * One unit of queued work: downloadOnly picks VideoSaver.downloadVideo over save, and toCache
     * and downloadAlphaLink are passed straight to downloadVideo.
     */
    private static class VideoSaveRequest {
        private String videoId;
        /**
         * Filled in by onDownloadStarted, so it is null until then and events posted earlier carry
         * a null video.
         */
        private VideoData video;
        private String localFile;

        public boolean downloadOnly = false;
        private boolean downloadAlphaLink;
        private boolean toCache;

        /**
         * Save or download into the file from the SDK configuration. If GalsalioContext is not
         * initialized, localFile stays null.
         */
        public VideoSaveRequest(String videoId, Context context, boolean downloadOnly) {
            this.videoId = videoId;
            this.downloadOnly = downloadOnly;

            if (GalsalioContext.isInitialized()) {
                GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();
                localFile = config.generateLocalVideoFile(context, videoId).toString();
            }
        }

        /**
         * Targets the app cache directory as "<videoId>.mp4", so id "abc" gives
         * "<cacheDir>/abc.mp4"; like the other constructor it leaves localFile null when
         * GalsalioContext is not initialized.
         */
        public VideoSaveRequest(String videoId, Context context, boolean downloadOnly, boolean toCache, boolean downloadAlphaLink) {
            this.videoId = videoId;
            this.downloadOnly = downloadOnly;
            this.toCache = toCache;
            this.downloadAlphaLink = downloadAlphaLink;

            if (GalsalioContext.isInitialized()) {
                GalsalioContext.getInstance().getConfiguration();
                File cacheDir = context.getCacheDir();
                localFile = new File(cacheDir, videoId + ".mp4").toString();
            }
        }

        public String getLocalFile() {
            return localFile;
        }

        /**
         * Requests match by video id and alpha flag, so the save and download flags are ignored. A
         * null id on either side never matches.
         */
        public boolean requestEquals(VideoSaveRequest req) {
            return videoId != null && req.videoId != null ? videoId.equals(req.videoId) && downloadAlphaLink == req.downloadAlphaLink : false;
        }

        public String getVideoId() {
            return videoId;
        }

        public VideoData getVideo() {
            return video;
        }

        public void setVideo(VideoData video) {
            this.video = video;
        }

    }

    /**
     * Pending requests in arrival order, excluding the current one; processNext always takes index
     * 0.
     */
    private List<VideoSaveRequest> mRequestQueue = new ArrayList<VideoSaveRequest>();
    /**
     * Request currently handled by mVideoSaver. Null means idle, and addRequest then starts a new
     * request immediately instead of queueing it.
     */
    private VideoSaveRequest mCurRequest;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; while true, stopIfUnused keeps the
     * service alive even with no work.
     */
    private boolean isBound = false;
    private VideoNotificationListener mNotificationListener;
    private VideoServiceListener listener;
    /**
     * Set in onCreate so the static getters can reach the running instance; once the reference is
     * cleared they report NONE and 0.
     */
    private static WeakReference<VideoDownloadService> serviceRef;

    /**
     * The video must be non-null because its id is read here; only the id travels in the intent.
     */
    public static Intent getSaveIntent(Context context, VideoData video) {
        Intent intent = new Intent(context, VideoDownloadService.class);

        intent.setAction(ACTION_SAVE);
        intent.putExtra(EXTRA_VIDEO_ID, video.getId());

        return intent;
    }

    public static Intent getResumeDownloadIntent(Context context, VideoData video) {
        Intent intent = new Intent(context, VideoDownloadService.class);

        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_VIDEO_ID, video.getId());

        return intent;
    }

    public static Intent getCancelIntent(Context context, VideoData video) {
        Intent intent = new Intent(context, VideoDownloadService.class);

        intent.setAction(ACTION_CANCEL);
        intent.putExtra(EXTRA_VIDEO_ID, video.getId());
        // The remote URL is added here, but cancelDownload matches by id alone.
        intent.putExtra(EXTRA_VIDEO_URL, video.getRemoteFinalVideoUrl());

        return intent;
    }

    @Override
    public void onCreate() {
        DefaultLogger.d(TAG, "onCreate");
        super.onCreate();

        serviceRef = new WeakReference<VideoDownloadService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnValue;
        // A null intent is logged and answered with START_NOT_STICKY, so the system is not asked
        // to redeliver it.
        if (intent == null) {
            DefaultLogger.e(TAG, "onStartCommand - intent is null!", new IllegalArgumentException("onStartCommand Intent is null!"));
            returnValue = Service.START_NOT_STICKY;
        } else {
            // An uninitialized context is only logged; the action still runs, and the request
            // constructors then leave localFile null.
            if (!GalsalioContext.isInitialized()) {
                DefaultLogger.e(TAG, "onStartCommand - not initialized!", new IllegalArgumentException("onStartCommand - not initialized!"));
            }
            String action = intent.getAction();
            DefaultLogger.i(TAG, "onStartCommand - " + action);

            // An intent has one action, so at most one of these branches runs; an unknown action
            // does nothing but still gets START_REDELIVER_INTENT.
            if (ACTION_DOWNLOAD.equals(action)) {
                downloadVideo(intent.getStringExtra(EXTRA_VIDEO_ID));
            }

            if (ACTION_CANCEL.equals(action)) {
                cancelDownload(intent.getStringExtra(EXTRA_VIDEO_ID));
            }

            if (ACTION_SAVE.equals(action)) {
                saveVideo(intent.getStringExtra(EXTRA_VIDEO_ID));
            }

            if (ACTION_DOWNLOAD_TRANSPARENT_VIDEO.equals(action)) {
                downloadTransparentVideoData(intent.getStringExtra(EXTRA_VIDEO_ID));
            }

            // redeliver the start intent if the service gets killed
            returnValue = Service.START_REDELIVER_INTENT;

        }
        return returnValue;

    }

    private void saveVideo(String videoId) {
        DefaultLogger.d(TAG, "saveVideo video=" + videoId);

        // A null id is ignored here, whereas downloadVideo queues it; a null-id request never
        // counts as a duplicate, because requestEquals rejects null ids.
        if (videoId != null) {
            VideoSaveRequest request = new VideoSaveRequest(videoId, this, false);
            addRequest(request);
        }
    }

    private void downloadVideo(String videoId) {
        DefaultLogger.d(TAG, "downloadVideo video=" + videoId);

        VideoSaveRequest request = new VideoSaveRequest(videoId, this, true);
        addRequest(request);

    }

    private void downloadTransparentVideoData(String videoId) {
        DefaultLogger.d(TAG, "downloadVideo video=" + videoId);
        // The two requests differ only in downloadAlphaLink, so the duplicate check keeps both.
        // The plain video is started or queued first, so the alpha link is processed after it.
        VideoSaveRequest request = new VideoSaveRequest(videoId, this, true, true, false);
        addRequest(request);
        //we also need to download alpha link in this case
        VideoSaveRequest requestAlphaLink = new VideoSaveRequest(videoId, this, true, true, true);
        addRequest(requestAlphaLink);
    }

    /**
     * With nothing current or queued, the call only tries to stop the service. Otherwise it drops
     * the first queued request with this id, and if the current request has the id, it also
     * cancels the saver and moves on.
     */
    private void cancelDownload(String videoId) {
        if (mCurRequest != null || mRequestQueue.size() > 0) {
            DefaultLogger.d(TAG, "Cancelling video : " + videoId + " - " + (mCurRequest == null ? null : mCurRequest.getVideoId()));
            if (videoId != null) {

                VideoSaveRequest match = null;
                // Only the first match is removed, so for a queued transparent-video pair sharing
                // one id the second entry stays queued.
                for (VideoSaveRequest request : mRequestQueue) {
                    if (videoId.equals(request.getVideoId())) {
                        match = request;
                        break;
                    }
                }

                if (match != null) {
                    DefaultLogger.d(TAG, "removing task from queue");
                    mRequestQueue.remove(match);
                }

                // mCurRequest is not cleared before processNext; processNext either overwrites it
                // with the queue head or sets it to null.
                if (mVideoSaver != null && mCurRequest != null && mCurRequest.getVideoId() != null && mCurRequest.getVideoId().equals(videoId)) {
                    DefaultLogger.d(TAG, "cancelling current task");
                    mVideoSaver.cancel();
                    notifyDownloadCancelled(mCurRequest);
                    processNext();
                }

            }
        } else {
            stopIfUnused();
        }
    }


    /**
     * A request counts as a duplicate if it matches the current request or any queued one.
     */
    private boolean isDuplicateRequest(VideoSaveRequest request) {
        if (requestEquals(request, mCurRequest)) {
            return true;
        }

        for (VideoSaveRequest req : mRequestQueue) {
            if (requestEquals(request, req)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Either side null gives false, so an idle mCurRequest never matches anything.
     */
    private boolean requestEquals(VideoSaveRequest req1, VideoSaveRequest req2) {
        return req1 != null && req2 != null ?
                req1.requestEquals(req2)
                : false;
    }

    /**
     * A duplicate is dropped silently, with no listener callback, so the caller only sees events
     * from the earlier matching request.
     */
    private void addRequest(VideoSaveRequest request) {
        if (isDuplicateRequest(request)) {
            DefaultLogger.w(TAG, "Duplicate request -- exiting");
            return;
        }
        if (mCurRequest == null) {
            processRequest(request);
        } else {
            DefaultLogger.d(TAG, "Request queued");
            mRequestQueue.add(request);
        }

    }

    /**
     * Called after completion, error or cancel: it starts the queue head, or it marks the service
     * idle and stops it when no client is bound.
     */
    private void processNext() {
        if (mRequestQueue.size() > 0) {
            processRequest(mRequestQueue.remove(0));
        } else {
            mCurRequest = null;
            stopIfUnused();
        }
    }

    /**
     * Each request gets a fresh VideoSaver, with this service as both its context and its
     * callbacks, and a progress counter reset to 0.
     */
    private void processRequest(VideoSaveRequest request) {
        DefaultLogger.d(TAG, "processRequest : " + request.getVideoId());
        mCurRequest = request;
        curPercent = 0;
        mVideoSaver = new VideoSaver(this, this);
        if (request.downloadOnly) {
            mVideoSaver.downloadVideo(request.getVideoId(), request.toCache, request.downloadAlphaLink);
        } else {
            mVideoSaver.save(request.getVideoId());
        }
    }

    /**
     * Last reported percent (0 to 100) of the current request; it throttles progress reports and
     * is what getDownloadPercent returns.
     */
    int curPercent = 0;

    // callbacks from VideoSaver
    @Override
    public void onDownloadStarted(VideoData video) {
        // A callback arriving with no current request is only logged.
        if (mCurRequest != null) {
            DefaultLogger.i(TAG, "onDownloadStarted req=" + mCurRequest.videoId + " - video?=" + (video != null));
            mCurRequest.setVideo(video);

            notifyDownloadStarted(mCurRequest);
        } else {
            DefaultLogger.w(TAG, "onDownloadStarted request is null");
        }
    }

    @Override
    public void onDownloadProgress(float percent) {
        if (mCurRequest != null) {
            notifyDownloadProgress(mCurRequest, percent);
        }
    }

    /**
     * Reports state NONE through notifyDownloadCancelled, then the error to the listener and the
     * bus, then clears the current request and starts the next one.
     */
    @Override
    public void onSaveError(ErrorMessage error) {
        DefaultLogger.e(TAG, "onSaveError");
        notifyDownloadCancelled(mCurRequest);

        // API callback
        if (listener != null) {
            listener.onDownloadError(mCurRequest.getVideoId(), error);
        }
        VideoEventBus.get().post(new VideoDownloadEvent(mCurRequest.getVideo(), error));
        mCurRequest = null;
        processNext();
    }

    @Override
    public void onSaveComplete(String localUriStr) {
        DefaultLogger.i(TAG, "onSaveComplete");

        // Completion is reported before mCurRequest is cleared, because notifyDownloadComplete
        // reads the id and video from it.
        notifyDownloadComplete(mCurRequest, localUriStr);
        mCurRequest = null;
        processNext();
    }

    @Override
    public void onStateChanged(Status state) {
        if (mCurRequest != null) {
            // API callback
            if (listener != null) {
                listener.onDownloadStateChanged(mCurRequest.getVideoId(), state);
            }
            // Each state change from the saver goes to both the API listener and the event bus,
            // but only while a request is current.
            VideoEventBus.get().post(new VideoDownloadEvent(mCurRequest.getVideo(), state));
        }
    }

    // Notifying
    private void notifyDownloadStarted(VideoSaveRequest request) {
        if (request != null) {
            DefaultLogger.i(TAG, "downloadStarted " + request.getVideoId());
            // The listener is fetched lazily from getNotificationListener, which returns null in
            // this class, so notifications appear only when a subclass overrides it.
            if (mNotificationListener == null) {
                mNotificationListener = getNotificationListener();
            }

            if (mNotificationListener != null) {
                mNotificationListener.onDownloadStarted(request.getVideo());
            }
        }
    }

    private void notifyDownloadProgress(VideoSaveRequest request, float percent) {
        // Reports only when the integer percent moves into another block of 4. With curPercent 35,
        // a value of 0.37 gives 37, and 35/4=8 differs from 37/4=9, so it reports and stores 37; a
        // later 0.39 gives 39/4=9 and is skipped. The first report comes at 4%.
        int percentInt = (int)(percent * 100);
        if ((curPercent / 4) != (percentInt / 4)) {
            curPercent = percentInt;
            if (mNotificationListener != null && request != null) {
                mNotificationListener.onDownloadProgress(request.getVideo(), percentInt);
            }

            // API Callback
            if (request != null) {
                if (listener != null) {
                    listener.onDownloadProgress(request.getVideoId(), percentInt);
                }
                VideoEventBus.get().post(new VideoDownloadEvent(VideoDownloadEvent.EventType.PROGRESS, request.getVideo(), percentInt));
            }
        }
    }

    private void notifyDownloadComplete(VideoSaveRequest request, String localUri) {
        if (request != null) {
            if (listener != null) {
                listener.onDownloadComplete(request.getVideoId(), localUri);
            }
            VideoEventBus.get().post(new VideoDownloadEvent(VideoDownloadEvent.EventType.COMPLETE,request.getVideo()));
            // Local-only broadcast that VideoIntentReceiver's filter matches, carrying the id and
            // the local path.
            Intent intent = new Intent(ACTION_VIDEO_DOWNLOADED);
            intent.putExtra(EXTRA_VIDEO_ID, request.getVideoId());
            intent.putExtra(EXTRA_VIDEO_URL, localUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // The save timer is stopped and tracked only if it is running for this same video id
            // and the context is initialized.
            AdjustEvent saveEvent = AdjustEvent.SAVE_TIME;

            if (GalsalioContext.isInitialized() && saveEvent.isTimerActive() && saveEvent.timerId != null && saveEvent.timerId.equals(request.getVideoId())) {
                saveEvent.stopTimer();
                GalsalioContext.tracker().trackAdjust(saveEvent);
            }

            if (request.getVideo() == null) {
                DefaultLogger.w(TAG, "notifyDownloadComplete request.video is null!");
            } else {
                if (mNotificationListener != null) {
                    mNotificationListener.onDownloadComplete(request.getVideo());
                    // The listener is dropped after each completion, so the next onDownloadStarted
                    // fetches a fresh one.
                    mNotificationListener = null;
                } else {
                    DefaultLogger.e(TAG, "notifyDownloadComplete mNotificationListener is null");
                }
            }

        } else {
            DefaultLogger.w(TAG, "notifyDownloadComplete request is null!");
        }
    }

    private void notifyDownloadCancelled(VideoSaveRequest request) {
        if (listener != null) {
            // State NONE tells listeners that the video is no longer downloading; the same value
            // is used for a user cancel and for a save error.
            listener.onDownloadStateChanged(request.getVideoId(), VideoDownloadState.Status.NONE);
        }
        VideoEventBus.get().post(new VideoDownloadEvent(mCurRequest.getVideo(), VideoDownloadState.Status.NONE));

        if (mNotificationListener != null && request != null) {
            mNotificationListener.onDownloadCancelled(request.getVideo());
        }
    }

    protected VideoNotificationListener getNotificationListener() {
        return null;
    }

    /**
     * In-process binder that returns the service itself, so bound clients can call its public
     * query methods directly.
     */
    public class VideoDownloadBinder extends Binder {
        public VideoDownloadService getService() {
            return VideoDownloadService.this;
        }
    }

    private VideoDownloadBinder binder = new VideoDownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        DefaultLogger.i(TAG, "onBind");
        isBound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        isBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DefaultLogger.i(TAG, "onUnbind");
        isBound = false;
        stopIfUnused();
        // Returning false means later binds go through onBind rather than onRebind.
        return false;
    }

    public void setListener(VideoServiceListener listener) {
        this.listener = listener;
    }

    public void removeListener(VideoServiceListener listener) {
        // The listener is cleared only if it is the same instance, so a stale client cannot remove
        // a newer one.
        if (this.listener == listener) this.listener = null;
    }

    public boolean isDownloading(String videoId) {
        if (videoId != null) {
            if (mCurRequest != null && videoId.equals(mCurRequest.getVideoId())) {
                return true;
            } else {
                for (VideoSaveRequest request : mRequestQueue) {
                    if (videoId.equals(request.getVideoId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The current request reports the saver's live status, a queued one reports QUEUED, and
     * anything else reports NONE.
     */
    public Status getDownloadState(String videoId) {
        if (videoId == null) {
            return VideoDownloadState.Status.NONE;
        }

        if (mCurRequest != null && videoId.equals(mCurRequest.getVideoId())) {
            return mVideoSaver.getStatus();
        } else {
            for (VideoSaveRequest request : mRequestQueue) {
                if (videoId.equals(request.getVideoId())) {
                    return VideoDownloadState.Status.QUEUED;
                }
            }
        }

        return VideoDownloadState.Status.NONE;
    }

    /**
     * The current request comes first, then queue order. The list can hold the same id twice, as
     * with a transparent-video pair, or a null id.
     */
    public List<String> getDownloadingIds() {
        List<String> ids = new ArrayList<String>();

        if (mCurRequest != null) {
            ids.add(mCurRequest.getVideoId());
        }

        for (VideoSaveRequest request : mRequestQueue) {
            ids.add(request.getVideoId());
        }

        return ids;
    }

    /**
     * Only the current request has progress; queued and unknown ids report 0.
     */
    public int getDownloadPercent(String videoId) {
        if (mCurRequest != null && videoId != null && videoId.equals(mCurRequest.getVideoId())) {
            return curPercent;
        }

        return 0;

    }

    public static Status getDownloadStateFromService(String videoId) {
        if (serviceRef == null || serviceRef.get() == null) {
            return VideoDownloadState.Status.NONE;
        }

        return serviceRef.get().getDownloadState(videoId);
    }

    public static int getDownloadPercentFromService(String videoId) {
        if (serviceRef == null || serviceRef.get() == null) {
            return 0;
        }

        return serviceRef.get().getDownloadPercent(videoId);
    }


    // stop the service when nothing is pending and no client is bound
    private void stopIfUnused() {
        // Called when the queue drains, on unbind, and when a cancel finds nothing to cancel.
        boolean shouldQuit = mCurRequest == null && mRequestQueue.size() == 0 && !isBound;
        DefaultLogger.i(TAG, "stopIfUnused " + shouldQuit);
        if (shouldQuit) {
            stopSelf();
        }
    }

    /**
     * Per-video hooks, with percentDone as an integer from 0 to 100.
     */
    public interface VideoNotificationListener {
        public void onDownloadStarted(VideoData video);
        public void onDownloadProgress(VideoData video, int percentDone);
        public void onDownloadComplete(VideoData video);
        public void onDownloadCancelled(VideoData video);
    }

    /**
     * API callbacks keyed by video id; setListener keeps a single listener and replaces any
     * earlier one.
     */
    public interface VideoServiceListener {
        public void onDownloadProgress(String videoId, int percentDone);
        public void onDownloadError(String videoId, ErrorMessage error);
        public void onDownloadComplete(String videoId, String videoPath);
        public void onDownloadStateChanged(String videoId, Status state);
    }
}
