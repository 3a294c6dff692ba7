/*
 * Downloads a finished video to device storage, registers it with the media scanner and records
 * the resulting URI, reporting progress and outcome through Callbacks. save loads the video record
 * and takes its final download URL from the database, from a link already received over network
 * events, or by parking the record until the current job's final link arrives or a timer fires.
 * The download runs as a FileDownloadTask; on success a MediaStoreTask scans the file, stores its
 * URI in the video table and starts the location save. Status moves WAITING_FOR_URL, DOWNLOADING,
 * MEDIA_SCAN, then back to NONE.
 */
package com.galsalio.sdk.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.VideoDatabaseHelper.IVideoReadCallback;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.network.download.FileDownloadRequest;
import com.galsalio.sdk.network.download.FileDownloadTask;
import com.galsalio.sdk.network.download.IFileDownloadListener;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEvent.EventType;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.utils.TimerUtil;
import com.galsalio.sdk.video.VideoDownloadState.Status;

import java.io.File;

public class VideoSaver implements IFileDownloadListener, INetworkEventListener {
    private static final String TAG = "Galsalio.Download.VideoSaver";
    private Context context;
    private String videoId;
    private Callbacks listener;
    private NetworkBroadcastInterface networkReceiver;
    /**
     * Set by cancel and cleared by save; onVideoLoaded and onHDVideo check it so late database or
     * network callbacks do nothing after a cancel.
     */
    private boolean isCancelled;
    /**
     * Started only while a loaded video is parked for its final link; when it fires, onHDTimeout
     * reports the failure.
     */
    private TimerUtil hdTimeout = new TimerUtil(10000, 1);
    /**
     * True only after listenForHD found the current job waiting for HD; lets onVideoLoaded choose
     * between parking the video and failing at once.
     */
    private boolean isListeningForHD = false;
    private FileDownloadTask downloadTask;
    /**
     * Non-null means the record loaded without a final URL and now waits for onHDVideo or the
     * timer; isWaitingForHD reads it.
     */
    private VideoData videoWaitingForHD;
    /**
     * Holds a final link that arrived over network events before the database read finished, for
     * onVideoLoaded to use.
     */
    private String jobFinalUrl;

    private VideoLocationSaver locationSaver;

    private Status status = Status.NONE;

    protected static String location;
    protected static double lat;
    protected static double lon;

    public VideoSaver(Context context, Callbacks listener) {
        this.context = context;
        locationSaver = new VideoLocationSaver(context);

        this.listener = listener;
    }

    /**
     * Resets per-save state first so a reused saver carries no earlier link or parked video.
     * stopListenForHD runs before listenForHD to drop any earlier registration and timer, and
     * listening starts before the database read so a link arriving during the read lands in
     * jobFinalUrl.
     */
    public void save(String videoId) {
        DefaultLogger.i(TAG, "save - videoId=" + videoId);
        isCancelled = false;
        this.videoId = videoId;
        jobFinalUrl = null;
        videoWaitingForHD = null;

        setStatus(Status.WAITING_FOR_URL);
        locationSaver.prepareLocation();

        stopListenForHD();
        listenForHD();
        loadVideo(videoId);
    }

    public void cancel() {
        DefaultLogger.i(TAG, "cancel");
        isCancelled = true;

        setStatus(Status.NONE);

        // cancel(false) asks the running download to stop without interrupting its thread; ending
        // listening and the timer keeps an HD error from following.
        if (downloadTask != null) {
            downloadTask.cancel(false);
        }
        stopListenForHD();
    }

    private void loadVideo(String videoId) {
        DefaultLogger.d(TAG, "loadVideo");

        VideoDatabaseHelper.getVideo(context, videoId, new IVideoReadCallback() {

            @Override
            public void onVideo(VideoData video) {
                onVideoLoaded(video);
            }
        });
    }

