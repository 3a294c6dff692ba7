/*
 * Sets up Parse for the app from a stored Context. init registers the logging interceptor and
 * initializes Parse with production or development credentials, server URL and app id, all read
 * from string resources and chosen by isDebug. It then enables revocable sessions, saves the
 * current installation and subscribes to push. Any exception in these steps is caught and logged,
 * so a failure leaves the app running without Parse set up.
 */
package com.galsalio.zoobecam.utils.Parse;

import android.content.Context;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.zoobecam.R;

public class ParsePushNotiManager {

	Context mContext;
	String TAG = "ParsePushNotiManager";

	public ParsePushNotiManager(final Context ctx) {
		mContext = ctx;
	}

	public void init (final boolean isDebug) {
		try {
			// The Parse SDK requires network interceptors to be added before Parse.initialize.
			Parse.addParseNetworkInterceptor(new ParseLogInterceptor());
			if (!isDebug) {
				Parse.initialize(new Parse.Configuration.Builder(mContext)
					.applicationId(mContext.getResources().getString(R.string.parse_app_id))
					.clientKey(mContext.getResources().getString(R.string.parse_client_key))
					.server(mContext.getResources().getString(R.string.parse_server_url))
					.build()
				);
			} else {
				Parse.initialize(new Parse.Configuration.Builder(mContext)
					.applicationId(mContext.getResources().getString(R.string.parse_dev_app_id))
					.clientKey(mContext.getResources().getString(R.string.parse_dev_client_key))
					.server(mContext.getResources().getString(R.string.parse_dev_server_url))
					.build()
				);
			}

			// Both calls run in the background, so init returns before they finish.
			ParseUser.enableRevocableSessionInBackground();
			ParseInstallation.getCurrentInstallation().saveInBackground();
			DefaultLogger.i(TAG, "Parse manager is initialized ");
			subscribeToChannel();
		} catch (Exception exp) {
			DefaultLogger.e(TAG, exp);
		}
	}


	/**
	 * Subscribes this installation to the push channel in the background. The callback gets a null
	 * exception on success and logs either outcome.
	 */
	private void subscribeToChannel () {
		ParsePush.subscribeInBackground("", new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					DefaultLogger.i(TAG, "successfully subscribed to the broadcast channel.");
				} else {
					DefaultLogger.e(TAG, "failed to subscribe for push", e);
				}
			}
		});
	}
}
