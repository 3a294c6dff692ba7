package com.galsalio.sdk.ui.profiles;

/**
 * Used to bind Activity<->Context to Fragment(s). Fires the progress dialog during the
 * login/registration process.
 */
public interface IOnLoadingListener {
    /**
     * UserLogInActivity opens its progress dialog only when showSpinner is true.
     */
    void onLoadingStart(boolean showSpinner);

    void onLoadingFinish();
}
