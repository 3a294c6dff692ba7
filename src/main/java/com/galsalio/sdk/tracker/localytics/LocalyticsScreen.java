/*
 * Wraps one ScreenType value in a small immutable object that the tracker's
 * trackLocalytics(LocalyticsScreen) overload accepts, with a same-named static factory for every
 * ScreenType constant. Each factory builds a new instance on every call, so nothing is cached or
 * shared. The class overrides neither equals nor hashCode, so two instances for the same screen
 * are different objects; compare them through getScreenType. Adding a screen needs a constant in
 * ScreenType and, if callers use the factory style, a matching factory method.
 */
package com.galsalio.sdk.tracker.localytics;

import com.galsalio.sdk.logging.DefaultLogger;

public class LocalyticsScreen {
	
	static final String TAG = DefaultLogger.makeLogTag(LocalyticsScreen.class);
	
	/**
	 * Comments group the constants by flow; ordinal() follows declaration order, so inserting a
	 * constant in the middle shifts the ordinals of those after it, while name() stays unchanged.
	 */
	public enum ScreenType {
		SPLASH, 
		
		//Signup
		LOGIN_REQUIRED, 
		SIGNUP_EMAIL,
		LOGIN_GALSALIO,
		
		//Main
		MAIN_MY_FEED,
		MAIN_DISCOVER_NEW,
		MAIN_DISCOVER_POPULAR,
		MAIN_CREATE,
		MAIN_CHAT,
		MAIN_PROFILE_PRIVATE,
		MAIN_PROFILE_PUBLIC,
		
		AGE_GATE,
		
		// profile
		PROFILE_FOLLOWERS_LIST,
		PROFILE_FOLLOWING_LIST,
		
		PROFILE_EXTERNAL,
		PROFILE_EXTERNAL_FOLLOWERS_LIST,
		PROFILE_EXTERNAL_FOLLOWING_LIST,		
		
		// Story Picker
		STORYPICKER_MODAL, 
		STORYPICKER_POPUP, 
		
		BUNDLE_DETAILS,

		// message flow
		MESSAGE_RECORD, 
		MESSAGE_BACKGROUND, 
		MESSAGE_EFFECTS, 
		MESSAGE_UPLOAD,
		
		FASTCREATION_UPLOAD, 
		
		CREATION_PREVIEW, 
		
		// camera, gallery, crop
		CAMERA, 
		GALLERY, 
		CROP, 
		
		// social screens
		SHARE, 
		SHARE_MORE, 
		PUBLISH,
		UNPUBLISH, 
		
		
		// Find friends group
		FIND_FRIENDS,
		SEARCH_USER,
		FIND_FRIENDS_FACEBOOK,
		INVITE_SHARE_URL, 

		SETTINGS, 
		TUTORIAL,
		SUPPORT,
		TERMS_OF_USE
	};

	
	/**
	 * Assigned only in the constructor and never changed afterward, as there is no setter.
	 */
	private ScreenType mScreenType;

	
	/**
	 * The argument is stored unchecked, so a null type is kept and later returned by getScreenType
	 * as null.
	 */
	public LocalyticsScreen(ScreenType type) {
		mScreenType = type;
	}
	
	/**
	 * Returns the exact enum held, which is the value to compare, switch on or read name() from.
	 */
	public ScreenType getScreenType(){ return mScreenType; }

	/**
	 * Same pattern as every factory below: a fresh object per call, equivalent to calling the
	 * public constructor with the matching constant.
	 */
	public static LocalyticsScreen SPLASH() {
		return new LocalyticsScreen(ScreenType.SPLASH);
	}

	public static LocalyticsScreen LOGIN_REQUIRED() {
		return new LocalyticsScreen(ScreenType.LOGIN_REQUIRED);
	}

	public static LocalyticsScreen SIGNUP_EMAIL() {
		return new LocalyticsScreen(ScreenType.SIGNUP_EMAIL);
	}

	public static LocalyticsScreen LOGIN_GALSALIO() {
		return new LocalyticsScreen(ScreenType.LOGIN_GALSALIO);
	}
	
	
	// Main
	public static LocalyticsScreen MAIN_MY_FEED() {
		return new LocalyticsScreen(ScreenType.MAIN_MY_FEED);
	}

	public static LocalyticsScreen MAIN_DISCOVER_NEW() {
		return new LocalyticsScreen(ScreenType.MAIN_DISCOVER_NEW);
	}
	
	public static LocalyticsScreen MAIN_DISCOVER_POPULAR() {
		return new LocalyticsScreen(ScreenType.MAIN_DISCOVER_POPULAR);
	}
	
	public static LocalyticsScreen MAIN_CREATE() {
		return new LocalyticsScreen(ScreenType.MAIN_CREATE);
	}

	public static LocalyticsScreen MAIN_CHAT() {
		return new LocalyticsScreen(ScreenType.MAIN_CHAT);
	}

	public static LocalyticsScreen MAIN_PROFILE_PRIVATE() {
		return new LocalyticsScreen(ScreenType.MAIN_PROFILE_PRIVATE);
	}	
	public static LocalyticsScreen MAIN_PROFILE_PUBLIC() {
		return new LocalyticsScreen(ScreenType.MAIN_PROFILE_PUBLIC);
	}
	
	
	public static LocalyticsScreen AGE_GATE() {
		return new LocalyticsScreen(ScreenType.AGE_GATE);
	}

