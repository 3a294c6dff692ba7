/*
 * Describes a video request: its JSON parameters, the local files to upload, and a check for
 * identical requests.
 */
package com.galsalio.sdk.models.job;

import org.json.JSONObject;

public interface IJobRequestData {

    public JSONObject getJson();
    public String getAudioFileToUpload();
    public String getBackgroundFileToUpload();
    public String getVideoBackgroundToUpload();

    public boolean equalsRequest(IJobRequestData request);
}
