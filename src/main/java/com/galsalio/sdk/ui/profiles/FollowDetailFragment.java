/*
 * Renders the follow list inside FollowDetailActivity. onCreateView builds a RecyclerView whose
 * FollowListAdapter starts in its loading state, takes the profile user from the host activity and
 * sets the empty-list text for the mode. The mode comes from newInstance on first creation and
 * from the saved bundle after recreation. The adapter is started with the user and mode in onStart
 * and released in onStop, so loading repeats each time the screen becomes visible. On tablets,
 * onResume narrows the list container to a fixed, centered width.
 */
package com.galsalio.sdk.ui.profiles;

import android.content.Context;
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
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.profiles.adapters.FollowListAdapter;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;

public class FollowDetailFragment extends BaseFragment {

    private static final String SELECTED_MODE = "SELECTED_MODE";

    private RecyclerView mFollowListView;
    private FollowListAdapter mFollowListAdapter;
    private TextView mEmptyListTextView;
    /**
     * Null until newInstance or onViewStateRestored sets it, and onSaveInstanceState calls name()
     * on it.
     */
    private NotificationListItemView.FollowingSource mFollowMode;
    private Context mContext;
    private GalsalioUser mUser;

    public FollowDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setUpAdapter casts this context to FollowDetailActivity, so the fragment can only be
        // hosted there.
        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_follow_detail, container, false);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        mFollowListView = (RecyclerView) rootView.findViewById(R.id.users_recycler_View);
        mFollowListView.setLayoutManager(llm);

        // setUpAdapter must run first, because setUser writes into the empty-list text view that
        // it looks up.
        setUpAdapter(rootView);
        setUser();
        return rootView;
    }

    private void setUpAdapter(View rootView) {
        // The user is fetched from the activity at most once per fragment instance. It may still
        // be null if the intent had no username.
        if (mUser == null) {
            mUser = ((FollowDetailActivity)mContext).getProfileUser();
        }

        SwipeRefreshLayout mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is switched off. The SwipeRefreshLayout still holds the list and is the
        // view resized on tablets.
        mRefreshLayout.setEnabled(false);
        View emptyView = rootView.findViewById(R.id.body_search_empty);
        mFollowListAdapter = new FollowListAdapter(getActivity());
        mFollowListAdapter.setEmptyView(emptyView);
        mFollowListAdapter.setLoadingView(rootView.findViewById(R.id.body_loading_bar));
        // The adapter shows its loading view from the start, before initAsync runs in onStart.
        mFollowListAdapter.setLoading(true);
        mFollowListView.setAdapter(mFollowListAdapter);
        mEmptyListTextView = (TextView) emptyView.findViewById(R.id.empty_list_txt);
    }

    /**
     * The mode is stored in a plain field rather than fragment arguments, so a recreated fragment
     * starts without it. onSaveInstanceState and onViewStateRestored carry it across.
     */
    public static FollowDetailFragment newInstance(NotificationListItemView.FollowingSource mode) {
        FollowDetailFragment detailFragment = new FollowDetailFragment();
        detailFragment.setFollowMode(mode);
        return detailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setFollowMode(NotificationListItemView.FollowingSource mode) {
        this.mFollowMode = mode;
    }

    /**
     * Sets the empty-list message and sends a tracker view, but only for the followers and
     * following modes. For none, the message keeps its layout text and nothing is tracked. It does
     * nothing before the view exists.
     */
    public void setUser() {
        if (mEmptyListTextView != null) {
            if (mFollowMode == NotificationListItemView.FollowingSource.followers_list) {
                mEmptyListTextView.setText(getString(R.string.galsalio_followers_list_empty_text));
                GalsalioContext.tracker().sendView(TrackingInfo.Screen.FOLLOWERS_LIST.name());
            } else if (mFollowMode == NotificationListItemView.FollowingSource.following_list) {
                mEmptyListTextView.setText(getString(R.string.galsalio_following_list_empty_text));
                GalsalioContext.tracker().sendView(TrackingInfo.Screen.FOLLOWING_LIST.name());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with deinit in onStop, so each stop and start cycle loads the list again.
        mFollowListAdapter.initAsync(mUser, mFollowMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SELECTED_MODE, mFollowMode.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String mode = savedInstanceState.getString(SELECTED_MODE, "");

            if (NotificationListItemView.FollowingSource.valueOf(mode) != null) {
                // The mode is rebuilt from the enum name written in onSaveInstanceState. setUser
                // then runs again because the earlier call in onCreateView saw no mode on a
                // recreated fragment.
                mFollowMode = NotificationListItemView.FollowingSource.valueOf(savedInstanceState.getString(
                        SELECTED_MODE, ""));
                setUser();
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTabletLandsLayout();
    }

    private void setTabletLandsLayout() {

        // Only tablets change. The swipe view gets the list-width dimension as its width and the
        // full parent height, pinned to the top and centered, so its parent must be a
        // RelativeLayout.
        if (getResources().getBoolean(R.bool.isTablet)) {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.z2_notificationlist_list_width),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            swipeView.setLayoutParams(lp);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mFollowListAdapter != null) {
            mFollowListAdapter.deinit();
        }
    }
}
