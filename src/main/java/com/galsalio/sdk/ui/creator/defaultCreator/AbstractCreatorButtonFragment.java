/*
 * Abstract fragment for the creator's button area, given the controllers and a job with a reset
 * flag, plus a package-visible flag that subclasses can read to disable stop-recording.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import com.galsalio.sdk.models.job.IJobCreator;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;

public abstract class AbstractCreatorButtonFragment extends BaseFragment {

	public abstract void setContollers(ICreatorControllers controllers);

	public abstract void setJob(IJobCreator job, boolean reset);
	
	boolean mDisableStopRecording = false;
	
	public void setDisableStopRecording(boolean b) {
		mDisableStopRecording = b;
	}
}
