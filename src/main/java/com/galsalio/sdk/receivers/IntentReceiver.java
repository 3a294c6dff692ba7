/*
 * Dispatches three app-specific broadcast actions (force close, release audio and close service)
 * to a single IntentListener. getFilter matches exactly those actions. Broadcasts that arrive
 * while no listener is set are logged and dropped. The force-close path notifies the listener and
 * then kills the current process 100 ms later.
 */
package com.galsalio.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galsalio.sdk.logging.DefaultLogger;

/*
 * This class listens for Intent messages
 */
public class IntentReceiver extends BroadcastReceiver
{
    public static final String TAG = DefaultLogger.makeLogTag(IntentReceiver.class);

    public interface IntentListener
    {
        public void onForceClose();

        public void onReleaseAudio();

        public void onCloseService();
    }

    /**
     * Holds a single listener; setListener replaces any previous one.
     */
    private IntentListener listener;

    public IntentReceiver()
    {
        super();
    }

    public void setListener(IntentListener l)
    {
        listener = l;
    }

    /**
     * Clears only when given the current instance, so an old owner cannot remove a listener set
     * after it.
     */
    public void removeListener(IntentListener l)
    {
        if (listener == l)
        {
            listener = null;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        DefaultLogger.i(TAG, "Got a broadcast Intent");
        if (listener == null)
        {
            DefaultLogger.d(TAG, "I don't have to handle this, nobody is listening");
            return;
        }

        DefaultLogger.d(TAG, "Your wishes are my commands");
        // Actions other than the three below produce no callback.
        String action = intent.getAction();
        if (action.equals("com.galsalio.intent.action.FORCE_CLOSE"))
        {
            DefaultLogger.d(TAG, "Force Closing");

            listener.onForceClose();

            // Kill the process after a short delay
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // Handler() binds to the looper of the thread running onReceive, so the kill
                    // runs on that thread after the 100 ms delay, once onForceClose has returned.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 100);
        }
        else if (action.equals("com.galsalio.intent.action.RELEASE_AUDIO"))
        {
            DefaultLogger.d(TAG, "Releasing Audio");
            listener.onReleaseAudio();
        }
        else if (action.equals("com.galsalio.intent.action.CLOSE_SERVICE"))
        {
            DefaultLogger.d(TAG, "Closing Service");
            listener.onCloseService();
        }
    }

    public static IntentFilter getFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galsalio.intent.action.FORCE_CLOSE");
        intentFilter.addAction("com.galsalio.intent.action.RELEASE_AUDIO");
        intentFilter.addAction("com.galsalio.intent.action.CLOSE_SERVICE");

        return intentFilter;
    }

}
