/*
 * Handles Localytics push traffic delivered by broadcast. A registration broadcast stores the push
 * registration id. A message carrying an "ll" extra is passed to the Localytics listener service
 * and, if it has text, shown as a notification. Tapping it opens PushTrackingActivity by default;
 * a "t" type of clone or profile replaces that with GalsalioSplashActivity, carrying the extras
 * the splash screen reads. The notification id and every PendingIntent request code come from the
 * "ca" field of the "ll" JSON.
 */
package com.galsalio.zoobecam.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.localytics.android.GcmListenerService;
import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.creator.defaultCreator.CreatorActivity;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.zoobecam.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast Receiver to be configured in the manifest
 * in order to receive push notifications from Localytics.
 *
 */
public class LocalyticsPushReceiver extends BroadcastReceiver {

	/** Class name, for logging. */
	public static final String LOG_TAG = DefaultLogger.makeLogTag(LocalyticsPushReceiver.class);
    /**
     * Extra key holding the username for profile pushes.
     */
    private static final String USER_TAG = "u";

	/**
	 * Overridden BroadcastReceiver method to handle incoming GCM registration or incoming
	 * Localytics push notifications.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
        // Only these two branches act; a non-registration broadcast whose extras lack "ll" is
        // ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {

            // Registration has been completed. Store Registration Id in Localytics
            final String registrationId = intent.getStringExtra("registration_id");

            if (!TextUtils.isEmpty(registrationId)) {
                Localytics.setPushRegistrationId(registrationId);
            }
        } else if (intent.getExtras().containsKey("ll")) {
        	DefaultLogger.d(LOG_TAG, "Localytics Push Notification Received");

            // Push notification has been received. Send it to the Localytics SDK.
        	Intent serviceIntent = new Intent(context, GcmListenerService.class);
        	// The intent is re-sent to GcmListenerService with the RECEIVE action and all original
        	// extras, so the Localytics SDK handles the payload itself.
        	serviceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        	serviceIntent.putExtras(intent);
            context.startService(serviceIntent);

        	// Show a notification that opens the PushTrackingActivity, so that opens are tracked by Localytics
        	String message = intent.getStringExtra("message");
        	// With no message text, nothing is shown and the broadcast is not aborted.
        	if (!TextUtils.isEmpty(message))
        	{
	            Intent activityIntent = new Intent(context, PushTrackingActivity.class);
	            activityIntent.putExtras(intent);
	     
	            // For example, ll={"ca":17} gives request code and notification id 17. A missing
	            // or unparsable ll gives 1, so such pushes replace each other's notification and
	            // PendingIntent extras.
	            int requestCode = getRequestCode(intent.getExtras());
	            PendingIntent b = PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	     
	            NotificationCompat.Builder mBuilder =
	                    new NotificationCompat.Builder(context)
	            			.setSmallIcon(R.drawable.z_appicon_notification)
					        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.z_appicon))
	                        .setContentTitle(context.getString(R.string.app_name))
	                        .setContentText(message)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		                    .setContentIntent(b)
		                    .setDefaults(-1)
		                    .setAutoCancel(true);

				Bundle pushBundle = intent.getExtras();

                DefaultLogger.d(LOG_TAG, "Localytics push notification body = " + message);
                // When "t" is present, the content intent set above is replaced, so taps open
                // GalsalioSplashActivity rather than PushTrackingActivity; "ll" is copied along.
                if (pushBundle != null && pushBundle.containsKey("t")) {
                    handlePushNotification(context, intent, mBuilder);
                }

		        // Built after the optional redirect, so the replaced content intent is the one
		        // that gets used.
		        Notification n = mBuilder.build();

		        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        
		        nm.notify(requestCode, n);
		        // Stops delivery to lower-priority receivers of an ordered broadcast; this happens
		        // only after a notification has been posted.
		        abortBroadcast();
        	}
    	}
    }

    /**
     * Only the clone and profile types change the tap target; other types keep the
     * PushTrackingActivity intent.
     */
    private void handlePushNotification(Context context, Intent intent, NotificationCompat.Builder mBuilder) {
        NotificationDataHelper helper = new NotificationDataHelper(context);
        String type = intent.getExtras().getString("t");
        if (type != null) {
            switch (type) {
                case "clone":
                    redirectToCreation(intent, context, mBuilder);
                    break;
                case "profile":
                    redirectToProfile(intent, context, mBuilder);
                    break;

            }
        }

    }

    /**
     * bId and sId are copied together when either is present, so one may be null; the splash
     * screen opens the creator only when both are set and otherwise goes home.
     */
    private void redirectToCreation(Intent intent, Context context, NotificationCompat.Builder mBuilder) {
        String bundleId = intent.getExtras().getString("bId");
        String storyId = intent.getExtras().getString("sId");
        Intent activityIntent = new Intent(context, GalsalioSplashActivity.class);
        activityIntent.putExtra("START_TAB", CreatorActivity.START_TAB_NONE);
        activityIntent.putExtra("t", "clone");
        if (bundleId != null || storyId != null) {
            activityIntent.putExtra("bId", bundleId);
            activityIntent.putExtra("sId", storyId);
        }
        // Carries the original Localytics payload along to the splash intent.
        activityIntent.putExtra("ll", intent.getExtras().getString("ll"));
        // The request code follows the push's "ca" value, so each notification keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a push with the same value.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, getRequestCode(intent.getExtras()), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }


    /**
     * Follows the same pattern as the clone redirect. A missing "u" leaves EXTRA_EXTERNAL_USER
     * unset, so the splash screen opens a profile with a null user.
     */
    private void redirectToProfile(Intent intent, Context context, NotificationCompat.Builder mBuilder) {
        String user = intent.getExtras().getString(USER_TAG);
        Intent activityIntent = new Intent(context, GalsalioSplashActivity.class);
        activityIntent.putExtra("t", "profile");
        if (user != null) {
            activityIntent.putExtra("EXTRA_EXTERNAL_USER", user);
        }
        activityIntent.putExtra("ll", intent.getExtras().getString("ll"));
        mBuilder.setContentIntent(PendingIntent.getActivity(context, getRequestCode(intent.getExtras()), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Reads the integer "ca" from the JSON string in "ll"; getInt also accepts a numeric string
     * such as "17". A JSON error is printed, and the method falls through to 1.
     */
    private int getRequestCode(Bundle bundle)
	{
		if (bundle != null && bundle.containsKey("ll"))
		{
			String value = bundle.getString("ll");

			try
			{
				JSONObject jsonObject = new JSONObject(value);
				return jsonObject.getInt("ca");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return 1; // default request code
	}
}
