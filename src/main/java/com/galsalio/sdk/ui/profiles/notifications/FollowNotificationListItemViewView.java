/*
 * Binds a follow notification to a reusable list row. It shows the follower's name, avatar and a
 * follow/unfollow button that reflects the current user's following map. A tap disables the button
 * and sends the change through ParseToolsGalsalio. When the asynchronous result arrives, it
 * resyncs the Parse user, tracks the action and posts a bus event. Because rows are recycled,
 * boundUname records which follower the row shows now, and callbacks touch the button only while
 * it still matches.
 */
package com.galsalio.sdk.ui.profiles.notifications;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.LoadingCircularImageView;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.parse.following.FollowNotificationData;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.utils.ottoevents.FollowNotifEvent;

/**
 * item view holder for a follow notification
 * shows the follower's name and picture and a button to follow or unfollow them
 */
public class FollowNotificationListItemViewView extends NotificationListItemView {

    Context mCtx;
    ImageView followIndicator;
    TextView followTxt;
    View followButton;
    /**
     * Follower the row currently shows, set on every bind and compared in the update callbacks.
     */
    String boundUname;

    /**
     * Fills the inherited actionInitiatorName and likerIcon fields, which the base class helpers
     * used below rely on.
     */
    public FollowNotificationListItemViewView(Context context, View view) {
        super(context, view);
        mCtx = context;
        actionInitiatorName = (TextView) view.findViewById(R.id.notification_followe_name);

        followButton = (View)view.findViewById(R.id.follow_notification_item_follow_btn);
        followIndicator = (ImageView)followButton.findViewById(R.id.follow_indication);
        followTxt = (TextView)followButton.findViewById(R.id.follow_txt);

        likerIcon = (LoadingCircularImageView) view.findViewById(R.id.follower_user_profile_imageView);
    }

    /**
     * boundUname is set before updateFollowBtn, so any callback still pending from an earlier
     * binding sees the new name.
     */
    public void setNotification(final FollowNotificationData notificationData){
        final GalsalioUser likerUser = new GalsalioUser(notificationData.getFollowerName());
        setUserName(notificationData, likerUser);
        setLikerIcon(notificationData, likerUser);

        final String uname = notificationData.getFollowerName();
        boundUname = uname;
        updateFollowBtn(uname);
    }

    /**
     * The follower's name is always clickable here and opens that user through the base class
     * onUsername.
     */
    private void setUserName(final FollowNotificationData notificationData, final GalsalioUser likerUser) {
        String text = notificationData.getFollowerName();
        actionInitiatorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUsername(likerUser);
            }
        });

        actionInitiatorName.setText(getColouredText(text, likerUser));
    }

    /**
     * Reads the follow state from the current user's following map, keyed by username. It then
     * rebinds the button's look and click action to match. This runs again after each successful
     * change while the row still shows that user, so the button flips state.
     */
    private void updateFollowBtn(final String uname){
        // Re-enabled on every bind, because a request started for a previous user of this recycled
        // row leaves the button disabled and its callback will no longer re-enable it.
        followButton.setEnabled(true);

        GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();
        // Needs a non-null current user, and the check is an exact username key match.
        boolean isFollowed = ParseToolsGalsalio.getFollowingUsers(me.getParseUser()).containsKey(uname);

        if(isFollowed) {
            followIndicator.setBackgroundResource(R.drawable.z_p_ic_follow_selected);
            followTxt.setText(mCtx.getText(R.string.following_profile_button_unfollow));
            followTxt.setTextColor(mCtx.getResources().getColor(R.color.neutral_light));

            followButton.setBackgroundResource(R.drawable.following_button);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUnFollow(uname);
                }
            });
        }else{
            followIndicator.setBackgroundResource(R.drawable.z_p_ic_follow_enabled);
            followTxt.setText(mCtx.getText(R.string.following_profile_button_follow));
            followTxt.setTextColor(mCtx.getResources().getColor(R.color.accent_secondary));
            followButton.setBackgroundResource(R.drawable.follow_button);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFollow(uname);
                }
            });
        }
    }

    private void onFollow(final String uname) {
        // Disabled until the callback arrives, so repeated taps cannot send overlapping requests.
        followButton.setEnabled(false);
        final GalsalioUser currentUser = GalsalioContext.getInstance().getCurrentUser();
        // The flag is false here and true in onUnFollow, and that is the only difference in the
        // call itself.
        ParseToolsGalsalio.updateFollower(currentUser, uname, false, new ParseToolsGalsalio.ParseActionCallback() {
            @Override
            public void onActionCompleted(boolean isSuccess) {
                // Example: the row is tapped while bound to "ann", then rebound to "bob" before
                // the result returns; "ann" differs from "bob", so bob's button is left alone.
                if (TextUtils.equals(uname, boundUname)) {
                    followButton.setEnabled(true);
                }
                if (isSuccess) {
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.FOLLOW_PROFILE);

                    // On success the button is redrawn if the row still shows this user, the local
                    // Parse user is resynced, and other screens are told through the bus.
                    if (TextUtils.equals(uname, boundUname)) {
                        updateFollowBtn(uname);
                    }
                    GalsalioContext.getInstance().syncParseUser();
                    GalsalioContext.getInstance().getBusInstance().post(new FollowNotifEvent(FollowNotifEvent.EventType.FOLLOW, uname));

                    // Only the follow path sends this push event, and onUnFollow has no
                    // counterpart call.
                    VideoRestAPI restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
                    restAPI.pushFollowEvent(currentUser.getUsername(), uname);
                }
            }
        });
    }

    /**
     * Mirrors onFollow with the flag set to true, UNFOLLOW tracking and an UNFOLLOW bus event.
     */
    private void onUnFollow(final String uname) {
        followButton.setEnabled(false);
        final GalsalioUser currentUser = GalsalioContext.getInstance().getCurrentUser();
        ParseToolsGalsalio.updateFollower(currentUser, uname , true, new ParseToolsGalsalio.ParseActionCallback() {
            @Override
            public void onActionCompleted(boolean isSuccess) {
                if (TextUtils.equals(uname, boundUname)) {
                    followButton.setEnabled(true);
                }
                if (isSuccess) {
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.UNFOLLOW_PROFILE);

                    if (TextUtils.equals(uname, boundUname)) {
                        updateFollowBtn(uname);
                    }
                    GalsalioContext.getInstance().syncParseUser();
                    GalsalioContext.getInstance().getBusInstance().post(new FollowNotifEvent(FollowNotifEvent.EventType.UNFOLLOW, uname));

                }
            }
        });
    }

}
