/*
 * Shows a find-friends screen: a logged-in user gets buttons to search users, find Facebook
 * friends or share an invite, and anyone else gets a login prompt. initUI makes the choice from
 * the current user, and each branch inflates its own view stub. The login branch registers the
 * activity on the event bus. A LoginSuccessEvent then removes the login view and runs initUI
 * again, so the invite buttons appear without restarting the activity. Each button tap sends a
 * tracking event before navigating.
 */
package com.galsalio.sdk.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.UserSearchActivity;
import com.galsalio.sdk.ui.video.InviteFriendsDialog;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.LoginSuccessEvent;

public class InviteUserActivity extends BaseEntryPointActivity implements View.OnClickListener {

    private final static String TAG = DefaultLogger.makeLogTag(InviteUserActivity.class);

    /**
     * Request code used when launching the login screen; onActivityResult only calls the
     * superclass.
     */
    private static int mRequestCode = 645;
    private View mInviteButton;
    private View mFindOnFacebookButton;
    private View mFindOnGalsalioButton;

    private View mCurrView;
    /**
     * Set only after a successful bus registration, which only the login branch attempts;
     * onDestroy reads it to decide whether to unregister.
     */
    private boolean mRegistered;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        DefaultLogger.i(TAG, "onSafeCreate");

        ActionbarController actionbar = new ActionbarController(this, R.menu.menu_empty);
        actionbar.setCallback(this);
        setContentView(actionbar, R.layout.activity_invite_user);

        // The screen view is reported once per creation, before either branch is built.
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.FIND_FRIENDS.name());

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initUI();
    }

    private void initUI(){

        GalsalioUser user = GalsalioContext.getInstance().getCurrentUser();
        // A null user counts as logged out.
        if (user!= null && user.isLoggedIn()){
            initInviteUI();
        } else {
            initLoginUI();
        }
    }

    private void initLoginUI(){

        ViewStub loginViewStub = (ViewStub) findViewById(R.id.login_view);
        // The inflated login view is kept so catchEvent can remove it later; a non-null value
        // means the login prompt is showing.
        mCurrView = loginViewStub.inflate();

        TextView loginText = (TextView) mCurrView.findViewById(R.id.login_msg);
        loginText.setText(R.string.z2_find_users_login_title);

        TextView loginSubText = (TextView) mCurrView.findViewById(R.id.login_msg_subtitle);
        loginSubText.setText(R.string.z2_find_users_login_subtitle);

        Button login = (Button) mCurrView.findViewById(R.id.login_btn);
        login.setText(getResources().getString(R.string.Galsalio_inviteuser_login));

        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onLoginBtnClicked();
            }
        });

        try
        {
            // Registration happens only here, so login events reach this activity only while it
            // shows the login prompt; if registering throws IllegalArgumentException, the error is
            // logged and mRegistered stays false.
            GalsalioContext.getInstance().getBusInstance().register(this);
            mRegistered = true;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            DefaultLogger.e(TAG, "Could not register for Otto events");
        }
    }

    private void onLoginBtnClicked(){

        // navigate to log in
        Intent intent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(this);
        // The extra tells the login screen it was opened from find friends.
        intent.putExtra("Source", UserMainLogInActivity.UserLoginSource.FIND_FRIENDS.name());
        // This activity reacts to a login through catchEvent, not through the result of this
        // launch.
        MaterialAnimations.launchActivityForResultWithTransition(this, intent ,mRequestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initInviteUI(){

        ViewStub emptyFeedStub = (ViewStub) findViewById(R.id.empty_feed_view);
        // mCurrView stays null in this branch, so catchEvent ignores later login events while the
        // invite buttons show.
        emptyFeedStub.inflate();

        mFindOnGalsalioButton = findViewById(R.id.btn_feed_empty_search_people);
        mFindOnGalsalioButton.setOnClickListener(this);

        mFindOnFacebookButton = findViewById(R.id.btn_feed_empty_facebook);
        mFindOnFacebookButton.setOnClickListener(this);

        mInviteButton = findViewById(R.id.btn_feed_empty_invite);
        mInviteButton.setOnClickListener(this);
    }

    @Override
    protected void onSafeStart() {

    }

    @Override
    public void onClick(View view) {

        // Dispatches on view id; each branch first sends a tracking event naming the action.
        if (view.getId() == R.id.btn_feed_empty_search_people){
            GalsalioContext.tracker().trackAdjust(AdjustEvent.FIND_FRIENDS_ACION("search_user"));
            onFindOnGalsalioBtnClicked();
        } else if (view.getId() == R.id.btn_feed_empty_facebook){
            GalsalioContext.tracker().trackAdjust(AdjustEvent.FIND_FRIENDS_ACION("facebook_find"));
            onFindOnFbBtnClicked();
        } else if (view.getId() == R.id.btn_feed_empty_invite){
            GalsalioContext.tracker().trackAdjust(AdjustEvent.FIND_FRIENDS_ACION("invite_url"));
            showInviteFriends();
        }

    }

    private void onFindOnFbBtnClicked(){
        MaterialAnimations.launchActivityWithTransition(this, GalsalioContext.getInstance().getNavController().getFacebookInvite(this));
    }

    private void onFindOnGalsalioBtnClicked(){
        Intent userSearchIntent = GalsalioContext.getInstance().getNavController().getUserSearchIntent(this);
        // Marks the search screen as opened from find friends.
        userSearchIntent.putExtra("SOURCE_KEY", UserSearchActivity.UserSearchSource.FIND_FRIENDS.name());
        MaterialAnimations.launchActivityWithTransition(this, userSearchIntent);
    }


    private void showInviteFriends() {
        String tag = "invite";
        InviteFriendsDialog inviteFriendsDialog = InviteFriendsDialog.newInstance();
        try {
            // show can throw IllegalStateException, for example after the activity state is saved;
            // the error is logged and the activity keeps running.
            inviteFriendsDialog.show(getFragmentManager(), tag);
            DefaultLogger.d(TAG,"showDialog - " + tag);
        } catch (IllegalStateException e) {
            DefaultLogger.e(TAG,"showDialog - could not show dialog - " + tag + ": ", e);
        }
    }

    @Override
    protected void onDestroy()
    {

        // Unregister is only tried if register happened.
        if (mRegistered){
            try
            {
                GalsalioContext.getInstance().getBusInstance().unregister(this);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                DefaultLogger.e(TAG, "Could not unregister for Otto events");
            }

        }
        super.onDestroy();
    }

    @Subscribe
    public void catchEvent(LoginSuccessEvent finished)
    {
        // The null check makes repeated events harmless. Removing the login view and clearing
        // mCurrView before initUI lets the invite branch start from the bare layout.
        if (mCurrView != null){
            ((ViewGroup)mCurrView.getParent()).removeView(mCurrView);
            mCurrView = null;
            initUI();
        }
    }

}
