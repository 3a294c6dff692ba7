package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Localytics push-open activity: it records the opened push (through
 * Localytics.onNewIntent), opens the app's launcher activity with the push extras and finishes.
 */
public class PushTrackingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localytics.onNewIntent(this, getIntent());
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            if (getIntent().getExtras() != null) launch.putExtras(getIntent().getExtras());
            startActivity(launch);
        }
        finish();
    }
}
