/*
 * Creates a video preview for a job and reports its progress. process saves the job, starts a
 * 90-second timeout and asks the network service to process it. Network events then become
 * progress, preview-ready and error callbacks for the preview listener, and link and error
 * callbacks for the keyboard listener. A call to process or stopProcessing made before init has
 * supplied a network service is kept in runOnInit and replayed by init. Progress and preview flags
 * come from JobManager's current job state, while isCancelled is kept locally. destroy detaches
 * from the network service and drops the listeners and context.
 */
package com.galsalio.sdk.controller;

import android.content.Context;

import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.JobCreatorData;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.util.DelayedCall;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.share.ShareApp;

/**
 * Job controller used with job creator and keyboard.
 *
 */
public class JobController implements IJobController, INetworkEventListener
{
	private static final String TAG = "Galsalio.JobController";

	/**
	 * The DelayedCall below gets 90 * 1000 = 90000 as its delay. If the timer is not cancelled by
	 * notifyPreviewCreated or stopProcessing, onProcessTimeout stops the job and reports
	 * UPLOAD_TIMEOUT.
	 */
	private static final int JOB_TIMEOUT_SECONDS	= 90;

	private INetworkServiceInterface	network;
	private PreviewCreatorListener		listener;
	private KeyboardListener                keyboardListener;
	private Context						context;
	/**
	 * Set to true by stopProcessing (when a network service exists) and by notifyError, and
	 * cleared only when process starts a new job. While it is true, isGeneratingPreview returns
	 * false whatever the shared job state says.
	 */
	private boolean						isCancelled							= false;
	private DelayedCall					timeout = new DelayedCall(new Runnable()
			{
				public void run()
				{
					onProcessTimeout();
				}
			}, JOB_TIMEOUT_SECONDS * 1000);

	/**
	 * Until this runs, process and stopProcessing only defer themselves, so it must be called
	 * before any job can actually start.
	 */
	public void init(Context ctx, INetworkServiceInterface net)
	{
		context = ctx;
		network = net;
		DefaultLogger.d(TAG, "init");
		net.addListener(this);
		// The pending runnable runs after network is assigned, so its repeated call takes the
		// network branch this time. It is cleared so that it replays only once.
		if (runOnInit != null) 
		{
			runOnInit.run();
			runOnInit = null;
		}
	}

    @Override
	public void process(final JobCreatorData job)
	{
        DefaultLogger.i(TAG, "process");
		// A null job, or one without the needed assets, is only logged, and the preview listener
		// is not told.
		if (job != null && job.hasAssetsNeededToCreateVideo())
		{

			// if not network - delay till later
			if (network == null)
			{
				// This replaces any earlier pending runnable, so only the most recent call made
				// before init is replayed.
				runOnInit = new Runnable()
				{
					public void run()
					{
						process(job);
					}
				};
			}
			else
			{
				// job already being processed
				if (isCurrentJob(job) && isGeneratingPreview())
				{
					DefaultLogger.i(TAG, "Job already in progress");
					return;
				}

				DefaultLogger.d(TAG, "starting processing");
				// stopProcessing cancels any earlier network job and timer and sets isCancelled to
				// true, so the flag has to be cleared after it and the timer restarted.
				stopProcessing();
				isCancelled = false;
				timeout.startTimer();
				// The job is written synchronously, so it is stored before processJob is issued.
				VideoDatabaseHelper.saveJobDataSync(context, job);
                boolean isMessenger
                        = GalsalioContext.getInstance().getReferralTracker().isUsingShareFlow(ShareApp.FACEBOOK_MESSENGER);
                // The boolean is false only while the referral tracker reports the Facebook
                // Messenger share flow.
                network.processJob("", !isMessenger);
			}
		} else {
            DefaultLogger.e(TAG, "Job is missing assets needed to create preview");
        }
	}

	protected boolean isPreviewGenerated()
	{
		JobStateManager state = JobManager.getCurrentJobState();
		return state == null ? false : state.onPreview;
	}

	protected boolean isCurrentJob(JobCreatorData job)
	{
		JobStateManager state = JobManager.getCurrentJobState();
		// Returns false when the state, the job or the state's request is missing; otherwise
		// equalsRequest decides.
		return state == null || job == null || state.getRequest() == null ? false : job.equalsRequest(state.getRequest());
	}

	public boolean isPreviewGeneratedForJob(JobCreatorData job)
	{
		JobStateManager state = JobManager.getCurrentJobState();
		// Requires both the onPreview and requestFinish flags, and a stored request that matches
		// this job.
		return state != null && state.onPreview && state.requestFinish && isCurrentJob(job);
	}

	public String getCurrentJobId()
	{
		JobStateManager state = JobManager.getCurrentJobState();
		return state == null ? null : state.jobId;
	}

	/**
	 * True while the current job has been created and has no cancel, error or preview flag,
	 * provided this controller has not cancelled locally.
	 */
	public boolean isGeneratingPreview()
	{
		// if cancelled - return false
		if (isCancelled)
			return false;

		JobStateManager state = JobManager.getCurrentJobState();
		return state == null ? false : !state.cancel
				&& !state.onError
				&& state.create
				&& !state.onPreview;
	}

	private void onProcessTimeout()
	{
		DefaultLogger.d(TAG, "onProcessTimeout - network?=" + (network != null));
		// Stopping first cancels the network job and sets isCancelled before the listener hears
		// about the timeout.
		stopProcessing();
		notifyError(ErrorMessage.UPLOAD_TIMEOUT);
	}

