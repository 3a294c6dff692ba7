/*
 * Receives the results of a job: a new video record keyed by uri, state changes, preview, final
 * and page URLs, and render settings keyed by video id.
 */
package com.galsalio.sdk.models.job;

import com.galsalio.sdk.content.util.JobStateManager;

public interface IJobResponseSaver {

    public void newVideo(String uri, JobCreatorData jobData);
    public void updateState(String uri, JobStateManager state);

    public void setPreviewVideoUrl(String uri, String url);
    public void setFinalVideoUrl(String uri, String url, String q720, String q360, String configFile);
    public void setWebpageUrl(String uri, String url);
    public void setRenderParams(String videoId, String resolution, String codec, String bitrate);
}
