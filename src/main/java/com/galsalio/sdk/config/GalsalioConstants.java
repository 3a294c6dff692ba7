package com.galsalio.sdk.config;

/**
 * Constants shared across the SDK: the shared preferences name, the app link host used in share
 * texts, the default position of the partner shop tile and the tracking source enums.
 */
public class GalsalioConstants {

	/** Name of the SDK's own SharedPreferences file (see GalsalioConfiguration.getSharedPrefs). */
	public static final String GALSALIO_SHARED_PREFS = "galsalio_prefs";

	/** Host and path of the app's landing page; callers prefix it with "http://". */
	public static final String APP_LINK = "app.galsalio.example";

	/** Story grid position of the partner shop tile until Parse sends one ("LUNA_SHOP_POS" pref). */
	public static final int LUNA_SHOP_POS = 3;

	/** Where a video card is shown; sent lowercased as the card's tracking source. */
	public enum VideoSource {
		MY_FEED,
		PROFILE_PRIVATE,
		PROFILE_PUBLIC,
		PROFILE_EXTERNAL
	}

	/** How a creation was started; stored lowercased in the job as its creator. */
	public enum CreationSource {
		CLONE
	}

	/** Kind of invite, sent lowercased with invite events. */
	public enum InviteType {
		FACEBOOK,
		URL
	}
}
