/*
 * Holds a RecyclerView row view together with the Context it was created in, keeping that Context
 * for the row's later use.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FollowListItemView extends RecyclerView.ViewHolder{
	private Context mContext;

	public FollowListItemView(Context context, View itemView) {
		super(itemView);
		mContext = context;
	}
}