	// Profile screens
	public static LocalyticsScreen PROFILE_FOLLOWERS_LIST() {
		return new LocalyticsScreen(ScreenType.PROFILE_FOLLOWERS_LIST);
	}

	public static LocalyticsScreen PROFILE_FOLLOWING_LIST() {
		return new LocalyticsScreen(ScreenType.PROFILE_FOLLOWING_LIST);
	}
	
	
	
	// profile external
	
	public static LocalyticsScreen PROFILE_EXTERNAL() {
		return new LocalyticsScreen(ScreenType.PROFILE_EXTERNAL);
	}
	/**
	 * External-profile lists have their own types, separate from the non-external
	 * PROFILE_FOLLOWERS_LIST and PROFILE_FOLLOWING_LIST.
	 */
	public static LocalyticsScreen PROFILE_EXTERNAL_FOLLOWERS_LIST() {
		return new LocalyticsScreen(ScreenType.PROFILE_EXTERNAL_FOLLOWERS_LIST);
	}

	public static LocalyticsScreen PROFILE_EXTERNAL_FOLLOWING_LIST() {
		return new LocalyticsScreen(ScreenType.PROFILE_EXTERNAL_FOLLOWING_LIST);
	}
	


	// Story views (bundle, storypicker)
	public static LocalyticsScreen STORYPICKER_MODAL() {
		return new LocalyticsScreen(ScreenType.STORYPICKER_MODAL);
	}

	public static LocalyticsScreen STORYPICKER_POPUP() {
		return new LocalyticsScreen(ScreenType.STORYPICKER_POPUP);
	}
	
	public static LocalyticsScreen BUNDLE_DETAILS() {
		return new LocalyticsScreen(ScreenType.BUNDLE_DETAILS);
	}
	
	// Message flow
	public static LocalyticsScreen MESSAGE_RECORD() {
		return new LocalyticsScreen(ScreenType.MESSAGE_RECORD);
	}

	public static LocalyticsScreen MESSAGE_BACKGROUND() {
		return new LocalyticsScreen(ScreenType.MESSAGE_BACKGROUND);
	}

	public static LocalyticsScreen MESSAGE_EFFECTS() {
		return new LocalyticsScreen(ScreenType.MESSAGE_EFFECTS);
	}

	public static LocalyticsScreen MESSAGE_UPLOAD() {
		return new LocalyticsScreen(ScreenType.MESSAGE_UPLOAD);
	}

	
	
	/**
	 * Separate from MESSAGE_UPLOAD: each returns its own ScreenType, so the two upload screens
	 * stay distinct values.
	 */
	public static LocalyticsScreen FASTCREATION_UPLOAD() {
		return new LocalyticsScreen(ScreenType.FASTCREATION_UPLOAD);
	}
	
	public static LocalyticsScreen CREATION_PREVIEW() {
		return new LocalyticsScreen(ScreenType.CREATION_PREVIEW);
	}

	/** Camera, Gallery, Crop **/
	
	public static LocalyticsScreen CAMERA() {
		return new LocalyticsScreen(ScreenType.CAMERA);
	}

	public static LocalyticsScreen GALLERY() {
		return new LocalyticsScreen(ScreenType.GALLERY);
	}

	public static LocalyticsScreen CROP() {
		return new LocalyticsScreen(ScreenType.CROP);
	}
	
	/**
	 * Builds a screen object with no parameters; unrelated to LocalyticsEvent.SHARE, which builds
	 * an event carrying video parameters.
	 */
	public static LocalyticsScreen SHARE() {
		return new LocalyticsScreen(ScreenType.SHARE);
	}
	
	public static LocalyticsScreen SHARE_MORE() {
		return new LocalyticsScreen(ScreenType.SHARE_MORE);
	}
	public static LocalyticsScreen PUBLISH() {
		return new LocalyticsScreen(ScreenType.PUBLISH);
	}
	
	public static LocalyticsScreen UNPUBLISH() {
		return new LocalyticsScreen(ScreenType.UNPUBLISH);
	}
	
	
	// Find friends
	public static LocalyticsScreen FIND_FRIENDS() {
		return new LocalyticsScreen(ScreenType.FIND_FRIENDS);
	}
	
	public static LocalyticsScreen SEARCH_USER() {
		return new LocalyticsScreen(ScreenType.SEARCH_USER);
	}
	
	public static LocalyticsScreen FIND_FRIENDS_FACEBOOK() {
		return new LocalyticsScreen(ScreenType.FIND_FRIENDS_FACEBOOK);
	}
	
	public static LocalyticsScreen INVITE_SHARE_URL() {
		return new LocalyticsScreen(ScreenType.INVITE_SHARE_URL);
	}
	
	// Settings
	public static LocalyticsScreen SETTINGS() {
		return new LocalyticsScreen(ScreenType.SETTINGS);
	}
	
	public static LocalyticsScreen TUTORIAL() {
		return new LocalyticsScreen(ScreenType.TUTORIAL);
	}
	
	public static LocalyticsScreen SUPPORT() {
		return new LocalyticsScreen(ScreenType.SUPPORT);
	}
	
	/**
	 * TERMS_OF_USE is declared last in ScreenType, so it has the highest ordinal; appending later
	 * constants keeps all existing ordinals.
	 */
	public static LocalyticsScreen TERMS_OF_USE() {
		return new LocalyticsScreen(ScreenType.TERMS_OF_USE);
	}
	

}
