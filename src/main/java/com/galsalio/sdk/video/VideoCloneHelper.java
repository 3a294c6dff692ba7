package com.galsalio.sdk.video;

import android.content.Context;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.JobCreator;

public class VideoCloneHelper {
	public static final String TAG = "VideoCloneHelper";

	public enum CloneBundleStatus {
		OWNED,
		UNOWNED,
		INVALID
	}

	/**
	 * Update job with the video clone data.
	 *
	 * @param video the video to clone
	 * @return OWNED if the video was cloned into the job, UNOWNED if its bundle must be purchased first,
	 * INVALID if the bundle or story is not available.
	 */
	public static CloneBundleStatus cloneVideoIntoJob(VideoData video) {

		GalsalioContext galsalioContext = GalsalioContext.getInstance();
		ContentJSONModel contentModel = galsalioContext.getContentModel();

		CharBundle bundle = contentModel.getBundleById(video.getBundleId());
		JobCreator job = galsalioContext.getJob();
		// The cloned id is stored on the job before any check, even for INVALID or UNOWNED.
		// clonedVideoBundlePurchased relies on it to reload the video.
		job.setClonedVideoId(video.getId());

		// Always true here, so a free, non-premium bundle is treated like an owned one.
		boolean isStoryPickerFlow = true;
		CloneBundleStatus cloneStatus;

		// Make sure bundle and story are valid.
		if (bundle == null) {
			DefaultLogger.i(TAG, "cloneVideo - bundle not found");
			cloneStatus = CloneBundleStatus.INVALID;
		}
		else if (bundle.getStoryById(video.getStoryId()) == null) {
			DefaultLogger.i(TAG, "cloneVideo - story not found in bundle");
			cloneStatus = CloneBundleStatus.INVALID;
		}
		else if (bundle.isOwned() || isStoryPickerFlow && bundle.isFree() && !bundle.isPremium()) {
			DefaultLogger.i(TAG, "cloneVideo - bundle is owned and usable");

			cloneStatus = CloneBundleStatus.OWNED;
			job.cloneVideo(video, contentModel);
		}
		else if (!contentModel.isBundleAssignedToCategory(bundle.getId())) {
			DefaultLogger.i(TAG, "cloneVideo - bundle is not owned and not available to be purchased");
			cloneStatus = CloneBundleStatus.INVALID;
		}
		else {
			DefaultLogger.i(TAG, "cloneVideo - bundle must be purchased first");
			cloneStatus = CloneBundleStatus.UNOWNED;
		}

		return cloneStatus;
	}

	/**
	 * Finishes a clone that returned UNOWNED, using the video id stored on the job by
	 * cloneVideoIntoJob.
	 */
	public static void clonedVideoBundlePurchased(Context context) {
		JobCreator job = GalsalioContext.getInstance().getJob();
		VideoData clonedVideo = VideoDatabaseHelper.getVideoSync(context, job.getClonedVideoId());

		job.cloneVideo(clonedVideo, GalsalioContext.getInstance().getContentModel());
	}
}
