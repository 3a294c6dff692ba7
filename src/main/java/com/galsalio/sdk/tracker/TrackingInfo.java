/*
 * Groups the fixed tracking vocabularies into four nested enums: user actions, screens, event
 * categories and system actions. The class has no fields or methods of its own. A constant's
 * name() returns exactly its declared spelling, so the lowercase action names and the uppercase
 * screen names come out as written.
 */
package com.galsalio.sdk.tracker;

public class TrackingInfo {
	
	/**
	 * Renaming a constant changes the string name() returns for it, and inserting or reordering
	 * constants shifts ordinal() for every constant after the change.
	 */
	public enum UserActions {
		back,
		cancel, 
		download,
		
		// background
		tab_background,
		tab_record,
		tab_fx,
		slider_pitch_semitones,
		background_camera,
		background_gallery,
		background_default,
		background_select,
		
		// record
		record_start,
		record_stop_seconds,
		audio_play,
		audio_stop,

		// upload
		continue_btn,

		// preview
		video_play,
		video_stop,
		video_hq,
		video_detail,

		//launch funnel
		launch_cancel_user_seconds,
		
		// funnel actions
		record_cancel_seconds,
		send_cancel_seconds,
		
		switch_tab_myvideos,
		switch_tab_categories,
		
		video_watch,
		video_share, 
		video_share_file,
		video_share_link,
		video_share_cancel,
		
		private_video_watch,
		private_video_share,
		private_video_delete,

		// carousel, shop, old video list
		tab_shop,
		tab_package,
		carousel_select,
		feature,
		make_wish,
		category_picked,
		create_button_myvideos,
		create_button_categories
	}
	
	/**
	 * Unlike the two action enums, screen constants are upper case; the trailing comma after the
	 * last constant is legal Java and adds nothing.
	 */
	public enum Screen {
		// carousel, old video list
		START,
		ANIMATION,
		VIDEOS,

		// background
		PACKAGE_DETAIL, 
		CAROUSEL,
		STORYPICKER,
		MESSAGE_BACKGROUND, 

		// recording
		MESSAGE_RECORD, 
		MESSAGE_FX, 

		// cropping
		CAMERA, 
		CROP, 

		// preview
		MESSAGE_UPLOAD, 
		PREVIEW, 

		// review, settings, shop
		VIDEOLIST, 
		SETTINGS, 
		SHOP, 
		PACKAGE, 
		MAKE_WISH,
		
		
		//social
		PROFILE,
		UNPUBLISH,
		PUBLISH,
		LOGIN_LAUNCH,
		LOGIN_REQUIRED, 
		SIGNUP_EMAIL, 
		SIGNUP_CHANGE_USERNAME,
		LOGIN_GALSALIO, 
		FOLLOWERS_LIST, 
		FOLLOWING_LIST,
		FOLLOW_SUGGESTIONS_LIST,
		INVITED_WELCOME,
		FIND_FRIENDS,
	}
	
	public enum Category {
		SYSTEM_EVENTS,
		USER_EVENTS,
		ERROR
	}
	
	/**
	 * Both action enums use snake_case constant names, so a name() read from either enum has the
	 * same shape.
	 */
	public enum SystemActions {
		// upload
		progress_connect,
		progress_upload,
		
		// preview
		progress_render,
		
		// updates
		update_check,
		update_start,
		update_done,
		update_error,
		hq_ready,
		
		// global
		error_connection,
		
		// launch funnel
		launch_stop_seconds,
		send_stop_seconds,
		launch_cancel_system_seconds,
		
	}
	
	
}
