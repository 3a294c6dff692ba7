/*
 * Callbacks reporting a download request's progress value and its completion.
 */
package com.galsalio.sdk.network.download;

public interface FileDownloadListener {
	public void onDownloadProgress(FileDownloadRequest req, float per);
	public void onDownloadComplete(FileDownloadRequest req);
}
