/*
 * Wraps the Pushwoosh push library for one activity: initPushManager starts it and processes the
 * launch intent, registerReceivers and unregisterReceivers bracket a period in which push messages
 * are shown as toasts and registration broadcasts are checked, and checkMessage clears event
 * extras from the activity's intent. The activity passed to registerReceivers is held until
 * unregisterReceivers, and both receivers use it.
 */
package com.galsalio.zoobecam.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.galsalio.sdk.logging.Log;

public class PushwooshManager {

	private Activity mActivity;

	public void initPushManager(Activity activity) {

        // Devices whose manufacturer is Amazon skip startup entirely, so no launch intent is
        // checked there.
        if(Build.MANUFACTURER.equalsIgnoreCase("amazon"))
        {
            Log.w("PushWoosh", "Disable push manager on amazon kindle");
        }
        else
        {
            try
            {
                // Create a new PushManager instance
                PushManager pushManager = new PushManager(activity, "PUSHWOOSH_APP_ID", "PUSH_SENDER_ID");
                pushManager.onStartup(activity);

                // handle push events delivered with the launch intent
                checkMessage(activity, activity.getIntent());
            }
            catch (UnsupportedOperationException e)	{}
        }
	}

	private BroadcastReceiver mReceiver = new BasePushMessageReceiver()	{
		
		@Override
		protected void onMessageReceive(Intent intent)	{
            showMessage(mActivity, "push message is " + intent.getExtras().getString("pw_data_json_string"));
		}
		
	};
	
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver()	{
		
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(mActivity, intent);			
		}
	};
	
	public void registerReceivers(Activity activity) {
		mActivity = activity;		
		// Both actions are built from the package name, so the filters match only broadcasts that
		// use this app's prefixed action names.
		IntentFilter intentFilter = new IntentFilter(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");		
		activity.registerReceiver(mReceiver, intentFilter);
		activity.registerReceiver(mBroadcastReceiver, new IntentFilter(activity.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));		
	}

	public void unregisterReceivers() {

		// Each receiver is unregistered in its own try block, so a failure on one still lets the
		// other be removed.
		try {
			mActivity.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass. Throws exception if receiver not registered
		}

		try {
			mActivity.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// pass. Throws exception if receiver not registered
		}
		
		mActivity = null;
	}

	public void checkMessage(Activity activity, Intent intent) {
		
		// A null intent is ignored; for any other, the extras are cleared from the activity's own
		// intent, not from the one passed in.
		if (null != intent) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			}
			else {
				if (intent.hasExtra("REGISTER_EVENT")) {
				}
				else if (intent.hasExtra("UNREGISTER_EVENT")) {
				}
				else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				}
				else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				}
			}
			
			resetIntentValues(activity);
		}
	}
	
	
	private void resetIntentValues(Activity activity) {		
		Intent mainAppIntent = activity.getIntent();
		
		// Removes only the first event extra found, in this order, then sets the same intent back
		// on the activity.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		activity.setIntent(mainAppIntent);		
	}

	private void showMessage(Activity activity, String message)	{
		Toast.makeText(activity, message, Toast.LENGTH_LONG ).show();		
	}
	}
