/*
 * Base RecyclerView adapter that holds the item list and picks at most one of three optional
 * overlay views (loading, load failed, empty) to show. Every change to the loading flags or to a
 * view reference calls updateEmptyView, which makes the chosen view visible and every other
 * non-null one invisible. Subclasses supply the row holders; here onCreateViewHolder returns null
 * and binding does nothing.
 */
package com.galsalio.sdk.ui.profiles.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.galsalio.sdk.parse.notifications.NotificationData;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;

import java.util.ArrayList;
import java.util.List;

public class BaseNotificationAdapter extends RecyclerView.Adapter<NotificationListItemView> { 
	
	private boolean isLoading;
	private boolean isLoadFailed;
	
	private View emptyView;
	private View loadingView;
	private View loadingFailedView;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	
    /**
     * Package-private so subclasses in this package fill and sort it directly.
     */
    List<NotificationData> itemsList = new ArrayList<NotificationData>();
	
	/**
	 * Checks in order: failure with a failed view set; loading or failure with a loading view set;
	 * an empty list. For example, after a failure with no failed view but a loading view set, the
	 * loading view is shown. With no match, every overlay is hidden.
	 */
	protected void updateEmptyView() {
		boolean isEmpty = isEmptyList();
		View viewToShow = null;
		if (loadingFailedView != null && isLoadFailed)
			viewToShow = loadingFailedView;
		else if (loadingView != null && (isLoading || isLoadFailed))
			viewToShow = loadingView;
		else if (isEmpty)
			viewToShow = emptyView;

		showIfMatches(loadingView, viewToShow);
		showIfMatches(loadingFailedView, viewToShow);
		showIfMatches(emptyView, viewToShow);
	}
	
	/**
	 * INVISIBLE rather than GONE, so the hidden overlays keep their layout space.
	 */
	private void showIfMatches(View v, View toShow) {
		if (v != null) {
			if (v == toShow)
				v.setVisibility(View.VISIBLE);
			else
				v.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
		updateEmptyView();
	}
	
	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
		updateEmptyView();
	}
	
	public void setLoadingFailedView(View loadFailedView) {
		this.loadingFailedView = loadFailedView;
		updateEmptyView();
	}
	
	/**
	 * Starting a load clears any earlier failure. Ending a load stops the swipe spinner; starting
	 * one does not turn it on.
	 */
	public void setLoading(boolean loading) {
		isLoading = loading;
		if (loading)
			isLoadFailed = false;
		if (!loading && swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(loading);
		updateEmptyView();
	}
	
	/**
	 * Leaves isLoading as it is; the failure state still takes priority in updateEmptyView.
	 */
	public void setLoadingFailed() {
		isLoadFailed = true;
		updateEmptyView();
	}
	
	public void setSwipeView(SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
		
	}

	@Override
	public NotificationListItemView onCreateViewHolder(ViewGroup parent, int viewType) {
		return null;
	}

	@Override
	public void onBindViewHolder(NotificationListItemView holder, int position) {
		
	}

	@Override
	public int getItemCount() {
		return itemsList.size();
	}

	public boolean isEmptyList() {
		
		return itemsList.size() == 0;
	}
}
