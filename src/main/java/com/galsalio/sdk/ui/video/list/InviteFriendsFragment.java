/*
 * Shows either a login prompt or a set of find-friends buttons, chosen when the view is built from
 * whether the current user is logged in. The invite mode comes from the host activity's intent. It
 * is passed on to the search screens only when it differs from the default follow mode. One shared
 * click listener sends every button to its handler by view id. After a successful login result,
 * the same selection runs again so the friend buttons appear, and the host activity is marked
 * RESULT_OK.
 */
package com.galsalio.sdk.ui.video.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseFragment;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserSearchActivity;
import com.galsalio.sdk.ui.video.InviteFriendsDialog;
import com.galsalio.sdk.utils.MaterialAnimations;

/**
 * Shows invite friends options, or a login prompt when the user is not logged in.
 */
public class InviteFriendsFragment extends BaseFragment {
    private static final String TAG = DefaultLogger.makeLogTag(InviteFriendsFragment.class);

    private final int mRequestCode = 986;

    /**
     * Starts as FOLLOW_MODE. While it stays at that value, the search screens receive no
     * invite_mode extra.
     */
    private int mInviteMode = InviteFriendsActivity.FOLLOW_MODE;
    private View mLoginView, mRootView;
    private View mFindOnGalsalioButton;
    private View mFindOnFacebookButton;
    private View mInviteButton;

    /**
     * Set in onAttach and cleared in onDetach. initUi and onActivityResult skip their
     * activity-dependent work while it is null.
     */
    private Activity mActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Reread on every view creation. If the intent lacks the extra, the default FOLLOW_MODE is
        // used.
        if (getActivity().getIntent() != null) {
            mInviteMode = getActivity().getIntent().getIntExtra("invite_mode",
                    InviteFriendsActivity.FOLLOW_MODE);
        }

