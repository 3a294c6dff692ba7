/*
 * Binds one row of a follower or friend list to a user: it shows the name and avatar, each linking
 * to that user's profile, and wires either a follow/unfollow toggle or a chat button depending on
 * the mode passed in. Rows are filled from follow notifications or Facebook friends, and each
 * setNotification overload routes through the private name, icon and button helpers. The follow
 * toggle reads the signed-in user's following map to choose its look, then an asynchronous Parse
 * update flips it. Afterwards the row redraws itself only if it is still bound to the same
 * username. Successful changes are tracked, synced and posted on the event bus.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingCircularImageView;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.parse.following.FollowNotificationData;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.utils.FBUtils.FBFriend;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.FollowNotifEvent;

import java.util.Locale;

public class FollowListItemView extends NotificationListItemView {

    /**
     * Field initializers run after the superclass constructor returns, so this takes whatever
     * mContext the base class set there; updateFollowBtn reads its strings and colours through it.
     */
    private Context mCtx = mContext;

    private View mFollowButton;

    private ProgressBar mFollowActionProgressBar;

    private ImageView mFollowIndicator;

    private TextView mFollowTxt;

    private View mChatBtn;

    /**
     * Records where the list was opened from; it picks the chat source extra and is passed by name
     * to the follow and unfollow trackers.
     */
    private FollowingSource mFollowModeStr;

    private ImageView mGalsalioUserIndicator;

    /** Username the follow button is currently bound to. */
    private String mFollowBtnUname;

    /**
     * Looks up the row's child views once. The indicator, progress bar and label are searched
     * inside the follow button, so they stay null when the layout has no follow button.
     */
    public FollowListItemView(Activity activity, View view, FollowingSource mode) {
        super(activity, view);

        mActionInitiatorName = (TextView) view.findViewById(R.id.notification_followe_name);

        mFollowButton = view.findViewById(R.id.follow_notification_item_follow_btn);
        if (mFollowButton != null) {
            mFollowIndicator = (ImageView) mFollowButton.findViewById(R.id.follow_indication);
            mFollowActionProgressBar = (ProgressBar) mFollowButton.findViewById(R.id.follow_action_progress);
            mFollowTxt = (TextView) mFollowButton.findViewById(R.id.follow_txt);
        }
        mChatBtn = view.findViewById(R.id.chat_btn);

        mLikerIcon = (LoadingCircularImageView) view.findViewById(R.id.follower_user_profile_imageView);

        mGalsalioUserIndicator = (ImageView) view.findViewById(R.id.galsalio_user_indicatior);

        mFollowModeStr = mode;
    }

    /**
     * Any MODE other than 1 or 2 wires neither button, so a recycled row keeps whatever listeners
     * it had before.
     */
    public void setNotification(FollowNotificationData notificationData, int MODE) {
        // Set the follower user, to determine if the follower Username is a Galsalio user, that has a profile page
        GalsalioUser followerUser = new GalsalioUser(notificationData.getFollowerName());

        // Set follower Username and link it to profile page
        setUserName(notificationData, followerUser);

        // Set follower liker icon and link it to profile page
        setLikerIcon(notificationData, followerUser);

        // set button visibility: 1 = follow mode, 2 = chat mode
        if (MODE == 1) {
            updateFollowBtn(notificationData.getFollowerName());
        }
        else if (MODE == 2) {
            updateChatBtn(notificationData.getFollowerName());
        }

    }

    /**
     * Behaves like the mode variant with MODE 1 and always wires the follow toggle.
     */
    public void setNotification(FollowNotificationData notificationData) {
        // Set the follower user, to determine if the follower Username is a Galsalio user, that has a profile page
        GalsalioUser followerUser = new GalsalioUser(notificationData.getFollowerName());

        // Set follower Username and link it to profile page
        setUserName(notificationData, followerUser);

        // Set follower liker icon and link it to profile page
        setLikerIcon(notificationData, followerUser);

        updateFollowBtn(notificationData.getFollowerName());
    }

    /**
     * Requires fbUser.galsalioUser to be non-null, because its username is read for the follow
     * button.
     */
    public void setNotification(FBFriend fbUser) {
        setUserName(fbUser, fbUser.galsalioUser);

        setFriendIcon(fbUser);

        updateFollowBtn(fbUser.galsalioUser.getUsername());

        // Friend rows always show this indicator; the notification overloads never touch it.
        mGalsalioUserIndicator.setVisibility(View.VISIBLE);

    }

    /**
     * Unlike the one-argument friend overload, the follow button is wired only when MODE is 1;
     * MODE 2 wires the chat button instead.
     */
    public void setNotification(final FBFriend fbUser, int MODE) {
        setUserName(fbUser, fbUser.galsalioUser);

        setFriendIcon(fbUser);

        // 1 = follow mode, 2 = chat mode
        if (MODE == 1) {
            updateFollowBtn(fbUser.galsalioUser.getUsername());
        }
        else if (MODE == 2) {

            updateChatBtn(fbUser.galsalioUser.getUsername());
        }

        mGalsalioUserIndicator.setVisibility(View.VISIBLE);

    }

    /**
     * With no shared preferences the method returns before clearing, so the row keeps whatever
     * avatar it showed before.
     */
    private void setFriendIcon(FBFriend fbUser) {
        SharedPreferences pres = GalsalioContext.config().getSharedPrefs(mContext);
        if (pres == null) {
            return;
        }
        // Clearing first stops a recycled row from showing the previous user's picture while the
        // new one loads.
        mLikerIcon.clearImage();
        mLikerIcon.setDefaultImageResId(R.drawable.z_up_defaultpic);

        GalsalioUser galsalioUser = fbUser.galsalioUser;
        // Users who are not logged in or have no username get the bundled default picture, and no
        // network load is started.
        if (!galsalioUser.isLoggedIn() || galsalioUser.getUsername() == null || galsalioUser.getUsername().isEmpty()) {
            mLikerIcon.setImageResource(R.drawable.z_up_defaultpic);
        }
        else {

            // The icon base URL comes from preferences, and the literal is used only when that key
            // is absent.
            String uiconBaseUrl = pres.getString("USER_ICON_BASE_URL_TAG", "http://cdn.example/propic?u=");
            mLikerIcon.setImageUri(galsalioUser.getProfilePictureUrl(uiconBaseUrl), callback, true);

        }
    }

    /**
     * Uses the raw follower name as the text, and the click always hands the GalsalioUser built
     * from that same name to onUsername.
     */
    private void setUserName(final FollowNotificationData notificationData, final GalsalioUser galsalioUser) {
        final String followerName = notificationData.getFollowerName();

        mActionInitiatorName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FollowListItemView.this.onUsername(galsalioUser);
            }
        });

        mActionInitiatorName.setText(getColouredText(followerName, galsalioUser));
    }

    private void setUserName(FBFriend friend, final GalsalioUser galsalioUser) {
        String followerName;
        // Prefers the Galsalio username and falls back to the Facebook name. The click listener still
        // receives a possibly null galsalioUser.
        if (galsalioUser != null) {
            followerName = galsalioUser.getUsername();
        }
        else {
            followerName = friend.fbName;
        }

        mActionInitiatorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowListItemView.this.onUsername(galsalioUser);

            }
        });

        mActionInitiatorName.setText(getColouredText(followerName, galsalioUser));
    }

    /**
     * The listener captures uname, so each rebinding replaces the previous row's chat target.
     */
    private void updateChatBtn(final String uname) {
        mChatBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onChatBtnClicked(uname);

            }
        });

    }

    /**
     * The source extra is a lower-cased enum name. For example, search_user maps FIND_FRIENDS to
     * "find_friends", and any source other than the two named ones gives "following".
     */
    private void onChatBtnClicked(String uname) {
        Intent intent = GalsalioContext.getInstance().getNavController().getUserChatIntent(mParentActivity);
        intent.putExtra("EXTRA_EXTERNAL_USER", uname);
        String chatSource;
        if (mFollowModeStr == FollowingSource.search_user) {
            chatSource = ChatUserActivity.CHAT_SOURCE_TYPE.FIND_FRIENDS.name().toLowerCase(Locale.US);
        }
        else if (mFollowModeStr == FollowingSource.find_friends_facebook_find) {
            chatSource = ChatUserActivity.CHAT_SOURCE_TYPE.FACEBOOK.name().toLowerCase();
        }
        else {
            chatSource = ChatUserActivity.CHAT_SOURCE_TYPE.FOLLOWING.name().toLowerCase(Locale.US);
        }
        intent.putExtra("EXTRA_CHAT_SOURCE", chatSource);
        MaterialAnimations.launchActivityWithTransition(mParentActivity, intent);

    }

    private void updateFollowBtn(final String uname) {
        // Recorded before any early return so that a pending follow or unfollow callback can tell
        // whether this row has since been rebound to another user.
        mFollowBtnUname = uname;

        GalsalioUser zuser = GalsalioContext.getInstance().getCurrentUser();
        // A null Parse user means no one is signed in. INVISIBLE, unlike GONE, keeps the button's
        // space in the layout.
        if (zuser.getParseUser() == null) {
            // User is anonymous. Lets hide the follow options
            mFollowButton.setVisibility(View.INVISIBLE);
            return;
        }
        // Compares against the signed-in username, so a row for the current user never offers to
        // follow itself.
        if (zuser.getParseUser().getUsername().equals(uname)) {
            // Item is the current user. Follow button should be hidden!
            mFollowButton.setVisibility(View.INVISIBLE);
        }
        else {
            // Item is another user. Follow button visible
            final boolean isFollowed = ParseToolsGalsalio.getFollowingUsers(zuser.getParseUser()).containsKey(uname);
            mFollowButton.setVisibility(View.VISIBLE);
            // Followed users get the selected indicator, neutral text and an unfollow action;
            // everyone else gets the enabled indicator, accent text and a follow action.
            if (isFollowed) {
                mFollowIndicator.setBackgroundResource(R.drawable.z_p_ic_follow_selected);
                mFollowTxt.setText(mCtx.getText(R.string.following_profile_button_unfollow));
                mFollowTxt.setTextColor(mCtx.getResources()
                        .getColor(R.color.neutral_light));
                mFollowButton.setBackgroundResource(R.drawable.shape_notification_following_button);
                mFollowButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onUnFollow(uname);

                    }
                });
            }
            else {
                mFollowIndicator.setBackgroundResource(R.drawable.z_p_ic_follow_enabled);
                mFollowTxt.setText(mCtx.getText(R.string.following_profile_button_follow));
                mFollowTxt.setTextColor(mCtx.getResources()
                        .getColor(R.color.accent_secondary));
                mFollowButton.setBackgroundResource(R.drawable.shape_notification_follow_button);

                mFollowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFollow(uname);

                    }
                });
            }
        }

    }

    /**
     * Disables the button and swaps the indicator for a spinner until the Parse update reports
     * back, which blocks a second tap in the meantime.
     */
    private void onFollow(final String uname) {

        // init UI - show progress bar
        mFollowButton.setEnabled(false);
        mFollowIndicator.setVisibility(View.GONE);
        mFollowActionProgressBar.setVisibility(View.VISIBLE);

        final GalsalioUser currentUser = GalsalioContext.getInstance().getCurrentUser();
        // The callback restores the button whether or not the update succeeded. On failure the old
        // look and listener remain, so a further tap tries again.
        ParseToolsGalsalio.updateFollower(currentUser, uname, /* remove */false, new ParseToolsGalsalio.ParseActionCallback() {
            @Override
            public void onActionCompleted(boolean ok) {
                // ui
                mFollowButton.setEnabled(true);
                mFollowIndicator.setVisibility(View.VISIBLE);
                mFollowActionProgressBar.setVisibility(View.GONE);

                if (ok) {
                    GalsalioContext.getInstance().getTracker()
                            .trackAdjust(AdjustEvent.FOLLOW(mFollowModeStr.name()));
                    GalsalioContext.getInstance().getTracker()
                            .trackLocalytics(LocalyticsEvent.FOLLOW(mFollowModeStr.name()));

                    // set button graphic
                    if (TextUtils.equals(uname, mFollowBtnUname)) {
                        // The row may have been recycled for another user while the request ran.
                        // It is redrawn only when still bound to uname; otherwise the other user's
                        // button would show this result.
                        updateFollowBtn(uname);
                    }
                    // Refreshes the shared current user after the change, then posts a FOLLOW
                    // event carrying the username on the bus.
                    GalsalioContext.getInstance().syncParseUser();

                    GalsalioContext.getInstance().getBusInstance()
                            .post(new FollowNotifEvent(FollowNotifEvent.EventType.FOLLOW, uname));

                    // Send follow push notification msg
                    VideoRestAPI restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
                    // Only a follow sends a push through the REST API; onUnFollow has no such
                    // step.
                    restAPI.pushFollowEvent(currentUser.getUsername(), uname);

                }
            }
        });
    }

    /**
     * Mirrors onFollow, but success is tracked with Adjust only and no push is sent.
     */
    private void onUnFollow(final String uname) {

        mFollowButton.setEnabled(false);
        mFollowIndicator.setVisibility(View.GONE);
        mFollowActionProgressBar.setVisibility(View.VISIBLE);

        GalsalioUser currentUser = GalsalioContext.getInstance().getCurrentUser();
        ParseToolsGalsalio.updateFollower(currentUser, uname, /* remove */true, new ParseToolsGalsalio.ParseActionCallback() {
            @Override
            public void onActionCompleted(boolean ok) {
                // ui
                mFollowButton.setEnabled(true);
                mFollowIndicator.setVisibility(View.VISIBLE);
                mFollowActionProgressBar.setVisibility(View.GONE);

                if (ok) {
                    GalsalioContext.getInstance().getTracker()
                            .trackAdjust(AdjustEvent.UNFOLLOW(mFollowModeStr.name()));

                    // set button graphic
                    if (TextUtils.equals(uname, mFollowBtnUname)) {
                        // Same recycling guard as in onFollow, comparing against the username the
                        // button is bound to now.
                        updateFollowBtn(uname);
                    }
                    GalsalioContext.getInstance().syncParseUser();

                    GalsalioContext.getInstance().getBusInstance()
                            .post(new FollowNotifEvent(FollowNotifEvent.EventType.UNFOLLOW, uname));
                }
            }
        });

    }
}
