/*
 * Shows the profile screen's notification list, loads it through NotificationListAdapter and keeps
 * it current while the fragment is started. onCreateView builds the list, the REST client, the
 * notification data helper and the adapter. The adapter's empty view is either an empty-list
 * message or a login prompt, chosen by whether the current user is logged in. onStart reads the
 * latest like-notification timestamp, initialises the adapter and subscribes to shared preferences
 * and the Otto bus, and onStop undoes these steps. A swipe refresh, a non-zero badge count in
 * preferences and a login event each update the list or its empty view, and becoming visible
 * clears the host's badge.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.adapters.NotificationListAdapter;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.LoginSuccessEvent;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;

public class UserProfileNotificationFragment extends BaseFragment {

    public static String LAST_NOTIFICATION_SINCE = "notification_since";

    private final String TAG = DefaultLogger.makeLogTag(UserProfileNotificationFragment.class);
    private RecyclerView.LayoutManager mLayoutManager;
    private NotificationListAdapter mNotificationsAdapter;
    private RecyclerView mNotificationsRecyclerView;
    private VideoRestAPI mRestApi;
    private View mRootView;

    private long mLastNotificationSince;
    private NotificationDataHelper mNotificationsDataHelper;
    /**
     * Set by the host; setUserVisibleHint calls dismiss on it each time the fragment becomes
     * visible, and skips the call while it is null.
     */
    public OnNotificationBadgeDismiss onNotificationBadgeDismiss;

    public UserProfileNotificationFragment() {
        // Required empty public constructor
    }

    /**
     *
     * @return A new instance of fragment UserProfileNotificationFragment.
     */
    public static UserProfileNotificationFragment newInstance() {
        UserProfileNotificationFragment fragment = new UserProfileNotificationFragment();
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_user_profile_notification, container, false);

        // init list and adapter
        mNotificationsRecyclerView = (RecyclerView) view.findViewById(R.id.notification_recycler_View);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mNotificationsRecyclerView.setLayoutManager(mLayoutManager);


        // Kept in fields because the swipe refresh, the preference listener and onStart all pass
        // mRestApi to the adapter and read timestamps from the helper later.
        mRestApi = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        mNotificationsDataHelper = new NotificationDataHelper(getActivity().getApplicationContext());
        // setUpAdapter also runs initUi, which stores mRootView; setTabletLandsLayout in onResume
        // depends on that field being set.
        setUpAdapter(view);

        // Registration is repeated in onStart, so the listener is active again after onStop has
        // removed it.
        setUpSharedPreferences();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has built the adapter. In that case only the
        // badge is dismissed, and screen tracking waits for a later visible hint.
        if(isVisibleToUser) {
            if (onNotificationBadgeDismiss != null) {
                onNotificationBadgeDismiss.dismiss();
            }

            if(mNotificationsAdapter != null) {
                String fragmentName = "notification";
                if(fragmentName != null) {
                    // Tracking
                    GalsalioContext.tracker().sendView(TrackingInfo.Screen.PROFILE.toString(), fragmentName);
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Order matters: the loading views and the swipe listener are handed to the adapter, initUi
     * gives it its empty view, and only then is it attached to the list and put into the loading
     * state.
     */
    private void setUpAdapter(View view) {
        mNotificationsAdapter = new NotificationListAdapter(getActivity());

        mNotificationsAdapter.setLoadingView(view.findViewById(R.id.body_loading_bar));
        mNotificationsAdapter.setLoadingFailedView(view.findViewById(R.id.notification_loading_faild));

        SwipeRefreshLayout swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh re-reads the helper's latest like timestamp instead of reusing the one
                // from onStart. It stores the value so the preference listener then reloads from
                // the same point.
                mLastNotificationSince = mNotificationsDataHelper.getLastLikeNotificationTimestamp();
                mNotificationsAdapter.updateList(mRestApi, mLastNotificationSince);
            }
        });
        mNotificationsAdapter.setSwipeView(swipeView);
        initUi(view);
        mNotificationsRecyclerView.setAdapter(mNotificationsAdapter);
        // The list starts in the loading state; onStart then calls init on the adapter with the
        // REST client and timestamp.
        mNotificationsAdapter.setLoading(true);
    }

    private void initUi(View rootView) {
        View emptyView = null;
        // init 'no notifications' and 'not logged in' view
        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        // Logged-in users get the empty-list message. Anyone else, including a null current user,
        // gets a login prompt whose button opens the login screen.
        if (user != null && user.isLoggedIn()) {
            ViewStub emptyFeedStub = (ViewStub) rootView.findViewById(R.id.empty_view);
            // A ViewStub leaves the layout once inflated, so on a second call, as after a login
            // event, findViewById no longer finds it and emptyView stays null.
            if(emptyFeedStub != null) {
                emptyView = emptyFeedStub.inflate();
            }
        } else {
            ViewStub loginViewStub = (ViewStub) rootView.findViewById(R.id.login_view);
            emptyView = loginViewStub.inflate();
            TextView title = (TextView) emptyView.findViewById(R.id.login_msg);
            title.setText(getActivity().getResources().getString(R.string.z2_activities_login_text));
            TextView subTitle = (TextView) emptyView.findViewById(R.id.login_msg_subtitle);
            subTitle.setText(getActivity().getResources().getString(R.string.z2_activities_login_subtext));
            emptyView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoginBtnClicked();
                }
            });
        }
        // Stored so loginSuccess and setTabletLandsLayout can reach this layout after onCreateView
        // has returned.
        mRootView = rootView;
        mNotificationsAdapter.setEmptyView(emptyView);
    }

    private void updateNotifications() {
        // Only redraws the rows the adapter already holds; nothing is fetched from the server.
        if(mNotificationsAdapter != null) {
            mNotificationsAdapter.notifyDataSetChanged();
        }
    }

    // --- Callbacks ---

    private void onLoginBtnClicked() {

        // getActivity is null once the fragment is detached, so the click is only logged then.
        if(getActivity() == null) {
            DefaultLogger.e(TAG, "Activity null");
        } else {
            Intent intent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(getActivity());
            // Tags the login intent with the ACTIVITIES source name, passed as a plain string.
            intent.putExtra("Source", UserMainLogInActivity.UserLoginSource.ACTIVITIES.name());
            MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, 1639);
        }
    }

    // --- Shared Pref ---

    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Reacts only to the badge count key, and reloads only when the stored count is
            // non-zero; a missing key reads as 0 and is ignored. The reload uses the timestamp
            // last stored by onStart or a swipe refresh.
            if (key == NotificationBadgeController.NOTIFICATION_COUNT_NAME) {
                if (prefs.getInt(key, 0) != 0) {
                    mNotificationsAdapter.updateList(mRestApi, mLastNotificationSince);
                }
            }
        }
    };

    private void setUpSharedPreferences() {
        // The listener is held in a field, which keeps it reachable; Android's preferences keep
        // registered listeners only weakly.
        SharedPreferences preferences = GalsalioContext.config().getSharedPrefs(getActivity().getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the notification like timestamp and reload the list
        mLastNotificationSince = mNotificationsDataHelper.getLastLikeNotificationTimestamp();
        // Paired with deinit in onStop, so the adapter is reinitialised with a fresh timestamp
        // each time the fragment starts.
        mNotificationsAdapter.init(mRestApi, mLastNotificationSince);
        setUpSharedPreferences();

        // An IllegalArgumentException from the bus is only logged, and start-up continues without
        // event delivery.
        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not register for Otto events", e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, because resources such as isTablet are read again after a
        // configuration change.
        setTabletLandsLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setTabletLandsLayout() {
        // On tablets the swipe container gets a fixed width from z2_notificationlist_list_width,
        // full height, and is top-aligned and centred. Phones keep the XML layout.
        // RelativeLayout.LayoutParams assumes the container's parent is a RelativeLayout.
        if (getResources().getBoolean(R.bool.isTablet)) {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.z2_notificationlist_list_width), RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            swipeView.setLayoutParams(lp);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Teardown runs in the reverse order of onStart: bus, then preferences, then the adapter.
        try {
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.e(TAG, "Could not unregister for Otto events", e);
        }

        GalsalioContext.config().getSharedPrefs(getActivity().getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(listener);

        if(mNotificationsAdapter != null) {
            mNotificationsAdapter.deinit();
        }
    }

    // --- OTTO EVENTS ---

    @Subscribe
    public void updateHeaderInfo(UpdateHeaderEvent event) {
        // Only UPDATE_VIDEOS and SET_VIDEOS redraw the list; every other header event type is
        // ignored.
        switch (event.type) {
            case UPDATE_VIDEOS:
            case SET_VIDEOS:
                updateNotifications();
                break;
            default:
                break;
        }
    }
    @Subscribe
    public void loginSuccess(LoginSuccessEvent loginSuccessEvent) {
        // Only rebuilds the empty view once a layout exists, so a login before onCreateView has no
        // effect here.
        if (mRootView != null) {
            initUi(mRootView);
        }
    }

    // --- Interfaces ---
    public interface OnNotificationBadgeDismiss {
        /**
         * Implemented by the host to clear its notification badge when this fragment is shown.
         */
        void dismiss();
    }
}