        mRootView = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        initUi(mRootView);
        return mRootView;
    }

    private void initUi(View rootView) {
        // When the activity is detached or finishing, neither stub is inflated and the bare layout
        // is shown.
        if (mActivity != null && !mActivity.isFinishing()) {
            GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
            // Both checks must pass to show the friend buttons. A user object without a Parse
            // user, or one not logged in, gets the login prompt.
            if (user.getParseUser() != null && user.isLoggedIn()) {
                initFindFriendView(rootView);
            } else {
                initLoginView(rootView);
            }
        }
    }

    private void initLoginView(View rootView) {
        // login view will be this inflated from a Viewstub:
        ViewStub loginViewStub = (ViewStub) rootView.findViewById(R.id.login_view);
        // Inflating a ViewStub replaces the stub in the hierarchy with the inflated layout, so the
        // stub is used up by this call.
        mLoginView = loginViewStub.inflate();

        TextView loginText = (TextView) mLoginView.findViewById(R.id.login_msg);
        loginText.setText(R.string.following_feed_empty_title);

        TextView loginSubText = (TextView) mLoginView.findViewById(R.id.login_msg_subtitle);
        loginSubText.setText(R.string.z2_myfeed_empty_login_subtitle);

        Button login = (Button) mLoginView.findViewById(R.id.login_btn);
        login.setText(getResources().getString(R.string.publish_card_action_button));
        login.setOnClickListener(mOnClickListener);
    }

    private void initFindFriendView(View rootView) {
        GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.FIND_FRIENDS());

        // On the re-run after a successful login, the login prompt inflated earlier in the same
        // root is hidden before the friend buttons are inflated beside it.
        if (mLoginView != null) {
            mLoginView.setVisibility(View.GONE);
        }

        ViewStub inviteFriends = (ViewStub) rootView.findViewById(R.id.invite_friends);

        View inviteFriendsView = inviteFriends.inflate();

        mFindOnGalsalioButton = inviteFriendsView.findViewById(R.id.btn_feed_empty_search_people);
        mFindOnFacebookButton = inviteFriendsView.findViewById(R.id.btn_feed_empty_facebook);
        mInviteButton = inviteFriendsView.findViewById(R.id.btn_feed_empty_invite);

        mFindOnGalsalioButton.setOnClickListener(mOnClickListener);
        mFindOnFacebookButton.setOnClickListener(mOnClickListener);
        mInviteButton.setOnClickListener(mOnClickListener);
    }

    private void onLoginBtnClicked() {
        // The Source extra marks this login as coming from find friends. Request code 1639 is one
        // of the two codes onActivityResult accepts.
        Intent intent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(getActivity());
        intent.putExtra("Source",
                UserMainLogInActivity.UserLoginSource.FIND_FRIENDS.name());
        startActivityForResult(intent, 1639);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with request code 1638 or 1639 rebuilds the UI. A cancelled login leaves
        // the prompt as it is.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1638 || requestCode == 1639)) {
            // just initialize the UI again. local user state should have been changed at this point:
            initUi(mRootView);

            if (mActivity != null) {
                // Passes the success on to whoever started the host activity.
                mActivity.setResult(Activity.RESULT_OK);
            }
        }
    }

    private void onFindOnFbBtnClicked() {

        final Intent intent = GalsalioContext.getInstance().getNavController().getFacebookInvite(getActivity());

        // Invite mode is forwarded only when it is not the default, matching the Galsalio search
        // path below.
        if (mInviteMode != InviteFriendsActivity.FOLLOW_MODE) {
            intent.putExtra("invite_mode", mInviteMode);
        }

        MaterialAnimations.launchActivityWithTransition(getActivity(), intent);
    }

    private void onFindOnGalsalioBtnClicked() {
        final Intent intent = new Intent(getActivity(), UserSearchActivity.class);

        intent.putExtra("SOURCE_KEY", UserSearchActivity.UserSearchSource.MYFEED_EMPTY.name());

        if (mInviteMode != InviteFriendsActivity.FOLLOW_MODE) {
            intent.putExtra("invite_mode", mInviteMode);
        }

        MaterialAnimations.launchActivityWithTransition(getActivity(), intent);
    }

    private void showInviteFriends() {
        final String tag = "invite";
        final InviteFriendsDialog inviteFriendsDialog = InviteFriendsDialog.newInstance();

        // show can throw IllegalStateException, for example once the activity's state has been
        // saved. The error is logged rather than allowed to crash the click.
        try {
            inviteFriendsDialog.show(getActivity().getFragmentManager(), tag);
            DefaultLogger.d(TAG, "showDialog - " + tag);
        } catch (IllegalStateException e) {
            DefaultLogger.e(TAG, "showDialog - could not show dialog - " + tag + ": ", e);
        }
    }

    /**
     * Used by all four buttons. The three friend buttons each record two analytics events before
     * acting. The login button goes straight to login.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_feed_empty_search_people) {
                GalsalioContext.getInstance().getTracker().trackAdjust(
                        AdjustEvent.FIND_FRIENDS_MYFEED_ACION("search_user"));

                GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.SEARCH_USER());
                onFindOnGalsalioBtnClicked();

            } else if (view.getId() == R.id.btn_feed_empty_facebook) {
                GalsalioContext.getInstance().getTracker().trackAdjust(
                        AdjustEvent.FIND_FRIENDS_MYFEED_ACION("facebook_find"));

                GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.FIND_FRIENDS_FACEBOOK());
                onFindOnFbBtnClicked();

            } else if (view.getId() == R.id.btn_feed_empty_invite) {
                GalsalioContext.getInstance().getTracker().trackAdjust(
                        AdjustEvent.FIND_FRIENDS_MYFEED_ACION("invite_url"));

                GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.INVITE_SHARE_URL());
                showInviteFriends();

            } else if (view.getId() == R.id.login_btn) {
                onLoginBtnClicked();
            }
        }
    };
}
