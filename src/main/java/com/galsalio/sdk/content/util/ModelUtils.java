/*
 * Null-tolerant helpers for models: shorten truncates text for display, and isEqual compares two
 * objects, treating two nulls as equal.
 */
package com.galsalio.sdk.content.util;

import com.galsalio.sdk.logging.DefaultLogger;

public class ModelUtils {
	public static final String TAG = DefaultLogger.makeLogTag(ModelUtils.class);
	
	public static String shorten(String s, int l) {
		if (s == null) {
			s = "null";
		} else if (s.length() > l) {
			// Example: a 45-character string with l=40 becomes its first 40 characters followed by
			// an ellipsis.
			s = s.substring(0, l) + "\u2026";
		}
		return s;
	}
	
	public static String shorten(String s) { return shorten(s, 40); }
	
	public static boolean isEqual(Object o1, Object o2) {
		return o1==null && o2==null? true: (o1==null || o2==null? false: o1.equals(o2));
	}
}
