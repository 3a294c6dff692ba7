package android.support.v4.app;

/**
 * A DialogFragment that can be shown and dismissed after its activity saved its state: both
 * commit allowing state loss instead of throwing. It sits in this package to set the
 * DialogFragment's own shown/dismissed flags as DialogFragment.show does.
 */
public class DialogFragmentAllowingStateLoss extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        mShownByMe = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
