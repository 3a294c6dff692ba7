package com.galsalio.sdk.network.download;

/**
 * Callbacks from FileDownloadTask on the UI thread. percentDone is a fraction, 0 to 1 when the
 * size is known.
 */
public interface IFileDownloadListener {
    // called whenever the download makes progress.
    public void onDownloadProgress(FileDownloadRequest request, float percentDone);

    /* called whenever download has finished or aborted */    
    public void onDownloadComplete(FileDownloadRequest request);
}
