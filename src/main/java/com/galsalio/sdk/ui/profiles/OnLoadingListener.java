/*
 * Callback pair that reports when a loading pass starts and ends.
 */
package com.galsalio.sdk.ui.profiles;

public interface OnLoadingListener {
    void onLoadingStart(boolean isListRefreshing);

    void onLoadingFinish();
}
