/*
 * Shows a notification list in a RecyclerView whose NotificationListAdapter fetches entries
 * through a VideoRestAPI, starting from a timestamp read from NotificationDataHelper. onCreateView
 * builds the view, API client, helper and adapter, then subscribes to shared-preference changes
 * and the Otto bus. onStart, which the framework calls after onCreateView, reads the timestamp and
 * runs the first load. Later reloads come from a swipe-to-refresh gesture or a nonzero
 * notification count in shared preferences, while UpdateHeaderEvent posts only redraw the current
 * rows. onDestroy removes both subscriptions.
 */
package com.galsalio.sdk.tabnav;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.profiles.adapters.NotificationListAdapter;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;

public class NotificationsFragment extends Fragment {
    public static final String TAG = DefaultLogger.makeLogTag(NotificationsFragment.class);

    private RecyclerView mNotificationRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private VideoRestAPI mRestApi;
    private NotificationListAdapter mAdapter;
    /**
     * Start timestamp handed to the adapter. onStart and the swipe listener re-read it from
     * NotificationDataHelper, but the preference listener reuses whatever value is already stored.
     */
    private long mLastNotificationSince;

    NotificationDataHelper mNotificationDataHelper;

    /**
     * Attaches an empty argument Bundle; nothing in this fragment reads arguments.
     */
    public static NotificationsFragment newInstance() {
        Bundle args = new Bundle();
        NotificationsFragment f = new NotificationsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile_notification, container, false);
        mNotificationRecyclerView = (RecyclerView) view.findViewById(R.id.notification_recycler_View);
        // LinearLayoutManager lays the notifications out as a single vertical list by default.
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mNotificationRecyclerView.setLayoutManager(mLayoutManager);

        mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        mNotificationDataHelper = new NotificationDataHelper(getActivity().getApplicationContext());

        // setUpAdapter must run first because it assigns mAdapter, which the preference listener
        // dereferences as soon as setUpSharedPreferences registers it.
        setUpAdapter(view);
        setUpSharedPreferences();
        // A failed bus registration is logged rather than thrown, so the view still appears but
        // UpdateHeaderEvent posts will not reach updateHeaderInfo.
        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not register for Otto events", e);
        }

        return view;
    }

    private void setUpAdapter(View view) {
        mAdapter = new NotificationListAdapter(getActivity());
        // The adapter receives the empty, loading and load-failed views plus the swipe layout so
        // it can switch between them itself as loads finish.
        mAdapter.setEmptyView(view.findViewById(R.id.body_search_empty));
        mAdapter.setLoadingView(view.findViewById(R.id.body_loading_bar));
        mAdapter.setLoadingFailedView(view.findViewById(R.id.notification_loading_faild));
        SwipeRefreshLayout swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeView.setOnRefreshListener(swipeRefreshLayoutListener);
        mAdapter.setSwipeView(swipeView);

        mNotificationRecyclerView.setAdapter(mAdapter);

        // Starts in the loading state; the actual request is issued later by init in onStart.
        mAdapter.setLoading(true);
    }

    private void setUpSharedPreferences() {
        SharedPreferences sharedPref = GalsalioContext.config().getSharedPrefs(getActivity().getApplicationContext());
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * On tablets only, this narrows the swipe layout to a fixed dimension width, centred
     * horizontally and pinned to the top; the RelativeLayout params assume its parent is a
     * RelativeLayout. It runs on every resume, and phones keep the XML layout.
     */
    private void setTabletLandsLayout() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.z2_notificationlist_list_width),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            swipeView.setLayoutParams(lp);
        }

    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only by weak reference.
     * Only the notification count key matters: a count of 0 or a missing key (default 0) triggers
     * no reload, and any other value, e.g. 2, reloads from the last stored timestamp.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (NotificationBadgeController.NOTIFICATION_COUNT_NAME.equals(key)) {
                int newCount = sharedPreferences.getInt(key, 0);
                if (newCount != 0) {
                    mAdapter.updateList(mRestApi, mLastNotificationSince);
                }
            }
        }
    };

    /**
     * Re-reads the timestamp before reloading, so a pull-to-refresh uses whatever value the helper
     * now returns.
     */
    SwipeRefreshLayout.OnRefreshListener swipeRefreshLayoutListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mLastNotificationSince = mNotificationDataHelper.getLastLikeNotificationTimestamp();
            mAdapter.updateList(mRestApi, mLastNotificationSince);
        }
    };

    /**
     * Redraws the existing rows from the adapter's current data without a network request; a null
     * adapter is skipped.
     */
    private void updateNotifications() {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void updateHeaderInfo(UpdateHeaderEvent event) {
        // Only UPDATE_VIDEOS and SET_VIDEOS cause a redraw; every other event type is ignored.
        switch (event.type) {
            case UPDATE_VIDEOS:
            case SET_VIDEOS:
                updateNotifications();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so mAdapter and mRestApi already exist; because init is called
        // here, each return to the started state starts a fresh load.
        mLastNotificationSince = mNotificationDataHelper.getLastLikeNotificationTimestamp();
        mAdapter.init(mRestApi, mLastNotificationSince);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTabletLandsLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance that setUpSharedPreferences registered. Otto's
        // unregister throws IllegalArgumentException for an object it does not hold, which is
        // caught and logged.
        GalsalioContext.config().getSharedPrefs(getActivity().getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(listener);
        try {
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not unregister for Otto events", e);
        }

    }
}
