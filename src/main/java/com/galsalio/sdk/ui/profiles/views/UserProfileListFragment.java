/*
 * Shows a profile user's published videos inside the profile screen and gives the host the like
 * and video counts from the loaded list. onAttach checks that the host activity implements the
 * log-out callback interface. initUI also casts the host to UserProfileActivity to find the user
 * when setUser was not called first. onCreateView builds the REST client, helper and adapter only
 * when GalsalioContext is initialized. onStart then passes the user's published video ids to that
 * adapter, so the adapter has to exist by then. Clicks on the empty-list button open the video
 * list screen.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.adapters.UserProfileVideoListAdapter;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileHelper;
import com.galsalio.sdk.ui.video.VideoListActivity;
import com.galsalio.sdk.ui.video.events.StickyCardEvent;
import com.galsalio.sdk.ui.video.events.VideoUpdateEvent;
import com.galsalio.sdk.ui.video.list.AbstractVideoListFragment;
import com.galsalio.sdk.utils.MaterialAnimations;

public class UserProfileListFragment extends AbstractVideoListFragment implements View.OnClickListener {

    private Button btn_log_out;
    /**
     * Taken from the host activity in onAttach; onClick calls it to report a log-out request.
     */
    UserProfileHelper.IOnUserLogOutInterface onUserLogOut;
    UserProfileVideoListAdapter videoAdapter;
    private Button emptyListBtn;
    private VideoRestAPI restAPI;
    UserProfileHelper userProfileHelper;
    Context context;
    /**
     * Profile being shown. It can be handed in with setUser before the view is created; otherwise
     * initUI takes it from the host activity.
     */
    private GalsalioUser user;

    /**
     * Attaches an empty arguments bundle. The profile user is not carried in it, so callers pass
     * it with setUser instead.
     */
    public static UserProfileListFragment newInstance() {
        Bundle args = new Bundle();

        UserProfileListFragment fragment = new UserProfileListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_user_profile_videolist, container, false);
        initUI(rootView);

        // Without GalsalioContext the adapter stays null, so initPublishedList does nothing and both
        // counters return 0.
        if (!GalsalioContext.isInitialized()) {
            Log.e("Video.ListFragment", "GalsalioContext not initialized!!");
        } else {
            RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.published_list_view);
            restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
            userProfileHelper = new UserProfileHelper();
            initAdapter(rootView);
            // Hands the RecyclerView and the new adapter to the base-class list setup; this only
            // runs once the adapter exists.
            initListView(listView, videoAdapter);
        }

        return rootView;
    }

    private void initUI(View rootView) {
        // Falls back to the host's profile user, which requires the host to be a
        // UserProfileActivity. initUI runs before the GalsalioContext check, so this lookup
        // happens even when the context is not initialized.
        if (user == null) {
            user = ((UserProfileActivity) context).getProfileUser();
        }

        // External users get a different empty-state text and no button. For other users the
        // layout's own message stays and the button stays visible, so the text picked here is only
        // applied in the external case.
        String emptyText =
                user.isExternal() ? getResources().getString(R.string.empty_publish_screen_text_external)
                        : getResources().getString(R.string.empty_publish_screen_text);
        emptyListBtn = (Button)rootView.findViewById(R.id.empty_list_btn);
        emptyListBtn.setOnClickListener(this);
        if (user.isExternal()){
            emptyListBtn.setVisibility(View.GONE);
            TextView emptyPublishTextView = (TextView)rootView.findViewById(R.id.empty_publish_msg);
            emptyPublishTextView.setText(emptyText);
        }
    }

    private void initAdapter(View rootView) {
        videoAdapter = new UserProfileVideoListAdapter(getActivity());
        videoAdapter.setEmptyView(rootView.findViewById(R.id.body_search_empty));
        videoAdapter.setLoadingView(rootView.findViewById(R.id.body_loading_bar));
        videoAdapter.setLoadingFailedView(rootView.findViewById(R.id.body_loading_failed));
        videoAdapter.init(restAPI);
        // The adapter starts in the loading state; the video ids are only passed to it later, from
        // onStart through initPublishedList.
        videoAdapter.setLoading(true);
    }

    private void initPublishedList() {
        // Returns without loading when the adapter was never built (context not initialized) or
        // the user has no Parse account behind it.
        if (videoAdapter == null || user == null || user.getParseUser() == null) {
            return;
        }
        ParseUser parseUser = user.getParseUser();
        // The video ids come from the Parse user's record and are passed together with that user
        // and the external flag.
        videoAdapter.initPublishedVideos(ParseToolsGalsalio.getVideoIds(parseUser), parseUser, user.isExternal());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host lacks the interface, so onClick can call onUserLogOut
        // without a null check.
        if (!(getActivity() instanceof UserProfileHelper.IOnUserLogOutInterface)) {
            throw new IllegalArgumentException("Activity must implement OnUserLogOutInterface ");
        }
        onUserLogOut = (UserProfileHelper.IOnUserLogOutInterface) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (GalsalioContext.isInitialized()) {
            // Runs on every start, so initPublishedVideos is called again each time the fragment
            // becomes visible, not just once after onCreateView.
            initPublishedList();
        }
    }

    @Override
    public void onClick(View v) {

        if (v == btn_log_out){
            onUserLogOut.onLogOutClicked();
            // After the host handles the log-out, a null current Parse user means the sign-out
            // took effect and the login screen is launched for a result; otherwise a short error
            // toast is shown.
            if(ParseUser.getCurrentUser() == null){
                MaterialAnimations.launchActivityForResultWithTransition(getActivity(),
                        new Intent(getActivity(), UserMainLogInActivity.class), 111);
            } else {
                Toast.makeText(getActivity(), "Error sign out", Toast.LENGTH_SHORT).show();
            }
        }
        if (v == emptyListBtn){
            Intent playVideoIntent = new Intent(getActivity(), VideoListActivity.class);
            // Sets EXTRA_GO_TO_PRIVATE_LIST to true. REORDER_TO_FRONT brings an existing
            // VideoListActivity instance forward instead of stacking a new one.
            playVideoIntent.putExtra("EXTRA_GO_TO_PRIVATE_LIST", true);
            playVideoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            MaterialAnimations.launchActivityWithTransition(getActivity(), playVideoIntent);
        }
    }

    public int getLikesNumber() {
        return videoAdapter == null ? 0 : videoAdapter.getLikesNumber();
    }
    public int getVideosNumber() {
        return videoAdapter == null ? 0 : videoAdapter.getVideosNumber();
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

    /**
     * If called before onCreateView, it replaces the lookup through the host activity. The value
     * is also the user that onStart loads videos for.
     */
    public void setUser(GalsalioUser user) {
        this.user = user;
    }
}
