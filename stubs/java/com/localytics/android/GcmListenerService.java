package com.localytics.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Localytics push service: it records the push intent it is started with
 * (through Localytics.onNewIntent) and stops; no push is sent anywhere.
 */
public class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) Localytics.onNewIntent(null, intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
