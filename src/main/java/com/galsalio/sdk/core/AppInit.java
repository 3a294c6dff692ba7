/*
 * Sets up the SDK's start-up state through static helpers. initConstants fills default drawables,
 * error message texts and the error-code table from resources. initConfig builds a
 * GalsalioConfiguration from stored parameters plus the chosen EnvData. getVersion reads the
 * installed versionName, and logGreeting logs a finished configuration. No state is kept between
 * calls.
 */
package com.galsalio.sdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingCircularImageView;
import com.galsalio.sdk.cache.extra.LoadingImageView;
import com.galsalio.sdk.config.ConfigurationLoaderImpl;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.errors.ErrorCodeMap;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.utils.SystemUtils;

/**
 * Initialize basic constants and configurations with default values
 */
public class AppInit {

	protected static final String TAG = DefaultLogger.makeLogTag(AppInit.class); 

	/**
	 * initialize default resource ids, error messages and error codes
	 */
	public static void initConstants(Context context) {
		// Both image view types share the same retry drawable as their default reload image.
		LoadingImageView.defaultReloadResId = R.drawable.z_gen_ic_rtry_states;
		LoadingCircularImageView.defaultReloadResId = R.drawable.z_gen_ic_rtry_states;

		// The general error title, text and OK label are set first; the two audio entries after it
		// then get their own title.
		ErrorMessage.init(R.string.galsalio_general_errormsg_title, R.string.galsalio_general_errormsg_text,
				R.string.galsalio_general_okbutton_text);
		ErrorMessage.AUDIO_PLAY_FAIL.setTitle(R.string.galsalio_audio_common_errormsg_title);
		ErrorMessage.AUDIO_RECORD_FAIL.setTitle(R.string.galsalio_audio_common_errormsg_title);
		
		// Loads the error code table from the raw resource, using the Context passed in.
		ErrorCodeMap.getInstance().init(context, R.raw.error_codes);
	}

	public static GalsalioConfiguration initConfig(Context ctx, String appVersion, EnvData env) {
		// Uses the application context so the loader does not hold on to an Activity.
		ConfigurationLoaderImpl parameterFetcher = new ConfigurationLoaderImpl(ctx.getApplicationContext());
		GalsalioConfiguration config = new GalsalioConfiguration();

		// Defaults to production when the parameter is absent.
		config.inProduction = parameterFetcher.getBoolean("inProduction", true);
		config.setAppVersionToDisplay(appVersion);
		// The display value keeps the full string, while the server gets the truncated numeric
		// form; for example "2.0-beta" becomes "2.0".
		config.setAppVersionForServer(truncateAppVersion(appVersion));
		
		String iabKey =         parameterFetcher.getString("IabKey");
        String appKey =         parameterFetcher.getString("appKey");
        String restApiKey =     parameterFetcher.getString("restApiKey");
        String pnsApiKey =      parameterFetcher.getString("pnsApiKey");
        
        // A missing key leaves whatever value GalsalioConfiguration already holds instead of setting
        // null.
        if (iabKey != null) 
        	config.setIabKey(iabKey);
        
        if (appKey != null) 
        	config.setAppEncryptKey(appKey);
        
        if (restApiKey != null) 
        	config.setRestApiKey(restApiKey);
        
        if (pnsApiKey != null) 
        	config.setPnsApiKey(pnsApiKey);

        // configure the stuff from the environment selected
        config.setEndPoints(env.websocketUrl, env.httpServiceUrl);
        config.setTrackingId(env.trackingId);
        config.setServerBaseUrl(env.baseServerUrl);
        config.setAppName(env.appName);
        // Host URLs and the VUID are read last, after every other field is set.
        config.setHostUrls(parameterFetcher);
        config.loadVUID(ctx);
		return config;
	}

	/**
	 * Truncate app version for use in internal Galsalio stuff.
	 * Keeps only digits and the first two dots, i.e. "1.14.16.3" becomes "1.14.16"
	 */
	private static String truncateAppVersion(String appVersion) {
		// Digits are copied, any other character except a dot is dropped, and the third dot ends
		// the scan. For example, "1.2.3-rc.4" keeps "1.2.3": the dash and letters are skipped, and
		// the last dot is the third one. A null input returns null.
		if (appVersion != null) {
			StringBuilder version2= new StringBuilder(appVersion.length());
			int cc = 0;
			for (int c = 0; c < appVersion.length(); ++c) {
				char ch = appVersion.charAt(c);
				if (ch >= '0' && ch <= '9') {
					version2.append(ch);
				} else if (ch == '.') {
					++cc;
					if (cc == 3)
						break;
					else
						version2.append(ch);
				}
			}
			return version2.toString();
		}
		return null;
	}


	public static void logGreeting(Context ctx, GalsalioConfiguration config) {
		String version1 = "*************** Welcome To Galsalio Library - version "+config.getAppVersionToDisplay() + " ***************";
		DefaultLogger.i(TAG, version1);
		// The debug flag is a static field on GalsalioContext, so this logs whatever was set
		// before the call.
		DefaultLogger.i(TAG, "Debug mode = "+GalsalioContext.isDebugMode);
		DefaultLogger.i(TAG, SystemUtils.getDeviceInfo(ctx));
		DefaultLogger.i(TAG, "------------------------------------------------");
		config.printConfiguration(TAG);
	}

	/**
	 * Returns the package versionName, or null when the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getVersion(Context ctx) {
		String version = null;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return version;
	}
}
