package com.galsalio.sdk.utils;

import android.content.Context;

import com.galsalio.sdk.content.util.ImageSizeUtil;

/**
 * Small helpers shared by the story lists.
 */
public class Utils {

	/**
	 * The image URL for this device's screen density ("?dc=<density>", as the content server
	 * expects). A URL that already has a query, or null, is returned as it is.
	 */
	public static String getDeviceSpecificURL(Context context, String url) {
		if (url == null || url.contains("?")) return url;
		return new ImageSizeUtil(context).addDensity(url);
	}
}
