/*
 * Runs user searches and shows the matching users in a list backed by FollowListAdapter.
 * startQuery records a tracking event and then either clears the results for an empty query,
 * submits the query at once while the fragment is resumed, or keeps it in pendingQuery for
 * onResume to submit. The adapter reports each result count back through mResultsListener, which
 * shows or hides the empty-list text. The first visible row is saved with the instance state and
 * reapplied when setCachedIDsList refills the adapter.
 */
package com.galsalio.sdk.ui.profiles;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.ui.profiles.adapters.FollowListAdapter;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.ui.video.list.AbstractVideoListFragment;

import java.util.List;

public class UserSearchFragment extends AbstractVideoListFragment  {
	
	public static final String TAG = DefaultLogger.makeLogTag(UserSearchFragment.class);
	
	private TextView mEmptyListTextView;
	private RecyclerView followListView;
	
	/**
	 * Replaced in onCreateView by the activity intent's "invite_mode" extra before the adapter is
	 * built, because the adapter takes the mode only in its constructor.
	 */
	private int mInviteMode = InviteFriendsActivity.FOLLOW_MODE;
	private GalsalioUser user;
    private NotificationListItemView.FollowingSource followMode = NotificationListItemView.FollowingSource.search_user; 
    private FollowListAdapter followListAdapter;
    /**
     * Shows the empty-list text when a finished load reports zero or fewer users and hides it
     * otherwise.
     */
    private FollowListAdapter.ResultsListener mResultsListener = new FollowListAdapter.ResultsListener() {
		@Override
		public void onResults(int size) {
			if(mEmptyListTextView != null) {
				mEmptyListTextView.setVisibility( size <= 0 
						? View.VISIBLE 
						: View.INVISIBLE);
			}
		}
	};
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(getActivity().getIntent() != null) {
			mInviteMode  = getActivity().getIntent().getIntExtra("invite_mode",
					InviteFriendsActivity.FOLLOW_MODE);
		}
		
		// Restores the saved first-visible row, or -1 when none was saved; doSetScrollPos ignores
		// -1.
		if(savedInstanceState != null) {
			mCachedScrollPos = savedInstanceState.getInt(SCROLL_X_KEY, -1);
		}
		View rootView = inflater.inflate(R.layout.fragment_follow_detail, container, false);
		LinearLayoutManager layoutManager =
				new LinearLayoutManager(getActivity().getApplicationContext());
		followListView = (RecyclerView) rootView.findViewById(R.id.users_recycler_View);
		followListView.setLayoutManager(layoutManager);
		// Must follow the RecyclerView lookup, since setUpAdapter attaches the adapter to
		// followListView.
		setUpAdapter(rootView);
		return rootView;
	}
	
	private void setUpAdapter(View view) {	
		
		SwipeRefreshLayout swipeView = ((SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh));
		// Pull-to-refresh is turned off; results change only through new queries.
		swipeView.setEnabled(false);
		View emptyView = view.findViewById(R.id.body_search_empty); 
		followListAdapter = new FollowListAdapter(getActivity(), mInviteMode);
		// Each of these setters re-evaluates which overlay view the adapter shows.
		followListAdapter.setEmptyView(emptyView);
		followListAdapter.setLoadingView(view.findViewById(R.id.body_loading_bar));
		followListView.setAdapter(followListAdapter);
		mEmptyListTextView = (TextView)emptyView.findViewById(R.id.empty_list_txt);
		mEmptyListTextView.setText(getString(R.string.z2_zoobeuser_list_empty_text));
		// Stays hidden until the first result count arrives through mResultsListener.
		mEmptyListTextView.setVisibility(View.INVISIBLE);
	}
	
	public void setUser(GalsalioUser _user) {
		user = _user;
	}
	
	/**
	 * isResumed is true between onResume and onPause and decides whether a query runs at once or
	 * waits in pendingQuery.
	 */
	private boolean isResumed;
	private String pendingQuery;
	
	/**
	 * Returns false only for an empty query, which clears the list instead of searching.
	 * followListAdapter exists only after onCreateView, so this needs the view to be created.
	 */
	public boolean startQuery(String query, String eventSource) {
		GalsalioContext.tracker().trackAdjust(AdjustEvent.SEARCH_USER(eventSource));
		boolean ret = true;
		if (query.length() == 0) {
			ret = false;
			followListAdapter.setEmptyResult();
		}
		else if (isResumed)
			doSubmitQuery(query);
		else
			pendingQuery = query;
		return ret;
	}

	/**
	 * Clears the pending query first so a later onResume does not submit it a second time.
	 */
	private void doSubmitQuery(String query) {
		pendingQuery = null;
		followListAdapter.submitQuery(user, query, followMode, mResultsListener);
	}
	
	@Override
	public void onResume() {
		isResumed = true;
		// A pending query is submitted only once GalsalioContext is initialized; otherwise it
		// stays pending for a later resume.
		if (GalsalioContext.isInitialized()) {
			if (pendingQuery != null)
				doSubmitQuery(pendingQuery);
			super.onResume();
			setTabletLandsLayout();
		} else {
			super.onResume();
		}
	}

	@Override
	public void onPause() {
		isResumed = false;
		super.onPause();
	}
	
	/**
	 * On tablets the refresh container gets a fixed width and is centred at the top of its
	 * RelativeLayout parent; it is found through the activity, so the fragment must be attached.
	 */
	private void setTabletLandsLayout() {
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			SwipeRefreshLayout swipeView = 
					((SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(int)getResources().getDimension(R.dimen.z2_notificationlist_list_width),
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
			swipeView.setLayoutParams(lp);

		}
	}

	public List<String> cacheIDsList() {
		return followListAdapter.getCacheIDsList();
	}
	
	/**
	 * Refills the adapter from cached user names, then scrolls to the row saved in the instance
	 * state.
	 */
	public void setCachedIDsList(List<String> list) {
		if(followListAdapter != null) { 
		  followListAdapter.setCachedIDList(list);
		}
		doSetScrollPos();
	}
	
	private int mCachedScrollPos;

	private static final String SCROLL_X_KEY = "scrollPos";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SCROLL_X_KEY, getScrollPos());
	}
	
	/**
	 * Returns -1 when there is no list or its layout manager is not linear;
	 * findFirstVisibleItemPosition also gives -1 for an empty list.
	 */
	private int getScrollPos() {
		int scrollPos = -1;
		if (followListView != null) {
			RecyclerView.LayoutManager layoutManager = followListView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				scrollPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
			}
		}
		return scrollPos;
	}
	
	/**
	 * A negative position, such as the -1 default, leaves the scroll where it is.
	 */
	private void doSetScrollPos() {
		DefaultLogger.d(TAG, "setScrollPos - pos=" + mCachedScrollPos);
		if (followListView != null && mCachedScrollPos >= 0)
			followListView.scrollToPosition(mCachedScrollPos);
	}
}
