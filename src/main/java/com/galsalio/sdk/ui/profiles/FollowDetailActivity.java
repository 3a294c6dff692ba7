/*
 * Shows one profile's followers, following or follow-suggestion list. The follow mode comes from
 * which username extra the launching intent carries. That mode picks the toolbar title, the
 * Localytics screen event, the mode passed to FollowDetailFragment and the extra that supplies the
 * profile user's name. The fragment later reads that user back through getProfileUser, so this
 * activity must be its host. The toolbar's home item closes the screen with a transition, and its
 * add-friend item opens the invite screen.
 */
package com.galsalio.sdk.ui.profiles;

import android.content.Intent;
import android.os.Bundle;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.menu.ActionbarController;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.utils.MaterialAnimations;

public class FollowDetailActivity extends BaseEntryPointActivity {

    public static String USER_FOLLOWERS = "user_followers";
    public static String USER_FOLLOWING = "user_following";
    public static String USER_FOLLOW_SUGGESTIONS = "follow_suggestions";

    public static int MODE_FOLLOWERS = 1;
    public static int MODE_FOLLOWING = 2;
    public static int MODE_FOLLOW_SUGGESTIONS = 3;

    protected FollowDetailFragment followDetailFragment;
    private GalsalioUser user;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        initContentView(savedInstanceState);
    }

    @Override
    protected void onSafeStart() {
        // do nothing
    }

    private void initContentView(Bundle savedInstanceState) {
        String title;
        // Only the followers and following modes send a Localytics screen event. An intent with
        // neither extra gets the suggestions title and no event.
        if (getFollowMode() == NotificationListItemView.FollowingSource.following_list) {
            title = getString(R.string.following_detail_following_title);
            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.PROFILE_FOLLOWING_LIST());
        } else if (getFollowMode() == NotificationListItemView.FollowingSource.followers_list) {
            title = getString(R.string.following_detail_followers_title);
            GalsalioContext.tracker().trackLocalytics(LocalyticsScreen.PROFILE_FOLLOWERS_LIST());
        } else {
            title = getString(R.string.following_detail_follow_suggestions_title);
        }

        final ActionbarController topMenu = new ActionbarController(this, R.menu.menu_follow_following_details, true);
        setContentView(topMenu, R.layout.activity_follow_detail);
        topMenu.setTitle(title);
        topMenu.setCallback(this);

        // These null checks stop a repeated call from building a second fragment or replacing a
        // user that is already set.
        if (followDetailFragment == null) {
            followDetailFragment = initFragment(savedInstanceState);
        }

        if (user == null) {
            initUser();
        }
    }

    private void initUser() {
        GalsalioUser currentUser = GalsalioContext.getInstance().getCurrentUser();
        String username;

        if (getFollowMode() == NotificationListItemView.FollowingSource.followers_list) {
            username = getIntent().getStringExtra(USER_FOLLOWERS);
        } else if (getFollowMode() == NotificationListItemView.FollowingSource.following_list) {
            username = getIntent().getStringExtra(USER_FOLLOWING);
        } else {
            username = getIntent().getStringExtra(USER_FOLLOW_SUGGESTIONS);
        }

        // Without the extra, user stays null. The signed-in user object is reused when the names
        // match, instead of a new GalsalioUser built from the name alone.
        if (username != null) {
            if (currentUser.getUsername() != null && username.equals(currentUser.getUsername())) {
                user = currentUser;
            } else {
                user = new GalsalioUser(username);
            }
        }
    }

    @Override
    public void onTopMenuItemSelected(int itemId) {
        // The two ids are checked independently, and any other item id is ignored.
        if (itemId == android.R.id.home) {
            MaterialAnimations.finishActivityWithTransition(this);
        }
        if (itemId == R.id.action_add_friend) {
            addFriends();
        }

    }

    private void addFriends() {
        Intent addFriendsIntent = GalsalioContext.getInstance().getNavController().getInviteFriendsIntent(this);
        MaterialAnimations.launchActivityWithTransition(this, addFriendsIntent);
    }

    /**
     * After recreation the fragment manager has already restored the fragment into the container.
     * It is looked up by id rather than added again, which would stack a duplicate.
     */
    private FollowDetailFragment initFragment(Bundle savedInstanceState) {

        FollowDetailFragment fragment;

        if (savedInstanceState != null) {
            fragment = (FollowDetailFragment) getSupportFragmentManager().findFragmentById(
                    R.id.follow_detail_container);
        } else {
            fragment = FollowDetailFragment.newInstance(getFollowMode());

            // The add runs later on the main thread, and commitAllowingStateLoss does not throw if
            // state was already saved.
            getSupportFragmentManager().beginTransaction().add(R.id.follow_detail_container, fragment)
                    .commitAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * Followers wins when both extras are present. An intent with neither, including one carrying
     * only the follow_suggestions extra, yields none. For example, an intent with user_following
     * set to a name returns following_list.
     */
    public NotificationListItemView.FollowingSource getFollowMode() {

        if (getIntent() != null) {
            if (getIntent().hasExtra(USER_FOLLOWERS)) {
                return NotificationListItemView.FollowingSource.followers_list;
            } else if (getIntent().hasExtra(USER_FOLLOWING)) {
                return NotificationListItemView.FollowingSource.following_list;
            }
        }
        return NotificationListItemView.FollowingSource.none;
    }

    /**
     * Null when the intent carried no username for the current mode. The fragment hands this value
     * to its adapter.
     */
    public GalsalioUser getProfileUser() {
        return user;
    }
}
