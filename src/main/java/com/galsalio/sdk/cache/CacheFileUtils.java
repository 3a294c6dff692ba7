package com.galsalio.sdk.cache;

/**
 * Tells local image files apart from URLs to download.
 */
public class CacheFileUtils {

	/** True for a file path ("/...") or a "file:" URI. */
	public static boolean isLocalFile(String url) {
		return url != null && (url.startsWith("/") || url.startsWith("file:"));
	}
}
