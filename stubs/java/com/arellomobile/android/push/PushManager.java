// Stand-in for Pushwoosh's PushManager (push service; not rebuilt). It records the ids it is given
// and the start-up call; no device registration takes place.
package com.arellomobile.android.push;

import android.content.Context;

public class PushManager {

    private final String appId;
    private final String senderId;
    private boolean started;

    public PushManager(Context context, String appId, String senderId) {
        this.appId = appId;
        this.senderId = senderId;
    }

    public void onStartup(Context context) {
        started = true;
    }
}
