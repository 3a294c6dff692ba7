/*
 * Lists the published videos of the profile's current user in a RecyclerView backed by
 * UserProfileVideoListAdapter. onCreateView first picks an empty-state view that depends on the
 * user type: a message for logged-in users, or an inflated login prompt for anonymous users. Then,
 * only when GalsalioContext is initialized, it builds the REST client, helper, adapter and list.
 * onStart loads the user's video IDs into the adapter and onStop deinitializes it, so loading is
 * tied to the visible lifetime of the fragment. Otto events are forwarded to the base list
 * fragment, and the empty-list button sends the app back to the home screen's profile tab.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.tabnav.UserProfileFragment;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.profiles.adapters.UserProfileVideoListAdapter;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileHelper;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileUIController;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.ui.video.list.AbstractVideoListFragment;
import com.galsalio.sdk.utils.MaterialAnimations;

public class PublicVideosFragment extends AbstractVideoListFragment implements View.OnClickListener {

    /**
     * Fetched once in initUI; when it is null, no empty view is chosen and initPublishedList loads
     * nothing.
     */
    private GalsalioUser mUser;
    private UserProfileVideoListAdapter mVideoAdapter;
    /**
     * Either the static empty-message block for logged-in users or the inflated login stub for
     * anonymous users; the adapter receives it in initAdapter.
     */
    private View mEmptyView;
    private Context context;
    private UserProfileHelper userProfileHelper;
    private Button btn_log_out;
    private Button emptyListBtn;
    private UserProfileHelper.IOnUserLogOutInterface onUserLogOut;
    /**
     * Created in onCreateView only when the context is initialized, and passed to the adapter's
     * init.
     */
    private VideoRestAPI restAPI;

    /**
     * constructor
     */
    public PublicVideosFragment() {
    }

    /**
     * creates a new instance of this fragment.
     */
    public static PublicVideosFragment newInstance() {
        // An empty bundle is attached, so the fragment takes no arguments.
        Bundle args = new Bundle();
        PublicVideosFragment fragment = new PublicVideosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // inflates resource file
        View rootView = inflater.inflate(R.layout.fragment_user_profile_videolist, container, false);

        // initializes the user interface elements
        initUI(rootView);

        // Without an initialized GalsalioContext, no adapter is created. mVideoAdapter stays null,
        // and onStart, setUserVisibleHint and onStop then skip their work.
        if (!GalsalioContext.isInitialized()) {
            DefaultLogger.e(TAG, "GalsalioContext not initialized!!");
        } else {

            RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.published_list_view);

            // Must exist before initAdapter, because the adapter's init receives this client.
            restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());

            userProfileHelper = new UserProfileHelper();
            // initializes the video adapter
            initAdapter(rootView);

            // initAdapter has just set mVideoAdapter, so the list is bound to a non-null adapter;
            // initUI ran earlier so the empty view is already in place for the adapter.
            initListView(listView, mVideoAdapter);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A profile screen view is tracked only when the fragment becomes visible and an adapter
        // exists, which means the context was initialized.
        if (isVisibleToUser) {
            if (mVideoAdapter != null) {
                GalsalioContext.tracker().sendView(TrackingInfo.Screen.PROFILE.toString(), "profile");
            }
        }
    }

    /**
     * initializes the user interface elements
     */
    private void initUI(View rootView) {
        // Only three user types get an empty view; any other type, or a null user, leaves
        // mEmptyView null.
        mUser = UserProfileFragment.getCurrentGalsalioUser();
        if (mUser != null) {
            // The external and private branches differ only in the message string; both wire the
            // button as this fragment's click target but start it as GONE.
            if (mUser.getType() == GalsalioUser.UserType.EXTERNAL_LOGGED_USER) {
                mEmptyView = rootView.findViewById(R.id.body_search_empty);
                String emptyText = getResources().getString(R.string.empty_publish_screen_text_external);
                emptyListBtn = (Button) rootView.findViewById(R.id.empty_list_btn);
                emptyListBtn.setOnClickListener(this);
                emptyListBtn.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.empty_publish_msg)).setText(emptyText);
            } else if (mUser.getType() == GalsalioUser.UserType.PRIVATE_LOGGED_USER) {
                mEmptyView = rootView.findViewById(R.id.body_search_empty);
                String emptyText = getResources().getString(R.string.empty_publish_screen_text);
                emptyListBtn = (Button) rootView.findViewById(R.id.empty_list_btn);
                emptyListBtn.setOnClickListener(this);
                emptyListBtn.setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.empty_publish_msg)).setText(emptyText);
            } else if (mUser.getType() == GalsalioUser.UserType.ANONYMOUS_USER) {
                // Inflating replaces the stub in the hierarchy, so this runs once for each created
                // view; its return value becomes the empty view.
                ViewStub loginViewStub = (ViewStub) rootView.findViewById(R.id.login_view);
                mEmptyView = loginViewStub.inflate();
                TextView loginText = (TextView) mEmptyView.findViewById(R.id.login_msg);
                TextView loginSubText = (TextView) mEmptyView.findViewById(R.id.login_msg_subtitle);
                Button login = (Button) mEmptyView.findViewById(R.id.login_btn);
                loginText.setText(R.string.publish_now_card_title);
                loginSubText.setText(R.string.publish_now_card_text);
                login.setText(R.string.publish_card_action_button);
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the login screen for a result with request code 1639, tagging the
                        // intent with the helper's source extra; userProfileHelper is assigned in
                        // onCreateView.
                        Intent login = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(getActivity());
                        login.putExtra("Source", userProfileHelper.getSourceExtra());
                        MaterialAnimations.launchActivityForResultWithTransition(getActivity(),
                                login,
                                1639);
                    }
                });
            }
        }
    }

    /**
     * initializes the video adapter
     */
    private void initAdapter(View rootView) {
        // The empty, loading and failure views are attached before init, and the adapter is then
        // put into the loading state straight away.
        mVideoAdapter = new UserProfileVideoListAdapter(getActivity());
        mVideoAdapter.setEmptyView(mEmptyView);
        // active text for the network request
        mVideoAdapter.setLoadingView(rootView.findViewById(R.id.body_loading_bar));
        // show if connection failed
        mVideoAdapter.setLoadingFailedView(rootView.findViewById(R.id.body_loading_failed));
        // inits the video adapter
        mVideoAdapter.init(restAPI);
        // activate the loading text
        mVideoAdapter.setLoading(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked again because onCreateView builds no adapter without an initialized context.
        if (GalsalioContext.isInitialized()) {
            // inits the video published video list
            initPublishedList();
        }
    }

    /**
     * initializes the published video adapter
     */
    private void initPublishedList() {
        // Needs both an adapter and a user; otherwise nothing is loaded.
        if ((mVideoAdapter != null) && (mUser != null)) {
            // inits the published video list
            ParseUser parseUser = mUser.getParseUser();
            // Internal users get their IDs from getVideoIds, while external users get them from
            // getVideoIdsFromParse with the last flag set to true.
            if (!mUser.isExternal()) {
                mVideoAdapter.initPublishedVideos(ParseToolsGalsalio.getVideoIds(parseUser), parseUser, false);
            } else {
                mVideoAdapter.initPublishedVideos(ParseToolsGalsalio.getVideoIdsFromParse(parseUser), parseUser, true);
            }
        }
    }

    /**
     * listen all click events use here
     */
    @Override
    public void onClick(View v) {
        // log out through the listener
        if (v == btn_log_out) {
            onUserLogOut.onLogOutClicked();
            if (ParseUser.getCurrentUser() == null) {
                // after sign out, show the login screen
                Intent login = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(getActivity());
                login.putExtra("Source", userProfileHelper.getSourceExtra());
                MaterialAnimations.launchActivityForResultWithTransition(getActivity(),
                        login,
                        111);
            } else {
                // else show the error that the sign out last unsuccessfully
                Toast.makeText(getActivity(), "Error sign out", Toast.LENGTH_SHORT).show();
            }
        }

        if (v == emptyListBtn) {
            // Sends the app to the home screen with CLEAR_TOP, plus extras that select the user
            // profile tab and its private list index.
            Intent mainScreenIntent = GalsalioContext.getInstance().getNavController().getHomeIntent(getActivity());
            mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainScreenIntent.putExtra("navigate_to_tab", TabsController.TAB_USER_PROFILE);
            mainScreenIntent.putExtra("EXTRA_GO_TO_PROFILE_LIST",
                    UserProfileUIController.PRIVATE_TAB_INDEX);
            MaterialAnimations.launchActivityWithTransition(getActivity(),mainScreenIntent);
        }
    }

    @Subscribe
    @Override
    public void onStickyCardEvent(StickyCardEvent event) {
        super.onStickyCardEvent(event);
    }

    @Subscribe
    @Override
    public void onVideoUpdate(VideoUpdateEvent event) {
        super.onVideoUpdate(event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the onStart loading; the adapter is null when the context was not initialized.
        if( mVideoAdapter != null ) {
            mVideoAdapter.deinit();
        }
    }
}
