/*
 * Shows a list of friends to invite or follow, plus a button that starts a friend invite and then
 * closes the screen. onSafeCreate sets the action-bar layout, reads the invite mode from the
 * intent, wires FriendsListAdapter and its empty, loading and failed views to the RecyclerView,
 * and on tablets narrows and centres the list. Friends are loaded in onSafeStart only once per
 * activity instance, guarded by mIsFirstTime. A SearchController in people mode is attached to the
 * options menu, and the back key first cancels a running search before leaving.
 */
package com.galsalio.sdk.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.base.SideNavFunctionality;
import com.galsalio.sdk.ui.profiles.InviteFriendsActivity;
import com.galsalio.sdk.ui.video.adapters.FriendsListAdapter;
import com.galsalio.sdk.ui.video.controller.SearchController;
import com.galsalio.sdk.utils.FBUtils;
import com.galsalio.sdk.utils.MaterialAnimations;

public class InviteFacebookActivity extends BaseEntryPointActivity implements View.OnClickListener {

    //view
    private RecyclerView mFriendsList;

    //list
    private FriendsListAdapter mFriendsAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    //search
    private SearchController mSearchController;

    //invite_fb button
    private LinearLayout mInviteFacebookButton;

    //invite mode passed on to the friends list adapter
    private int mInviteMode = InviteFriendsActivity.FOLLOW_MODE;
    /**
     * False means the friends have not been loaded yet; onSafeStart sets it to true after the
     * first load.
     */
    private boolean mIsFirstTime;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {

        ActionbarController actionbar = new ActionbarController(this, R.menu.menu_video_list);
        setContentView(actionbar, R.layout.activity_invite_facebook);

        // The mode falls back to FOLLOW_MODE when the "invite_mode" extra is absent, and it must
        // be read before setUpAdapter because the adapter receives it at construction.
        if (getIntent() != null)
        {
            mInviteMode = getIntent().getIntExtra("invite_mode", InviteFriendsActivity.FOLLOW_MODE);
        }

        setUpAdapter();

        setTabletLandsLayout();
        // Created after the content view; onCreateOptionsMenu checks it for null before wiring the
        // search view.
        mSearchController = new SearchController(this);

        mIsFirstTime = false;

    }

    /**
     * Looks up the list, the three status views and the invite button in the inflated layout, so
     * setContentView must already have run.
     */
    private void setUpAdapter(){
        // Find the friends list.
        mFriendsList = (RecyclerView) findViewById( R.id.friends_list );
        mFriendsAdapter = new FriendsListAdapter(this, mInviteMode);
        mFriendsAdapter.setmEmptyView(findViewById(R.id.body_search_empty));
        mFriendsAdapter.setLoadingView(findViewById(R.id.body_loading_bar));
        mFriendsAdapter.setmLoadingFailedView(findViewById(R.id.notification_loading_faild));
        mFriendsList.setAdapter(mFriendsAdapter);
        // Set layout Mangaer.
        mLayoutManager = new LinearLayoutManager(this);
        mFriendsList.setLayoutManager(mLayoutManager);

        mInviteFacebookButton = (LinearLayout) findViewById(R.id.btn_feed_invite_facebook);
        // The activity itself is the click listener, and onClick does not check which view was
        // tapped, so any view registered this way opens the invite flow.
        mInviteFacebookButton.setOnClickListener(InviteFacebookActivity.this);
    }

    private void setTabletLandsLayout() {
        // On tablets the friends container gets a fixed width from a dimension resource, full
        // height and horizontal centring in its RelativeLayout parent, replacing its previous
        // layout params.
        if(getResources().getBoolean(R.bool.isTablet)) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.fb_friends_container);
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.z2_notificationlist_list_width),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ll.setLayoutParams(relParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_list, menu);
        // Search is wired only if onSafeCreate has already created the controller; the menu is
        // shown either way.
        if (mSearchController != null)
        {
            mSearchController.initiateSearchDialog(menu, SearchController.SearchMode.PEOPLE);
            mSearchController.setSearchViewListeners(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();
        // The home button closes the screen directly; every other item goes to the base class.
        if (id == android.R.id.home)
        {
            finish();
            consumed = true;
        }
        else
        {
            consumed = super.onOptionsItemSelected(item);
        }


        return consumed;
    }

    @Override
    public void onClick(View v) {
        openFBDialog();
    }

    /**
     * Starts the invite through SideNavFunctionality, records a navigation event and an invite
     * event tagged as a Facebook invite, then finishes this activity with a transition so the user
     * does not come back to the list.
     */
    private void openFBDialog()
    {
        SideNavFunctionality sideNavFunctionality = new SideNavFunctionality();
        sideNavFunctionality.inviteFriends(this);

        GalsalioContext.tracker().trackAdjust(AdjustEvent.NAV_APP_INVITE(ShareApp.FACEBOOK));
        GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.INVITE(GalsalioConstants.InviteType.FACEBOOK, "facebook_invite"));
        MaterialAnimations.finishActivityWithTransition(this);
    }

    @Override
    protected void onSafeStart()
    {
        // Loads only on the first start; later restarts keep the adapter's existing data.
        if (!mIsFirstTime)
        {
            mFriendsAdapter.loadFriends();
            mIsFirstTime = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // cancelSearchProcess returns true when it dismissed a search; the back press is then
        // consumed and the activity stays open.
        boolean searchDismissed = mSearchController == null ? false : mSearchController.cancelSearchProcess();

        if (!searchDismissed)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // share callback
        FBUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        // Any returned result, whatever its request or result code, is first forwarded to the
        // shared Facebook callback manager and then closes this screen.
        MaterialAnimations.finishActivityWithTransition(this);
    }
}
