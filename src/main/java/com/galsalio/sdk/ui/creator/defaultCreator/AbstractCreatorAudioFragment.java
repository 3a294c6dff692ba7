/*
 * Abstract fragment for the creator's audio area: subclasses receive the shared creator
 * controllers and refresh their view on request.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.defaultCreator.adapters.ICreatorControllers;

public abstract class AbstractCreatorAudioFragment extends BaseFragment {

	public abstract void setControllers(ICreatorControllers controllers);
	
	public abstract void updateView();
	
}
