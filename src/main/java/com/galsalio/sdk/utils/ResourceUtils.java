package com.galsalio.sdk.utils;

import android.content.Context;

/**
 * Looks up resources by name.
 */
public class ResourceUtils {

	/** The id of the app's drawable of this name, or 0 when there is none. */
	public static int getDrawableIdByName(String name, Context context) {
		if (name == null) return 0;
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
