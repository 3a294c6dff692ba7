/*
 * Follow row holder whose type makes the shared text builder omit the action words.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.app.Activity;
import android.view.View;

public class UserFollowListItemView extends FollowListItemView {

	public UserFollowListItemView(Activity activity, View itemView,
			FollowingSource followMode) {
		super(activity, itemView, followMode);
	}
	

}
