/*
 * Adds save and send-to-messenger buttons to the video detail screen and runs the save of a newly
 * created video. newInstance fixes the button mode, and both buttons lead to onSave, which checks
 * the storage permission, the processing flag and the video's state before saving. doSave runs an
 * asynchronous chain: title and tags are written first, then the video is flagged for download in
 * the database, then onSaveComplete clears the processing flag and calls the listener. A failure
 * at either write step clears the processing flag and stops the chain, so the user can try again.
 */
package com.galsalio.sdk.ui.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

public class VideoPreviewFragment extends VideoDetailFragment {
    private Button mSaveButton;
    private View mFbShareLayout;
    private View mShareOnFbButton;

    /**
     * The mode is stored in the fragment arguments, so it must be set before the fragment is
     * attached.
     */
    public static VideoPreviewFragment newInstance(int buttonMode) {
        VideoPreviewFragment f = new VideoPreviewFragment();
        f.setButtonMode(buttonMode);
        return f;
    }

    @Override
    protected View onChildCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_video_detail, container, false);
        mSaveButton = (Button) v.findViewById(R.id.videodetail_saveBtn);
        mShareOnFbButton = v.findViewById(R.id.messenger_send_button);
        mFbShareLayout = v.findViewById(R.id.fb_msn_share_button);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onSave();
            }
        });

        if (mShareOnFbButton != null) {
            // The messenger button uses the same save path as the save button.
            mShareOnFbButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    onSave();
                }
            });
        }

        GalsalioContext.tracker().sendView(TrackingInfo.Screen.PREVIEW.name());
        return v;
    }

    protected void onSave() {
        // The permission check comes first; when it fails, a request is posted on the bus with
        // this class name, and the save does not continue in this call.
        if (needsWriteStoragePermissions()) {
            // check required permission
            GalsalioContext.getInstance().getBusInstance().post(new RequestPermissionEvent(RequestPermissionEvent.Type.WRITE_STORAGE, VideoPreviewFragment.class.getName()));
        } else if (getmIsProcessing()) {
            DefaultLogger.w(TAG, "onSave - Already processing ...");
        } else if (!getVideo().isCreatedOnDevice()) {
            DefaultLogger.e(TAG, "Only user created videos can be saved or published.");
        } else if (mGalsalioVideoController == null) {
            DefaultLogger.e(TAG, "ERROR: mGalsalioVideoController is null.");
        } else if (getVideo().isSaved()) {
            DefaultLogger.e(TAG, "VideoData is already saved!");
        } else {
            doSave();
        }
    }

    /**
     * Start an async save operation.
     */
    private void doSave() {
        DefaultLogger.d(TAG, "doSave");
        // Setting the flag before any asynchronous work makes repeated taps stop at the processing
        // check and disables the buttons.
        setmIsProcessing(true);
        VideoData video = getVideo();

        // Remove background from the job
        GalsalioContext.getInstance().getJob().setBackground(null);

        // Start time measurement
        GalsalioContext.tracker().trackAdjust(AdjustEvent.CREATION_SAVE(video));
        JobCreator job = GalsalioContext.getInstance().getJob();
        GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.CREATE(video, isTitleSet(), job.getFastEnabled()));
        // The SAVE_TIME event gets this video's id as its timer id before its timer starts;
        // nothing in this class stops it.
        AdjustEvent savetime = AdjustEvent.SAVE_TIME;
        savetime.timerId = video.getId();
        savetime.startTimer();

        saveTitleAndTags(new VideoDatabaseHelper.IVideoWriteCallback() {

            @Override
            public void onVideoWrite(boolean success) {
                // On failure the flag is cleared so the buttons become usable again, and the
                // download step is skipped.
                if (!success) {
                    DefaultLogger.e(TAG, "Saving title and tags failed.");
                    setmIsProcessing(false);
                    return;
                }
                onMetadataSaved();
            }
        });
    }

    private void onMetadataSaved() {
        startVideoDownload();
    }

    private void startVideoDownload() {
        // Start downloading the video
        DefaultLogger.d(TAG, "startVideoDownload");
        // Runs only after the metadata write succeeds; the callback reports whether the download
        // flag was stored.
        mGalsalioVideoController.downloadVideo(getVideo(), new VideoDatabaseHelper.IVideoWriteCallback() {

            @Override
            public void onVideoWrite(boolean success) {
                if (!success) {
                    DefaultLogger.e(TAG, "Flagging the video for download failed.");
                    setmIsProcessing(false);
                    return;
                }
                onDownloadFlagSetInDB();
            }
        });
    }

    private void onDownloadFlagSetInDB() {
        onSaveComplete();
    }

    /**
     * Last step of the chain; the listener receives the video after the processing flag has been
     * cleared.
     */
    private void onSaveComplete() {
        DefaultLogger.d(TAG, "onSaveComplete");
        setmIsProcessing(false);

        if (mListener != null) {
            mListener.onSaveVideo(getVideo());
        }

    }

    @Override
    protected void updateButtons() {
        super.updateButtons();

        int buttonMode = getButtonMode();
        VideoData vd = getVideo();
        // The buttons are clickable only for an existing, unsaved video while nothing is
        // processing; visibility follows the mode, so the save button shows only in MODE_SAVE and
        // the messenger layout only in MODE_SEND_TO_MESSENGER.
        boolean buttonEnabled = vd != null && !getmIsProcessing() && (!vd.isSaved());
        DefaultLogger.d(TAG, "updateButtons - mode=" + buttonMode + " enabled=" + buttonEnabled);

        if (mSaveButton != null) {
            mSaveButton.setClickable(buttonEnabled);
            UIUtils.setVisibleOrGone(mSaveButton, buttonMode == MODE_SAVE);
        }
        if (mShareOnFbButton != null) {
            mShareOnFbButton.setClickable(buttonEnabled);
            UIUtils.setVisibleOrGone(mFbShareLayout, buttonMode == MODE_SEND_TO_MESSENGER);
        }

    }

    private boolean needsWriteStoragePermissions() {
        // Save needs external-storage write permission on the attached activity.
        return !AppPermissions.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

}
