/*
 * Drives one content job through its server steps and records its progress. startJob loads the job
 * data and starts the queue. processJobQueue asks the shared JobStateManager for the next step and
 * sends that one request to the server. Network events then mark the step done and call
 * processJobQueue again, so each server reply triggers the following request. Job state lives in a
 * static JobStateManager that every instance and getCurrentJobState callers share. It is saved
 * through IJobResponseSaver after each request sent and after each event for the current job.
 */
package com.galsalio.sdk.content;

import android.content.Context;

import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.content.util.JobStateManager.JobStep;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.IJobRequestData;
import com.galsalio.sdk.models.job.IJobResponseSaver;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.models.job.JobResponseSaver;
import com.galsalio.sdk.network.ServerInterface;
import com.galsalio.sdk.network.ServerInterfaceImpl;
import com.galsalio.sdk.network.ServerInterfaceImpl.ServerState;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEvent.EventType;

public class JobManager implements IJobManager, INetworkEventListener {

	/**
	 * Log tag derived from the class, shared by every log call below.
	 */
	final public static String TAG = DefaultLogger.makeLogTag(JobManager.class);

	/**
	 * Only read by onSocketDisconnected; while true, a socket drop during a job triggers
	 * recoverJob.
	 */
	private boolean mAutoRecoverSocket = true;
	/**
	 * Set to null by destroy, after which processJobQueue only logs a warning and sends nothing.
	 */
	private ServerInterface mServer;
	/**
	 * Saves job state, the new video and the returned links, keyed by job id.
	 */
	private IJobResponseSaver mJobSaver;

	/**
	 * Static, so a new JobManager sees and continues whatever job state an earlier instance left
	 * behind.
	 */
	private static JobStateManager JOB_STATE = new JobStateManager();
	private static final boolean CONTINUE_JOB_ENABLED = false;

	public JobManager(Context context, ServerInterface server) {
		DefaultLogger.i(TAG, "JobCreator constructor called");

		mServer = server;
		mJobSaver = new JobResponseSaver(context);

	}

	/**
	 * Only the server reference is dropped; the static job state is kept.
	 */
	public void destroy() {
		mServer = null;
	}

	/* (non-Javadoc)
	 * @see com.galsalio.sdk.content.IJobManager#startJob(android.content.Context, java.lang.String, boolean)
	 */
	@Override
	public void startJob(Context context, final String jobId, final boolean createWithWatermark) {
		DefaultLogger.i(TAG, "startJob");
		
		if (!JOB_STATE.isFinished()) {
		}

		// The previous job's state is reset before the new data arrives, so nextStep starts from a
		// fresh state.
		JOB_STATE.reset();

		// The callback stores the job with its watermark choice and then runs the queue, which
		// sends the first step.
		VideoDatabaseHelper.getJobData(context, new VideoDatabaseHelper.IJobLoadCallback() {
			@Override
			public void onJob(JobCreator job) {
				job.createWithWatermark = createWithWatermark;
				JOB_STATE.setJobData(job);
				processJobQueue();
			}
		});

	}

	/**
	 * Returns the live shared object, so callers see later changes and their writes affect this
	 * manager.
	 */
	public static JobStateManager getCurrentJobState() {
		return JOB_STATE;
	}

	/* (non-Javadoc)
	 * @see com.galsalio.sdk.content.IJobManager#finishJob()
	 */
	@Override
	public void finishJob() {
		DefaultLogger.i(TAG, "finishJob");

		// The finish request only goes to the server while the current step is process.
		if (JOB_STATE.curStep() == JobStep.process) {
			JOB_STATE.finish = true;
			mServer.finishJob(JOB_STATE.jobId);
		} else {
			DefaultLogger.w(TAG, "Job cannot be finished");
		}

		// Set whether or not the server was told, so the state records that a finish was asked
		// for.
		JOB_STATE.requestFinish = true;

	}

