/*
 * Plain holder for one selectable server environment, filled by EnvReader from XML and read by the
 * chooser dialog and AppInit.initConfig; toString prints every field for logging.
 */
package com.galsalio.sdk.core;

public class EnvData {

    public String appName;
    public String baseServerUrl;
    public String displayName;
    public String httpServiceUrl;
    public String id;
    public String trackingId;
    public String websocketUrl;

    @Override
    public String toString() {
        return String.format("[EnvData id=%s name=%s trackingId=%s appName=%s baseUrl=%s httpUrl=%s wsUrl=%s]",
                id, displayName, trackingId, appName, baseServerUrl, httpServiceUrl, websocketUrl);
    }
}
