/*
 * Reads the display metrics once, in the constructor, to derive screen tags that it appends to
 * URLs as a dc query parameter. It keeps the width rounded up to a multiple of 100, a density
 * bucket name, and a second bucket computed from the longest side relative to 640 pixels.
 */
package com.galsalio.sdk.content.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.galsalio.sdk.logging.DefaultLogger;

public class ImageSizeUtil {
	public static final String TAG = DefaultLogger.makeLogTag(ImageSizeUtil.class);
	
	private String width, densityStr, tabletScaledDensity;
	
	public ImageSizeUtil (Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
 		width = roundToNearest(dm.widthPixels, 100);
		float density = dm.density;
 		densityStr = densityName(density);
 		int longestSide = Math.max(dm.widthPixels, dm.heightPixels);
 		// Example: a longest side of 1280 gives 2.0, which is xhdpi; a longest side of 1920 gives
 		// 3.0, which is xxhdpi.
 		tabletScaledDensity = densityName(longestSide / 640.0f);
	}
	
	private static String densityName(float density) {
		if (density <= 0.75) {
			return "ldpi";
		} else if (density <= 1.0) {
			return "mdpi";
		} else if (density <= 1.5) {
			return "hdpi";
		} else if (density <= 2.0) {
			return "xhdpi";
		} else {
			return "xxhdpi";
		}
	}
	 
	// rounds x up to the next multiple of step
	private String roundToNearest(int x, int step) {
		// Example: x=1080 with step=100 gives (1179/100)*100 = 1100, while an exact multiple such
		// as 1000 stays 1000.
		int r = ((x + step - 1) / step) * step;
		return Integer.toString(r);
	}
	
	public String addDensity (String str) {
		return addDensity(str, densityStr);
	}
	
	public String addTabletScaledDensity (String str) {
		return addDensity(str, tabletScaledDensity);
	}
	
	public String getDensity () { return densityStr; }
	
	
	
	/**
	 * A null str returns null, and a null density returns str unchanged.
	 */
	public static String addDensity (String str, String density) {
		if (str == null) {
			str = null;
		} else if (density == null) {
		} else {
			str = str + "?dc=" + density;
		}
		return str;
	}
	
	public String addWidth (String str) {
		if (str == null) {
			str = null;
		} else if (width == null) {
			str = addDensity(str);
		} else {
			str = str + "?dc=" + width;
		}
		return str;
	}

	
}
