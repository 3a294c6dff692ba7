/*
 * Declares how a job's data is handed over for processing and how progress, errors and resulting
 * links reach listener callbacks, with init taking the context and network service the implementer
 * works with.
 */
package com.galsalio.sdk.controller;

import android.content.Context;

import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.models.job.JobCreatorData;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.service.INetworkServiceInterface;

/**
 * Processes audio, face photos, settings, and posts results to callback or subscriber
 */
@SuppressWarnings("unused")
public interface IJobController {
    interface PreviewCreatorListener {
        void onPreviewCreatorProgress(int percentToShow, JobStateManager.JobStep currentPreviewStep);
        void onPreviewCreatorError(ErrorMessage error);
        void onPreviewCreated(String url);
    }
    /**
     * Extends the preview callbacks, so an implementer also receives the final and share video
     * links and network job errors.
     */
    interface KeyboardListener extends PreviewCreatorListener {

        void onFinalVideoLink(String url);
        void onShareVideoLink(String url);
        void onJobError(NetworkError error);

    }
    void init(Context context, INetworkServiceInterface service);
    void destroy();
    void removePreviewListener(PreviewCreatorListener listener);
    /**
     * Pairs with removePreviewListener, which takes the listener to detach.
     */
    void setPreviewListener(PreviewCreatorListener previewListener);
    void process(JobCreatorData data);
    void cancelProcessing();
}
