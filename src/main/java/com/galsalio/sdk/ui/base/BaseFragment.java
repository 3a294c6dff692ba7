package com.galsalio.sdk.ui.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;

/**
 * Shared base for the SDK's fragments: access to the GalsalioContext and its configuration.
 */
public class BaseFragment extends Fragment {

    public GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    public GalsalioConfiguration getConfig() {
        return getApp().getConfiguration();
    }

    /** Shows the error over this fragment's activity; nothing once detached. */
    public void showErrorDialog(ErrorMessage error) {
        if (getActivity() != null) BaseActivity.showErrorDialog(getActivity(), error, null);
    }

    /** Shows the dialog under the tag, in place of another dialog shown under it. */
    public void showDialog(FragmentManager manager, DialogFragment dialog, String tag) {
        Fragment shown = manager.findFragmentByTag(tag);
        if (shown == dialog) return;
        if (shown != null) manager.beginTransaction().remove(shown).commitAllowingStateLoss();
        manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }
}