    /**
     * Synchronized with onHDVideo so a link and the database result cannot interleave: whichever
     * comes second sees the other's outcome. Sources are tried in order: database URL, early job
     * link, waiting if listening, otherwise an error.
     */
    private synchronized void onVideoLoaded(VideoData video) {
        if (isCancelled) {
            DefaultLogger.d(TAG, "onVideoLoaded - isCancelled");
            return;
        }

        if (video == null) {
            DefaultLogger.e(TAG, "onVideoLoaded - video is null!");
            stopListenForHD();
            listener.onSaveError(ErrorMessage.VIDEO_PLAY_FAIL);
        } else if (video.getRemoteFinalVideoUrl() != null) {
            DefaultLogger.i(TAG, "onVideoLoaded - downloading with url from database - " + video.getRemoteFinalVideoUrl());
            stopListenForHD();
            downloadVideo(video, false, false);
        } else if (jobFinalUrl != null) {
            DefaultLogger.i(TAG, "onVideoLoaded - downloading with url from job - " + jobFinalUrl);
            stopListenForHD();
            video.setFinalVideoUrl(jobFinalUrl);
            downloadVideo(video, false, false);
        } else if (isListeningForHD) {
            DefaultLogger.i(TAG, "onVideoLoaded - continue waiting for job");

            // Parking the video makes isWaitingForHD true, so onHDVideo downloads it directly and
            // onHDTimeout reports an error if the timer fires first.
            videoWaitingForHD = video;
            hdTimeout.startTimer(new TimerUtil.TimerCallback() {
                @Override
                public void onTimer(int count, boolean isLastTime) {
                    onHDTimeout();
                }
            });
        } else {
            DefaultLogger.e(TAG, "onVideoLoaded - missing HD! - no HD url available and not waiting for HD from current job");
            listener.onSaveError(ErrorMessage.JOB_INVALID_HD_LINK);
        }
    }


    private void listenForHD() {
        JobStateManager jobState = JobManager.getCurrentJobState();

        // Without a job waiting for HD, isListeningForHD stays false, so a video lacking a final
        // URL fails immediately in onVideoLoaded.
        if (!jobState.isWaitingForHD()) {
            DefaultLogger.w(TAG, "listenForHD - cannot listen for HD since there is no job in progress");
            return;
        }

        isListeningForHD = true;

        DefaultLogger.i(TAG, "listenForHD");

        // The receiver is created once and reused across saves; only this listener is added and
        // removed.
        if (networkReceiver == null) {
            networkReceiver = new NetworkBroadcastInterface(context);
        }

        networkReceiver.addListener(this);
    }

    private void onHDTimeout() {
        DefaultLogger.d(TAG, "onHDTimeout");
        // Captured before stopListenForHD clears the parked video; read afterwards it would always
        // be false and no error would be reported.
        boolean wasWaitingForHD = isWaitingForHD();
        stopListenForHD();
        if (wasWaitingForHD && listener != null) {
            listener.onSaveError(ErrorMessage.JOB_INVALID_HD_LINK);
        }
    }

    /**
     * Called on every exit from waiting; clears registration, parked video, flag and timer
     * together so none outlives the others.
     */
    private void stopListenForHD() {
        if (networkReceiver != null) {
            networkReceiver.removeListener(this);
        }
        videoWaitingForHD = null;
        isListeningForHD = false;
        hdTimeout.stopTimer();
    }

    private boolean isWaitingForHD() {
        return videoWaitingForHD != null;
    }

    @Override
    public void onNetworkEvent(EventType type, NetworkEvent event) {
        DefaultLogger.d(TAG, "onNetworkEvent event=" + type + "  id=" + videoId + " / " + event.jobId);

        // The video id is compared with the event's job id, so only events for the job producing
        // this video are handled; other event types are ignored.
        if (TextUtils.equals(videoId, event.jobId)) {
            if (type == EventType.ON_JOB_LINK_FINAL) {
                onHDVideo(videoId, event.videoUrl);
            } else if (type == EventType.ON_ERROR) {
                onHDError(new ErrorMessage(event.error));
            }
        }
    }

    private synchronized void onHDVideo(String videoId, String link) {
        DefaultLogger.i(TAG, "onHDVideo - link=" + link + "  isCancelled - " + isCancelled);

        if (!isCancelled) {
            // A parked video is downloaded at once; otherwise the link is kept for onVideoLoaded.
            // stopListenForHD comes after downloadVideo because it nulls videoWaitingForHD.
            if (isWaitingForHD()) {
                videoWaitingForHD.setFinalVideoUrl(link);
                downloadVideo(videoWaitingForHD, false, false);
            } else {
                jobFinalUrl = link;
            }

            stopListenForHD();
        }
    }

    private void onHDError(ErrorMessage error) {
        DefaultLogger.e(TAG, "onHDError - isCancelled=" + isCancelled);
        // Ending listening first stops the timer and clears the parked video, so onHDTimeout
        // cannot add a second error.
        stopListenForHD();
        listener.onSaveError(error);
    }


