/*
 * Base RecyclerView holder for notification and people rows. It fills the liker's circular profile
 * picture, opens that user's profile when tapped, and builds the styled name-plus-action text.
 * mActionInitiatorName and mLikerIcon are not assigned in this class and must be set before
 * setLikerIcon or getColouredText runs. The action wording depends on which subclass the holder
 * is.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.cache.extra.ImageConstants;
import com.galsalio.sdk.cache.extra.LoadingCircularImageView;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.notifications.NotificationData;
import com.galsalio.sdk.utils.MaterialAnimations;

public class NotificationListItemView extends RecyclerView.ViewHolder {

	final String TAG = "NotifListItemView";
	protected TextView mActionInitiatorName;
	protected LoadingCircularImageView mLikerIcon;
	protected Context mContext;
	protected Activity mParentActivity;
	
	/**
	 * Where this 'Follow' loaded from.
	 */
	public enum FollowingSource {
		notification_list, 
		profile, 
		video_card, 
		followers_list, 
		following_list, 
		search_user, 
		find_friends_facebook_find,
		invite_autofollow,
		
		none;
	}
	
	/**
	 * mContext and mParentActivity both hold the given activity, which may be null; when it is
	 * null, onUsername does nothing.
	 */
	public NotificationListItemView(Activity activity, View itemView) {
		super(itemView);
		
		mContext = activity;
		mParentActivity = activity == null ? null : (activity);
	}

	/**
	 * Both the early exit and the normal path clear the previous image first, which matters
	 * because holders are reused. Anonymous users, meaning not logged in or with an empty
	 * username, get the default picture and no click listener. Named users load their picture from
	 * a base URL kept in shared preferences and open their profile when tapped.
	 */
	protected void setLikerIcon(NotificationData notificationData, final GalsalioUser likerUser) {

		SharedPreferences pref = GalsalioContext.config().getSharedPrefs(mContext);

		// Shows the default picture with no listener and returns, so a recycled holder keeps nothing from before.
		if (pref == null || likerUser == null) {
			mLikerIcon.clearImage();
			mLikerIcon.setImageResource(com.galsalio.sdk.R.drawable.z_up_defaultpic);
			mLikerIcon.setOnClickListener(null);
			return;
		}

		mLikerIcon.clearImage();
		mLikerIcon.setDefaultImageResId(com.galsalio.sdk.R.drawable.z_up_defaultpic);

		// If the user is anonymous
		if (!likerUser.isLoggedIn() || 
				likerUser.getUsername() == null || 
				likerUser.getUsername().isEmpty()) {

			mLikerIcon.setImageResource(com.galsalio.sdk.R.drawable.z_up_defaultpic);
			mLikerIcon.setOnClickListener(null);

		} else {

			// Falls back to a fixed default base when the preference is unset.
			String baseURL = pref.getString( "USER_ICON_BASE_URL_TAG", "http://cdn.vendor.example/propic?u=");
			mLikerIcon.setImageUri(likerUser.getProfilePictureUrl(baseURL), callback, true );
			mLikerIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					onUsername(likerUser);
				}
			});
		}
	}
	
	/**
	 * Shared by every image request from this holder; a load error falls back to the default
	 * picture.
	 */
	protected ImageConstants.IImgLoadCallback callback = new ImageConstants.IImgLoadCallback() {

		@Override
		public void onImageLoaded() {

			DefaultLogger.d(TAG, "User icon has been set successfully");
		}

		@Override
		public void onImageLoadError() {

			mLikerIcon.setImageResource(com.galsalio.sdk.R.drawable.z_up_defaultpic);
			DefaultLogger.d(TAG, "Error, User icon has not been set ");
		}
	};

	/**
	 * Opens the profile screen for a logged-in user, passing the username as the
	 * EXTRA_EXTERNAL_USER extra; otherwise nothing happens. likerUser must be non-null.
	 */
	public void onUsername(GalsalioUser likerUser) {

		Intent intent;
		if (mParentActivity != null && likerUser.isLoggedIn()) {
				intent = GalsalioContext.getInstance().getNavController().getUserProfileIntent( mParentActivity );
				intent.putExtra( "EXTRA_EXTERNAL_USER", likerUser.getUsername() );
			
			MaterialAnimations.launchActivityWithTransition( mParentActivity, intent);			
		}
	}

	/**
	 * The UserFollowListItemView check comes before the like case and the generic follow case, so
	 * those rows show the name alone with a trailing space. Example: a four-character name gets
	 * the colour and sans-serif spans over 0 to 4, and sans-serif-light from 4 to the end. A null
	 * likerUser is styled like a named user.
	 */
	public Spannable getColouredText(String initiatorActionName, GalsalioUser likerUser) {
		
		String actionText;
		if(this instanceof UserFollowListItemView )
		{
			actionText = "";
		} 
		else if(this instanceof LikeNotificationListItemView) 
		{
			actionText = mContext.getResources().getString( com.galsalio.sdk.R.string.galsalio_like_notification_action );
		} 
		else {
			actionText = mContext.getResources().getString(com.galsalio.sdk.R.string.galsalio_follow_notification_action);
		}
		
		
		
		Spannable notificationText = new SpannableString(initiatorActionName.toUpperCase() + " " + actionText);

		// Anonymous initiators get the neutral colour and lose the ripple background; named ones
		// get the accent colour and a ripple.
		if (likerUser != null && (!likerUser.isLoggedIn() || likerUser.getUsername() == null 
									|| likerUser.getUsername().isEmpty()))
		{
			notificationText.setSpan(new ForegroundColorSpan( mContext.getResources().getColor( com.galsalio.sdk.R.color.neutral_dark )), 0, initiatorActionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mActionInitiatorName.setBackgroundResource(0);
		}
		else
		{
			notificationText.setSpan(new ForegroundColorSpan( mContext.getResources().getColor( com.galsalio.sdk.R.color.accent_secondary)), 0, initiatorActionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mActionInitiatorName.setBackgroundResource(com.galsalio.sdk.R.drawable.neutral_dark_ripple);
		}
		
		notificationText.setSpan(new TypefaceSpan("sans-serif"), 0, initiatorActionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);			
		notificationText.setSpan(new TypefaceSpan("sans-serif-light" ), initiatorActionName.length(), notificationText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return notificationText;
	}
}