	private Runnable	runOnInit = null;

	private void stopProcessing()
	{
		DefaultLogger.d(TAG, "stopProcessing - network?=" + (network != null));
		// Without a network service this only defers itself, so the timer keeps running and
		// isCancelled stays unchanged until init replays it.
		if (network == null)
		{
			runOnInit = new Runnable()
			{
				public void run()
				{
					stopProcessing();
				}
			};

		}
		else
		{
			network.cancelJob();
			if (timeout != null)
				timeout.cancel();
			isCancelled = true;
		}
	}

	/*
	 * Events from app
	 */
    @Override
	public void cancelProcessing()
	{
		DefaultLogger.d(TAG, "cancelProcessing");
		stopProcessing();
	}

    @Override
	public void destroy()
	{
		DefaultLogger.d(TAG, "destroy");
		if (network != null)
		{
			network.removeListener(this);
			// With network null, later process or stopProcessing calls go back to being deferred
			// through runOnInit.
			network = null;
		}
		listener = null;
		keyboardListener = null;
		context = null;
	}

	/*
	 * Events from INetworkEventListener
	 */
    @Override
	public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent event)
	{
		// Each check is separate, but a type matches at most one of them. ON_JOB_FINISHED goes
		// through onJobCreated, so it only reports progress.
		if (type == NetworkEvent.EventType.ON_JOB_CREATED)
			onJobCreated(event.jobId);

		if (type == NetworkEvent.EventType.ON_IMAGE_UPLOADED)
			onImageUploaded();

		if (type == NetworkEvent.EventType.ON_AUDIO_UPLOADED)
			onAudioUploaded();

		if (type == NetworkEvent.EventType.ON_JOB_LINK_PREVIEW)
			onJobLinkPreview(event.jobId, event.videoUrl);

		if (type == NetworkEvent.EventType.ON_JOB_FINISHED)
			onJobCreated(event.jobId);

		if (type == NetworkEvent.EventType.ON_ERROR)
			onJobError(event.error);

		if (type == NetworkEvent.EventType.ON_JOB_LINK_SHARE)
			onJobShareLink(event.linkUrl);

		if (type == NetworkEvent.EventType.ON_JOB_LINK_FINAL)
			onJobFinalLink(event.jobId);
	}

	/**
	 * The job id is not used; job creation and the image and audio uploads all just report
	 * progress from the shared job state.
	 */
	public void onJobCreated(String jobId)
	{
		notifyProgress();
	}

	public void onImageUploaded()
	{
		notifyProgress();
	}

	public void onAudioUploaded()
	{
		notifyProgress();
	}

	public void onJobLinkPreview(String jobId, String link)
	{
		DefaultLogger.i(TAG, "onJobLinkPreview - previewgen=" + isPreviewGenerated());

		// A preview event without a link counts as a failure: the job is stopped and
		// JOB_INVALID_PREVIEW_LINK is reported.
		if (link == null)
		{
			DefaultLogger.e(TAG, "onJobLinkPreview missing link");
			stopProcessing();
			notifyError(ErrorMessage.JOB_INVALID_PREVIEW_LINK.setDebugText("Missing link in job"));
		}
		else
		{
			notifyPreviewCreated(jobId);
		}
	}

	public void onJobError(NetworkError error)
	{
		DefaultLogger.d(TAG, "onJobError - " + error.code);
		// notifyError runs before stopProcessing, so the preview listener sees the error first.
		// The keyboard listener is told last. The error must be non-null, because its code is read
		// for the log line.
		notifyError(new ErrorMessage(error));
		stopProcessing();

        if (keyboardListener != null) keyboardListener.onJobError(error);
    }

    private void onJobFinalLink(String jobId)
    {
        if (keyboardListener != null) keyboardListener.onFinalVideoLink(jobId);
    }

    private void onJobShareLink(String linkUrl)
    {
        if (keyboardListener != null) keyboardListener.onShareVideoLink(linkUrl);
    }

	/*
	 * Controller listener
	 */

    @Override
	public void setPreviewListener(PreviewCreatorListener lis)
	{
		listener = lis;
	}

    @Override
	public void removePreviewListener(PreviewCreatorListener lis)
	{
		// Clears the listener only if it is the same instance, so removing an older listener
		// cannot drop a newer one.
		if (listener == lis)
			listener = null;
	}

    public void setKeyboardListener(KeyboardListener lis)
    {
        keyboardListener = lis;
    }

    public void removeKeyboardListener(KeyboardListener lis)
    {
        if (keyboardListener == lis)
            keyboardListener = null;
    }

	private void notifyPreviewCreated(String jobId)
	{
		// Cancelling here keeps a preview that arrives in time from being followed by a timeout
		// error.
		timeout.cancel();
		if (listener != null)
			listener.onPreviewCreated(jobId);
	}

	private void notifyProgress()
	{
		JobStateManager state = JobManager.getCurrentJobState();
		if (state != null)
		{
			// The state's fraction is scaled to a whole percent; for example 0.456 becomes 45.6,
			// which rounds to 46.
			int percent = Math.round(100f * state.getPercentDone());

			if (listener != null)
				listener.onPreviewCreatorProgress(percent, state.getStepToDisplay());
		}
	}

	private void notifyError(ErrorMessage error)
	{
		// The flag is set even when no listener is attached, so isGeneratingPreview reports false
		// afterwards.
		isCancelled = true;
		if (listener != null)
			listener.onPreviewCreatorError(error);
	}
}
