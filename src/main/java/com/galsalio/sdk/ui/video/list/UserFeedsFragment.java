/*
 * Shows the current user's video feed as a swipe-to-refresh list. When the feed is empty, a
 * logged-in user sees find-friends and invite buttons, and a missing or logged-out user sees a
 * login prompt. onCreateView builds a FeedsAdapter, wires its loading, failure, swipe and empty
 * views, and registers the fragment on the Otto bus. onStart loads the feed through the adapter
 * and onStop releases it, while a FeedUpdateEvent makes the adapter refetch. The empty-view
 * buttons lead to user search, a Facebook invite, the invite dialog or the login screen.
 */
package com.galsalio.sdk.ui.video.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserSearchActivity;
import com.galsalio.sdk.ui.video.InviteFriendsDialog;
import com.galsalio.sdk.ui.video.adapters.FeedsAdapter;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.FeedUpdateEvent;

public class UserFeedsFragment extends AbstractVideoListFragment {

    protected static final String TAG = DefaultLogger
            .makeLogTag(UserFeedsFragment.class);
    /**
     * Bundle key under which onSaveInstanceState stores the focused video id and onCreateView
     * reads it back.
     */
    static String FOCUSED_VIDEO_ID = "FOCUSED_VIDEO_ID";
    private FeedsAdapter mAdapter;
    private VideoRestAPI mRestApi;
    /**
     * Focused video id as last restored from or written to the saved-state bundle.
     */
    String mFocusedVideoID;

    /**
     * Empty-feed buttons, assigned only when initEmptyFeedView runs for a logged-in user; they
     * stay null on the login path.
     */
    private View mFindOnGalsalioButton;
    private View mFindOnFacebookButton;
    private View mInviteButton;

