/*
 * Filters phone-state broadcasts down to the ringing state and reports each one as a single
 * onIncomingCall.
 */
package com.galsalio.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * This class receives phone state changes and tells its listener when the phone starts ringing.
 */
public class IncomingCallReceiver extends BroadcastReceiver
{
    public interface IncomingCallListener
    {
        public void onIncomingCall();
    }

    private IncomingCallListener listener;

    public IncomingCallReceiver(IncomingCallListener ls)
    {
        listener = ls;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action check keeps other broadcasts out even under a wider filter; only RINGING
        // counts, so off-hook and idle changes do nothing, and with a null listener every
        // broadcast is ignored.
        if (listener != null && TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
                && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
        {
            listener.onIncomingCall();
        }
    }

    public static IntentFilter getIntentFilter()
    {
        return new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

}
