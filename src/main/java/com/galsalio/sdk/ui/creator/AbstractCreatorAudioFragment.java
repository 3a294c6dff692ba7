/*
 * Declares what creator audio fragments must do: accept the shared controller bundle, and refresh
 * their view when asked.
 */
package com.galsalio.sdk.ui.creator;

import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;

public abstract class AbstractCreatorAudioFragment extends BaseFragment {
	
	public abstract void setControllers(ICreatorControllers controllers);
	
	public abstract void updateView();
}
