/*
 * Derives the provider authority from the host app's package name, so each app gets its own, and
 * holds the search-suggestion URI and the one VideoTagSearch the provider shares.
 */
package com.galsalio.sdk.db;

import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;

import com.galsalio.sdk.search.VideoTagSearch;

public class GalsalioProviderUtil {


	private static final String STAGE_URI = "com.galsalio.test.zoobecam";
	private static final String PROD_URI = "com.galsalio.zoobecam";

	/**
	 * For package com.example.app this gives com.example.app.provider.zoobecamcontentprovider.
	 */
	public static String getAuthority(Context context) {
		return context.getPackageName() + ".provider.zoobecamcontentprovider";
	}

	public static Uri getSearchContentUri(Context context) {
		return Uri.parse("content://" + getAuthority(context) + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
	}

	// do not recreate, load once (at class instance)
	public static VideoTagSearch TAG_SEARCH = new VideoTagSearch();

}
