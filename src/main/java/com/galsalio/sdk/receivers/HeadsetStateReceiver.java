/*
 * Forwards ACTION_HEADSET_PLUG broadcasts to a Callbacks object, turning the intent's state and
 * microphone extras into booleans; register it with the filter from getIntentFilter.
 */
package com.galsalio.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This class receives updates when headset are plugged or unplugged.
 * Forwards data on headset type using callback
 */
public class HeadsetStateReceiver extends BroadcastReceiver
{
    public interface Callbacks
    {
        public void onHeadsetPlugged(String headsetName, boolean isPlugged, boolean hasMicInput);
    }

    private Callbacks listener;

    public HeadsetStateReceiver(Callbacks ls)
    {
        listener = ls;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Without a listener the broadcast is ignored.
        if (listener != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
        {
            // getStringExtra returns null when the name extra is absent.
            String headsetName = intent.getStringExtra("name");
            int plugStateCode = intent.getIntExtra("state", 0);
            int micStateCode = intent.getIntExtra("microphone", 0);

            // Only exactly 1 counts as true; a missing extra defaults to 0 and so reads as false.
            final boolean isPlugged = plugStateCode == 1;
            final boolean hasMicInput = micStateCode == 1;

            listener.onHeadsetPlugged(headsetName, isPlugged, hasMicInput);
        }
    }

    public static IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        return filter;
    }

}
