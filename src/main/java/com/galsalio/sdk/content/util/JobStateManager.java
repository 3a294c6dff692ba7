/*
 * Tracks the progress of one job as pairs of flags, one set when a step is requested and one when
 * it completes. The steps are creation, optional background, video and audio uploads, processing,
 * finishing, HD verification, cancel and error. curStep reports the step that was requested but is
 * not yet done, and nextStep gives the step to request when nothing is in flight; the attached job
 * request decides which uploads apply. The flags, but not jobId or the job data, round-trip
 * through a 16-character string of 0s and 1s.
 */
package com.galsalio.sdk.content.util;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.IJobRequestData;
import com.galsalio.sdk.models.job.JobCreatorData;

public class JobStateManager {
	public static final String TAG = DefaultLogger.makeLogTag(JobStateManager.class);
	
	public String jobId;
	
	public boolean create, onCreated;
	public boolean uploadBg, bgUploaded;
	public boolean uploadVideoBg, videoBgUploaded;
	public boolean uploadAudio, audioUploaded;
	public boolean process, onPreview;
	public boolean onHDVerified;
	public boolean finish, onFinished;
	public boolean cancel, onError;
	public boolean requestFinish;
	
	private JobCreatorData job;
	
	public JobStateManager () {
	}
	
	public JobStateManager (String stateStr) {
		deserialize(stateStr);
	}
	
	public void reset() {
		create=onCreated=false;
		uploadBg=bgUploaded=false;
		uploadVideoBg=videoBgUploaded=false;
		uploadAudio=audioUploaded=false;
		process=onPreview=false;
		onHDVerified=false;
		finish=onFinished=false;
		cancel=onError=false;
		requestFinish=false;
		jobId=null;
	}
	
	public boolean idMatches(String otherJobId) {
		if (jobId == null || otherJobId == null) {	// just in case ...
			return false;
		}
		return jobId.equals(otherJobId);
	}
	
	public static enum JobStep {
		none, create, bg, video, audio, process, done, error
	}
	
	public JobStep curStep() {
		// A job that has not been created, or has already ended, reports no current step.
		if (isFinished() || !isStarted()) { 
			return JobStep.none; 
		}
		
		if 		(create && !onCreated)  			{ return JobStep.create; }
		else if (uploadBg && !bgUploaded) 			{ return JobStep.bg; }
		else if (uploadVideoBg && !videoBgUploaded) { return JobStep.video; }
		else if (uploadAudio && !audioUploaded) 	{ return JobStep.audio; }
		else if (process && !onFinished) 			{ return JobStep.process; }
		
		return JobStep.none; 
	}
	
	private boolean hasBg() {
		return getRequest() != null && getRequest().getBackgroundFileToUpload() != null;
	}
	
	private boolean hasVideoBg(){ 
		return getRequest() != null && getRequest().getVideoBackgroundToUpload() != null; 
	}
	private boolean hasAudio() { 
		return getRequest() != null && getRequest().getAudioFileToUpload() != null; 
	}
	
	public JobStep nextStep() {
		if (isFinished()) { 
			return JobStep.none; 
		}
		
		// No new step is offered while one is still in progress.
		if (curStep() != JobStep.none) { 
			return JobStep.none; 
		}
		
		// An upload is offered only when the request carries the matching file, and uploads come
		// before processing.
		if 		(!create) 						  { return JobStep.create; }
		else if (hasBg() && !uploadBg) 			  { return JobStep.bg; }
		else if (hasVideoBg() && !uploadVideoBg)  { return JobStep.video; }
		else if (hasAudio() && !uploadAudio) 	  { return JobStep.audio; }
		else if (!process) 						  { return JobStep.process; }
		
		return JobStep.none; 
	}
	
	public JobStep getStepToDisplay() {
		// Precedence runs error, done, cancel (shown as none), process, then the upload and create
		// flags, so the latest stage reached wins over earlier ones.
		return (onError ? JobStep.error : (onFinished ? JobStep.done : (cancel ? JobStep.none :
			(process ? JobStep.process : (uploadAudio && uploadBg ? (bgUploaded ? JobStep.audio:
			JobStep.bg) : (uploadAudio ? JobStep.audio : (uploadBg ? JobStep.bg: (create ? JobStep.create : JobStep.none))))))));
	}

	public float getPercentDone() {
		if (onError || cancel) {
			return 0;
		}
		// Create, preview and finish always count, while each upload counts only if the request
		// has its file. Example: a created job with its background uploaded gives 2 of 4, which is
		// 0.5.
		float tot = 0, done = 0;
		tot++; if (onCreated) 	done++;
		tot++; if (onPreview) 	done++;
		tot++; if (onFinished)	done++;
		if (hasBg()) 		tot++;
		if (bgUploaded) 	  done++;
		if (hasVideoBg()) 	tot++;
		if (videoBgUploaded)   done++;
		if (hasAudio()) 	tot++;
		if (audioUploaded)   done++;
		return done / tot;
	}
	
	public boolean isStarted() {
		return create;
	}
	
	public boolean isFinished() {
		// Success needs both onFinished and onHDVerified, while an error or a cancel ends the job
		// at once.
		return onError || cancel || (onFinished && onHDVerified);
	}
	
	public boolean isFinishedSuccessfully() {
		return onFinished && onHDVerified;
	}
	
	public boolean isWaitingForHD() {
		return isStarted() && !onError && !cancel && !onHDVerified;
	}

	public void setJobData (JobCreatorData job) {
		this.job = job;
	}
	
	public JobCreatorData getJobData () {
		return job;
	}
	
	public IJobRequestData getRequest() {
		return job;
	}
	
	public boolean isInTheMiddleOfAJob() {
		return isStarted() && !isFinished();
	}
	
	
	public String serialize() {
		boolean[] flags = { create, onCreated,
				uploadBg, bgUploaded, uploadAudio, audioUploaded, process,
				onPreview, onHDVerified, finish, onFinished, cancel, onError,
				uploadVideoBg, videoBgUploaded, requestFinish };
		// The order of the flags fixes the character positions that deserialize reads back, so new
		// flags must be appended at the end for stored strings to stay readable.
		StringBuilder sb = new StringBuilder(flags.length);
		for (int i=0; i < flags.length; i++)
			sb.append(flags[i]? '1' : '0');
		return sb.toString();
	}
	
	public void deserialize(String stateStr) {
		boolean[] flags = new boolean[16];
		// Any character other than 0 reads as true, and a shorter string leaves the remaining
		// flags false; jobId and the job data keep their current values.
		for (int i=0; i < flags.length  &&  i < stateStr.length(); i++)
			flags[i] = (stateStr.charAt(i) != '0');
		this.create = 		flags[0];this.onCreated = 	flags[1];
		this.uploadBg = 	flags[2];this.bgUploaded = 	flags[3];
		this.uploadAudio = 	flags[4];this.audioUploaded = flags[5];
		this.process = 		flags[6];this.onPreview = 	flags[7];
		this.onHDVerified = flags[8];this.finish = 		flags[9];
		this.onFinished = 	flags[10];this.cancel = 	flags[11];
		this.onError = 		flags[12];
		this.uploadVideoBg = flags[13];this.videoBgUploaded = flags[14];
		this.requestFinish = flags[15];
	}
	
	@Override
	public String toString() {
		return "[cur="+curStep().name() + " next="+nextStep().name()+"]";
	}
}