    /**
     * Re-reads the record so callers need only an id; the final URL must already be stored,
     * otherwise onSaveError gets JOB_INVALID_HD_LINK.
     */
    public void downloadVideo(final String videoId, final boolean toCache, final boolean downloadAlphaVideo) {
        VideoDatabaseHelper.getVideo(context, videoId, new IVideoReadCallback() {
            @Override
            public void onVideo(VideoData video) {
                if (video == null || video.getRemoteFinalVideoUrl() == null) {
                    DefaultLogger.e(TAG, "downloadVideo: download called but video final url is null");
                    if (listener != null) {
                        listener.onSaveError(ErrorMessage.JOB_INVALID_HD_LINK);
                    }
                } else {
                    downloadVideo(video, toCache, downloadAlphaVideo);
                }
            }
        });
    }

    /**
     * With toCache, id v42 becomes v42.mp4, or v42_alpha.mp4 for the alpha track, in the cache
     * directory; otherwise the configured local video file is used. The video rides on the request
     * tag so MediaStoreTask can recover it.
     */
    private void downloadVideo(VideoData video, boolean toCache, boolean downloadAlphaVideo) {
        String src;
        if (downloadAlphaVideo) {
            src = video.getAlphaUrl();
        } else {
            src = video.getRemoteFinalVideoUrl();
        }

        File localFile;
        if (toCache) {
            if (downloadAlphaVideo) {
                localFile = new File(context.getCacheDir(), video.getId() + "_alpha.mp4");
            } else {
                localFile = new File(context.getCacheDir(), video.getId() + ".mp4");
            }
        } else {
            localFile = GalsalioContext.config().generateLocalVideoFile(context, video.getId());
        }

        FileDownloadRequest task = new FileDownloadRequest(src, localFile, false);
        task.setTag(video);
        DefaultLogger.d(TAG, "downloadVideo src=" + src + "  dst=" + localFile.toString());

        // Status and onDownloadStarted fire before the task is queued, so listeners see
        // DOWNLOADING before any progress.
        setStatus(Status.DOWNLOADING);

        if (listener != null) {
            listener.onDownloadStarted(video);
        }

        downloadTask = new FileDownloadTask(this);
        // Runs on AsyncTask's shared thread pool rather than the default serial executor, so it
        // can proceed alongside other tasks.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
    }


    @Override
    public void onDownloadComplete(FileDownloadRequest task) {
        downloadTask = null;
        // Every successful download, cached or not, goes on to the media scan; a failure reports a
        // null error, so listeners must handle null.
        if (task.success) {
            addToMediaStore(task);
        } else {
            DefaultLogger.e(TAG, "onDownloadComplete - failed ");
            if (listener != null) {
                listener.onSaveError(null);
            }
        }
    }

    @Override
    public void onDownloadProgress(FileDownloadRequest task, float progress) {
        if (listener != null) {
            listener.onDownloadProgress(progress);
        }
    }


    /**
     * Runs the scan and database write off the main thread, then reports on the main thread in
     * onPostExecute. An interrupt ends the wait for the scanner early and can leave scannedUri
     * null, which falls back to the file path.
     */
    private class MediaStoreTask extends AsyncTask<FileDownloadRequest, Void, FileDownloadRequest> implements MediaScannerConnection.OnScanCompletedListener {

        private String uriToSave;
        private Uri scannedUri;
        private boolean scanned;
        private String localFile;
        private VideoData video;

        @Override
        protected FileDownloadRequest doInBackground(FileDownloadRequest... datas) {
            FileDownloadRequest task = datas[0];

            video = (VideoData) task.getTag();
            localFile = task.localFile.getAbsolutePath();

            if (video == null || video.getId() == null || localFile == null) {
                DefaultLogger.e(TAG, "Cannot add to mediastore - video or path is null!");
            } else {
                addVideoToMediaStore();
            }

            return task;
        }

        private String generateFilenameFromTitle(String title) {
            // Example: title "  My Trip: Day 1! " trims and drops punctuation to My Trip Day
            // 1.mp4; a title of only punctuation gives .mp4.
            title = title.trim();
            title = title.replaceAll("[^A-Za-z0-9_ ]+", "");
            String filename = title + ".mp4";
            return filename;
        }