	/* (non-Javadoc)
	 * @see com.galsalio.sdk.content.IJobManager#cancelJob()
	 */
	@Override
	public void cancelJob() {
		DefaultLogger.i(TAG, "cancelJob");

		// The server is asked to cancel only when the job is processing and the server reports
		// READY.
		boolean canBeCancelled = JOB_STATE.curStep() == JobStep.process &&
				mServer.getServerState() == ServerInterfaceImpl.ServerState.READY;

		if (canBeCancelled) {
			JOB_STATE.cancel = true;
            mServer.cancelJob(JOB_STATE.jobId);
		} else {
			// Otherwise the cancel stays local: state is reset and the cancel flag is set after
			// the reset, so the state ends marked as cancelled.
			JOB_STATE.reset();
			JOB_STATE.cancel = true;
        }
	}

	protected void recoverJob() {
		DefaultLogger.i(TAG, "recoverJob");

		if (JOB_STATE.curStep() == JobStep.process) {
		}

		// A successfully finished job keeps its state; any other job is reset and the queue is run
		// again.
		if (!JOB_STATE.isFinishedSuccessfully()) {
			JOB_STATE.reset();
		}

		processJobQueue();

	}

	/**
	 * Synchronized on this instance so that event callbacks and startJob never issue steps at the
	 * same time through this manager.
	 */
	private synchronized void processJobQueue() {

		if (mServer == null) {
			DefaultLogger.w(TAG, "processJobQueue - mServer is null!");
		} else {
			DefaultLogger.i(TAG, "processJobQueue state=" + JOB_STATE + " mServer state=" + mServer.getServerState());

			// Nothing is sent while offline; onInternetRecovered runs the queue again once the
			// connection returns.
			if (mServer.getServerState() == ServerState.INTERNET_LOST) {
				DefaultLogger.i(TAG, "server is disconnected - wait until connected before calling");
			} else {

				JobStep step = JOB_STATE.nextStep();
				IJobRequestData jobData = JOB_STATE.getRequest();

				// When getRequest returns null no step is sent and nothing is saved.
				if (jobData != null) {
					String curJobId = JOB_STATE.jobId;

					if (step != JobStep.none) {
						// Each branch sets that step's requested flag before calling the server;
						// create sends the job JSON, and later steps use the job id that
						// onJobCreated stored.
						if (step == JobStep.create) {
							JOB_STATE.create = true;
							mServer.createJob(jobData.getJson());
						} else if (step == JobStep.bg) {
							JOB_STATE.uploadBg = true;
							mServer.uploadImage(curJobId, jobData.getBackgroundFileToUpload());
						} else if (step == JobStep.video) {
							JOB_STATE.uploadVideoBg = true;
							mServer.uploadVideo(curJobId, jobData.getVideoBackgroundToUpload());
						} else if (step == JobStep.audio) {
							JOB_STATE.uploadAudio = true;
							mServer.uploadAudio(curJobId, jobData.getAudioFileToUpload());
						} else if (step == JobStep.process) {
							JOB_STATE.process = true;
							mServer.processJob(curJobId);
						}

						// Saved only when a step was actually sent; a none step leaves the stored
						// state unchanged.
						mJobSaver.updateState(curJobId, JOB_STATE);
					}
				}
			}
		}
	}