    /**
     * Takes no arguments; everything the fragment needs is read from GalsalioContext when its view
     * is created.
     */
    public static UserFeedsFragment newInstance() {
        UserFeedsFragment fragment = new UserFeedsFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_feed_video_list_swipe, container, false);
        RecyclerView listView = (RecyclerView) rootView
                .findViewById(R.id.list_view);
        SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);

        // Without an initialized GalsalioContext no adapter is built and mAdapter stays null;
        // onStart, onStop and the feed-update handler all check for that.
        if (!GalsalioContext.isInitialized())
            return rootView;

        View loadingView = rootView.findViewById(R.id.loading_bar);
        View loadFailedView = rootView.findViewById(R.id.loading_failed);
        // The adapter must exist before initUi runs, because both empty-view builders hand their
        // inflated view to it.
        mAdapter = new FeedsAdapter(getActivity());

        mAdapter.setLoadingView(loadingView);
        mAdapter.setLoadingFailedView(loadFailedView);
        mAdapter.setSwipeView(swipeRefreshLayout);
        initUi(rootView);

        // Footer row shown while more items load, fixed at 80dp, which is converted because
        // RecyclerView layout params take pixels.
        View progressView = inflater.inflate(R.layout.view_loading, null, false);
        progressView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UIUtils.convertDip2Pixels(getActivity().getApplicationContext(), 80)));

        initListView(listView, mAdapter, progressView);

        // Kept in a field because onStart and the feed-update handler both pass this client to the
        // adapter.
        mRestApi = new VideoRestAPI(GalsalioContext.config()
                .generateNetworkConfig());

        // Paired with the unregister in onDestroyView, so bus events only reach the fragment while
        // it has a view.
        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
        } catch ( IllegalArgumentException e ) {
            DefaultLogger.e(TAG, "Could not register for Otto events", e);
        }

        // Keeps the soft keyboard hidden when this screen's window takes focus.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Keeps this fragment instance across activity re-creation such as rotation, so its fields
        // survive a configuration change.
        setRetainInstance(true);

        // On a fresh start the scroll target passed on is "0"; after a restore the bundle value
        // goes into mFocusedVideoID and this local stays null.
        String focusedVideoId = null;
        if (savedInstanceState != null) {
            mFocusedVideoID = savedInstanceState.getString(FOCUSED_VIDEO_ID);
            DefaultLogger.d(TAG, "onCreateView saveInstanceState "
                    + mFocusedVideoID);
        } else
        {
            focusedVideoId = "0";
        }

        setScrollVideoId(focusedVideoId);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        mFocusedVideoID = "15";

        // Written before the superclass saves its state, so onCreateView finds it in
        // savedInstanceState on re-creation.
        outState.putString(FOCUSED_VIDEO_ID, mFocusedVideoID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Chooses the empty view once per view creation: a logged-in user gets the find-friends
     * layout, and a null or logged-out user gets the login prompt.
     */
    private void initUi(View rootView) {
        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        if (user != null && user.isLoggedIn())
            initEmptyFeedView(rootView);
        else
            initLoginView(rootView);
    }

    /**
     * Shared handler for the login prompt's button.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToLoginScreen();
        }
    };

    /**
     * Inflates the login stub and fills its title, subtitle and button text from resources; a
     * ViewStub inflates only once, which holds because each onCreateView inflates a fresh layout.
     */
    private void initLoginView(View rootView) {

        ViewStub loginViewStub = (ViewStub) rootView
                .findViewById(R.id.login_view);
        View emptyView = loginViewStub.inflate();

        TextView loginText = (TextView) emptyView.findViewById(R.id.login_msg);
        loginText.setText(R.string.following_feed_empty_title);

        TextView loginSubText = (TextView) emptyView.findViewById(R.id.login_msg_subtitle);
        loginSubText.setText(R.string.z2_myfeed_empty_login_subtitle);


        Button login = (Button) emptyView.findViewById(R.id.login_btn);
        login.setText(getResources().getString(R.string.publish_card_action_button));
        login.setOnClickListener(mListener);


        mAdapter.setEmptyView(emptyView);
    }

    private void initEmptyFeedView(View rootView) {
        ViewStub emptyFeedStub = (ViewStub) rootView
                .findViewById(R.id.empty_feed_view);
        View emptyView = emptyFeedStub.inflate();

        mFindOnGalsalioButton = emptyView.findViewById(R.id.btn_feed_empty_search_people);
        mFindOnGalsalioButton.setOnClickListener(emptyViewClickListener);

        mFindOnFacebookButton = emptyView.findViewById(R.id.btn_feed_empty_facebook);
        mFindOnFacebookButton.setOnClickListener(emptyViewClickListener);

        mInviteButton = emptyView.findViewById(R.id.btn_feed_empty_invite);
        mInviteButton.setOnClickListener(emptyViewClickListener);

        mAdapter.setEmptyView(emptyView);
    }

    /**
     * Dispatches by the clicked view's id. Each branch records its own tracker event with a source
     * label before navigating, and a click from any other id does nothing.
     */
    View.OnClickListener emptyViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_feed_empty_search_people) {
                GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.FIND_FRIENDS_MYFEED_ACION("search_user"));
                onFindInGalsalioBtnClicked();
            } else if (view.getId() == R.id.btn_feed_empty_facebook) {

                GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.FIND_FRIENDS_MYFEED_ACION("facebook_find"));
                onFindOnFbBtnClicked();
            } else if (view.getId() == R.id.btn_feed_empty_invite) {
                GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.FIND_FRIENDS_MYFEED_ACION("invite_url"));
                showInviteFriends();
            }
        }
    };

    /**
     * Gets the Facebook invite intent from the navigation controller and starts it with the SDK's
     * transition.
     */
    private void onFindOnFbBtnClicked() {
        Intent fbInvite = GalsalioContext.getInstance().getNavController().getFacebookInvite(getActivity());
        MaterialAnimations.launchActivityWithTransition(getActivity(), fbInvite);
    }

    private void onFindInGalsalioBtnClicked() {
        Intent intent = new Intent(getActivity(), UserSearchActivity.class);
        // The SOURCE_KEY extra marks the empty feed as the origin of the search screen.
        intent.putExtra("SOURCE_KEY", UserSearchActivity.UserSearchSource.MYFEED_EMPTY.name());
        MaterialAnimations.launchActivityWithTransition(getActivity(), intent);
    }

    private void showInviteFriends() {
        final String tag = "invite";
        InviteFriendsDialog inviteFriendsDialog = InviteFriendsDialog.newInstance();
        // show commits a fragment transaction, which throws IllegalStateException once the
        // activity has saved its state; the failure is logged and no dialog appears.
        try {
            inviteFriendsDialog.show(getActivity().getFragmentManager(), tag);
            DefaultLogger.d(TAG, "showDialog - " + tag);
        } catch (IllegalStateException e){
            DefaultLogger.e(TAG, "showDialog - could not show dialog - " + tag + ": ", e);
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // mAdapter is null until onCreateView builds it, so visibility changes that arrive
        // earlier, or without an initialized context, track nothing; otherwise a screen view and a
        // feed navigation event are sent.
        if (isVisibleToUser && mAdapter!=null && mAdapter.catIdString!=null) {
            GalsalioContext.tracker().sendView(TrackingInfo.Screen.VIDEOLIST.toString(),
                    mAdapter.catIdString);
            GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_MY_FEED);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Otto throws IllegalArgumentException when unregistering an object it does not hold,
            // as happens when onCreateView returned before registering; that is logged instead of
            // propagating.
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch ( IllegalArgumentException e ) {
            DefaultLogger.e(TAG, "Could not unregister for Otto events", e);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!GalsalioContext.isInitialized()) {
            return;
        }
        DefaultLogger.d(TAG, "onStart");

        // A null user skips loading entirely, leaving the adapter uninitialized for this start.
        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }

        if(mAdapter != null) {
            // The feed never shows sticky cards, unlike category lists, where this depends on the
            // category's publish flag.
            boolean showStickyCards = false;
            mAdapter.init(mRestApi, showStickyCards, user);
        }
    }

    @Subscribe
    @Override
    public void onStickyCardEvent(StickyCardEvent stickyCardEvent) {
        super.onStickyCardEvent(stickyCardEvent);
    }

    @Subscribe
    @Override
    public void onVideoUpdate(VideoUpdateEvent vuEvent) {
        super.onVideoUpdate(vuEvent);
    }

    /**
     * Otto calls subscribers on the posting thread, so the refresh is moved to the UI thread
     * before the adapter refetches with the shared REST client.
     */
    @Subscribe
    public void catchEvent(FeedUpdateEvent feedUpdateEvent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter != null) {
                    mAdapter.refresh(mRestApi);
                }
            }
        });
    }

    public void goToLoginScreen() {
        Intent intent = GalsalioContext.getInstance().getNavController()
                .getLogInActivityIntent(getActivity());
        intent.putExtra("Source", UserMainLogInActivity.UserLoginSource.MYFEED_EMPTY.name());
        // Started for a result under request code 1639, with the Source extra marking the empty
        // feed as the origin.
        MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, 1639);
    }

    @Override
    public void onStop() {
        // Releases what init set up in onStart; the null check covers the path where the context
        // was not initialized.
        super.onStop();

        if(mAdapter != null) {
            mAdapter.deinit();
        }
    }
}