        private void addVideoToMediaStore() {
            DefaultLogger.d(TAG, "addVideoToMediaStore - " + localFile);
            String[] paths = {localFile};
            String[] mimeTypes = {"video/mp4"};

            // The scanner reports through onScanCompleted, which wakes the wait below (also when
            // it reports before the wait starts).
            MediaScannerConnection.scanFile(context, paths, mimeTypes, this);
            // Block this background thread until the scanner reports back.
            synchronized (this) {
                try {
                    while (!scanned) this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handleScanComplete();
        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            DefaultLogger.i(TAG, "onScanCompleted - path=" + s + "  uri=" + uri);
            scannedUri = uri;
            synchronized (this) {
                scanned = true;
                this.notify();
            }
        }

        private void handleScanComplete() {
            DefaultLogger.d(TAG, "handleScanCompleted");

            // Without a content URI no metadata is written and the absolute file path is stored
            // instead, so the saved string may be either form.
            if (scannedUri == null) {
                uriToSave = localFile;
                DefaultLogger.w(TAG, "Scanned uri is null, not adding to media store, storing video url directly - " + localFile);
            } else {
                uriToSave = scannedUri.toString();
                addMetaDataToUri(scannedUri);
            }

            video.setLocalUriStr(uriToSave);
            saveMediaUri(video.getId(), uriToSave);
        }

        private void addMetaDataToUri(Uri uri) {
            DefaultLogger.d(TAG, "addMetaDataToUri - " + video.getTitle());

            // A non-empty title sets both TITLE and a DISPLAY_NAME derived from it; the row count
            // from the update is only logged.
            if (TextUtils.isEmpty(video.getTitle())) {
                DefaultLogger.w(TAG, "addMetaDataToUri - title is empty, skipping");
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, video.getTitle());

                try {
                    String filename = generateFilenameFromTitle(video.getTitle());
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                    DefaultLogger.d(TAG, "addMetaDataToUri filename=" + filename);
                } catch (NullPointerException e) {
                    DefaultLogger.w(TAG, "addMetaDataToUri - Could not generate filename");
                }

                int rows = context.getContentResolver().update(uri, values, null, null);
                DefaultLogger.d(TAG, "addMetaDataToUri rows=" + rows);
            }
        }

        private void saveMediaUri(String videoId, String uri) {
            DefaultLogger.d(TAG, "saveMediaUri");

            ContentValues values = new ContentValuesBuilder()
                    .put("localUri", uri)
                    .get();

            // Writes the localUri column through the content resolver; SQL errors are logged and
            // not rethrown, so the save still completes.
            if (videoId == null) {
                DefaultLogger.e(TAG, "video database update failed - video id is null");
            } else {
                try {
                    int ret = context.getContentResolver().update(GalsalioTable.Video.buildVideoUri(videoId, context), values, null, null);
                    DefaultLogger.i(TAG, "video database updated - id=" + videoId + "  uri=" + uri + " rows=" + ret);
                } catch (SQLException e) {
                    DefaultLogger.e(TAG, "video database update failed - " + videoId);
                }
            }
        }

        @Override
        protected void onPostExecute(FileDownloadRequest task) {
            locationSaver.saveVideoLocation(video.getId());
            onVideoAddedToMediaStore(uriToSave);
        }
    }

    private void addToMediaStore(FileDownloadRequest task) {
        // MEDIA_SCAN is reported before the scan task starts; execute uses AsyncTask's default
        // serial executor.
        setStatus(Status.MEDIA_SCAN);
        MediaStoreTask scanTask = new MediaStoreTask();
        scanTask.execute(task);
    }

    /**
     * Called from MediaStoreTask.onPostExecute; reports completion before resetting status to
     * NONE.
     */
    public void onVideoAddedToMediaStore(String uri) {
        if (listener != null) {
            listener.onSaveComplete(uri);
        }
        setStatus(Status.NONE);
    }


    public Status getStatus() {
        return status;
    }

    protected void setStatus(Status status) {
        // Skips only when both the new and current status are NONE; any other call, even repeating
        // DOWNLOADING, updates the field and notifies the listener.
        if (status != Status.NONE || status != this.status) {
            this.status = status;
            if (listener != null) {
                listener.onStateChanged(status);
            }
        }
    }


    /**
     * onStateChanged follows each reported status change and onDownloadStarted precedes progress.
     * A successful save ends with onSaveComplete, given a content URI or a file path; failures go
     * to onSaveError, whose argument can be null.
     */
    public interface Callbacks {
        void onDownloadStarted(VideoData pendingVideo);

        void onDownloadProgress(float progress);

        void onStateChanged(Status status);

        void onSaveComplete(String uriString);

        void onSaveError(ErrorMessage error);
    }
}
