/*
 * Records a video job's progress in the local video database, keyed by the video guid. newVideo
 * inserts a row in PROGRESS state stamped with the current time. The setter methods then overwrite
 * single columns, or several at once for the final result. updateState turns a job state manager's
 * flags into DONE or FAILED. Every write goes through VideoDatabaseHelper with the context given
 * at construction.
 */
package com.galsalio.sdk.models.job;

import android.content.ContentValues;
import android.content.Context;

import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.db.util.ContentValuesBuilder;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.VideoData;

public class JobResponseSaver implements IJobResponseSaver {
	public static final String TAG = DefaultLogger.makeLogTag(JobResponseSaver.class);

	private Context context;

	public JobResponseSaver(Context context) {
		this.context= context;
	}

	@Override
    public void newVideo(String guid, JobCreatorData job) {

		VideoData videoData = new VideoData(guid, job);
		// New jobs start in PROGRESS rather than NEW.
		videoData.jobStatus = JobState.PROGRESS;
		videoData.setTimeCreated(System.currentTimeMillis());

        VideoDatabaseHelper.addVideo(context, videoData, null);
    }

	@Override
	public void setPreviewVideoUrl(String guid, String sdUrl) {
		VideoDatabaseHelper.updateValue(context, guid, "sdUrl", sdUrl, null);
	}

	/**
	 * @see IJobResponseSaver#setFinalVideoUrl(String, String, String, String, String)
	 * @param guid video guid
	 * @param hdUrl video url
	 * @param thumbnail thumbnail
	 * @param restApiUrl localized rest api url
	 * @param alphaUrl alpha url
	 */
	@Override
	public void setFinalVideoUrl(String guid, String hdUrl, String thumbnail, String restApiUrl, String alphaUrl) {
		// store the string "null" as an empty alpha url
		if (alphaUrl.equals("null"))
			alphaUrl = "";

		// alphaUrl must not be null, since equals is called on it above. The five columns,
		// including the DONE state, go into one ContentValues written by a single updateValues
		// call.
		ContentValues values = new ContentValuesBuilder()
				.put("hdUrl", hdUrl)
				.put("thumbnail", thumbnail)
				.put("restApiUrl", restApiUrl)
				.put("state", JobState.DONE)
				.put("alphaUrl", alphaUrl)
				.get();
		System.out.println("ALEX THESIS SET ALPHA : "+alphaUrl);
		VideoDatabaseHelper.updateValues(context, guid, values, null);
	}

	@Override
	public void setWebpageUrl(String guid, String url) {
		VideoDatabaseHelper.updateValue(context, guid, "shareUrl", url, null);
	}

	@Override
	public void setRenderParams(String guid, String videoUrl, String webpageUrl, String params) {
		// Only params is stored, in the extraData column; videoUrl and webpageUrl are not written
		// by this method.
		VideoDatabaseHelper.updateValue(context, guid, "extraData", params, null);
	}

	@Override
	public void updateState(String guid, JobStateManager state) {
		// onFinished wins, so a finished job is saved as DONE even if onError or cancel is also
		// set. With none of the three flags set, jobState stays null and nothing is written.
		JobState jobState = null;
		if (state.onFinished) jobState = JobState.DONE;
		else if (state.onError || state.cancel) jobState = JobState.FAILED;

		if (jobState != null)
			VideoDatabaseHelper.updateValue(context, guid, "state", jobState.name(), null);
	}
}
