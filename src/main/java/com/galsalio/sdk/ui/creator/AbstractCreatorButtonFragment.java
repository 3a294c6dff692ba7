/*
 * Declares what creator button fragments must do: accept the shared controller bundle through
 * setContollers.
 */
package com.galsalio.sdk.ui.creator;

import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.creator.adapters.ICreatorControllers;

public abstract class AbstractCreatorButtonFragment extends BaseFragment {
    public abstract void setContollers(ICreatorControllers controllers);
}