	@Override
	public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent event) {

		DefaultLogger.d(TAG, "onNetworkEvent " + type + " state=" + JOB_STATE);

		if (JOB_STATE != null && mJobSaver != null) {

			// Connection events are handled before the job id check because they carry no job.
			if (type == EventType.ON_INTERNET_CONNECTED) onInternetRecovered();
			if (type == EventType.ON_INTERNET_LOST) onInternetLost();
			if (type == EventType.ON_SOCKET_DISCONNECTED) onSocketDisconnected();
			if (type == EventType.ON_AUTHENTICATED) onAuthenticated();

			String jobId = event.jobId;

			// Job events without a job id are ignored.
			if (jobId != null) {

				if (type == EventType.ON_JOB_CREATED) onJobCreated(jobId);
				if (type == EventType.ON_IMAGE_UPLOADED) onImageUploaded(jobId);
				if (type == EventType.ON_VIDEO_UPLOADED) onVideoUploaded(jobId);
				if (type == EventType.ON_AUDIO_UPLOADED) onAudioUploaded(jobId);

				// Link URLs are saved for any job id, but the state flags change only when the id
				// is the current job's.
				if (type == EventType.ON_JOB_LINK_PREVIEW) {
					if (JOB_STATE.idMatches(jobId)) JOB_STATE.onPreview = true;
					mJobSaver.setPreviewVideoUrl(jobId, event.videoUrl);
				}
				if (type == EventType.ON_JOB_LINK_SHARE) {
					mJobSaver.setWebpageUrl(jobId, event.linkUrl);
				}
				if (type == EventType.ON_JOB_LINK_FINAL) {
					if (JOB_STATE.idMatches(jobId)) JOB_STATE.onHDVerified = true;

					mJobSaver.setFinalVideoUrl(jobId, event.videoUrl, event.thumbUrl, event.linkUrl, event.alphaUrl);
				}
				if (type == EventType.ON_JOB_RENDERED) {
					mJobSaver.setRenderParams(jobId, event.videoUrl, event.linkUrl, event.viberParams);
				}

				if (type == EventType.ON_JOB_CANCELLED) onJobCanceled(jobId);
				if (type == EventType.ON_JOB_FINISHED) onJobFinished(jobId);

				// Errors for other job ids are only logged inside onJobError.
				if (type == EventType.ON_ERROR) onJobError(event.jobId, event.error);

				// State is saved under the event's job id after every job event, but only when that
				// id is the current job.
				if (JOB_STATE.idMatches(jobId)) mJobSaver.updateState(jobId, JOB_STATE);
			}
		}

	}


	public void onInternetRecovered() {

		DefaultLogger.i(TAG, "onConnectedToServer - " + JOB_STATE.isInTheMiddleOfAJob() + " - " + JOB_STATE.curStep().toString());
		// During a job, recoverJob resets an unfinished job and reruns the queue; otherwise the
		// queue may send the first step of a job loaded while offline.
		if (JOB_STATE.isInTheMiddleOfAJob()) {
			recoverJob(); // on reconnect, always recover the running job
		} else {
			processJobQueue();
		}

	}

	public void onInternetLost() {
		DefaultLogger.i(TAG, "onInternetLost");
	}

	public void onSocketDisconnected() {
		DefaultLogger.i(TAG, "onSocketDisconnected");
		if (mAutoRecoverSocket && JOB_STATE.isInTheMiddleOfAJob()) {
			recoverJob();
		}
	}

	/**
	 * There is no id check here because the id comes from this event: it becomes the current job
	 * id before the new video is saved and the next step is sent.
	 */
	public void onJobCreated(String jobId) {
		JOB_STATE.jobId = jobId;
		JOB_STATE.onCreated = true;
		mJobSaver.newVideo(jobId, JOB_STATE.getJobData());
		processJobQueue();
	}

	/**
	 * Upload events for another job are ignored; a match marks the upload done and sends the next
	 * step.
	 */
	public void onImageUploaded(String jobId) {
		if (JOB_STATE.idMatches(jobId)) {
			JOB_STATE.bgUploaded = true;
			processJobQueue();
		}
	}

	public void onVideoUploaded(String jobId) {
		if (JOB_STATE.idMatches(jobId)) {
			JOB_STATE.videoBgUploaded = true;
			processJobQueue();
		}
	}

	public void onAudioUploaded(String jobId) {
		if (JOB_STATE.idMatches(jobId)) {
			JOB_STATE.audioUploaded = true;
			processJobQueue();
		}
	}

	public void onJobContinued() {
	}

	/**
	 * Only sets the flag; no further step is sent.
	 */
	private void onJobFinished(String jobId) {
		DefaultLogger.i(TAG, "onJobFinished");
		if (JOB_STATE.idMatches(jobId)) {
			JOB_STATE.onFinished = true;
		}
	}

	/**
	 * Only logs; onNetworkEvent still saves the state for the current job.
	 */
	public void onJobCanceled(String jobId) {
		DefaultLogger.i(TAG, "onJobCanceled");
	}

	public void onJobError(String jobId, NetworkError error) {
		// Reads error.code directly, so an error event must carry a NetworkError.
		DefaultLogger.e(TAG, "onJobError code=" + error.code + " reason=" + error.debugText);
		if (JOB_STATE.idMatches(jobId)) {
			JOB_STATE.onError = true;
		}
	}



	private void onAuthenticated() {

	}

}
