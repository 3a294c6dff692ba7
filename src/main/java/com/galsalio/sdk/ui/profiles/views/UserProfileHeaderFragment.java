/*
 * Shows a profile header (name, picture, like, follower and following counts, follow and chat
 * actions) for the user returned by UserProfileFragment.getCurrentGalsalioUser(). onCreateView
 * binds the views, registers with the app bus and the video bus, and calls initUser, which fills
 * the header according to the user type; setUserVisibleHint runs initUser again whenever the page
 * becomes visible. Follower counts are fetched on a background thread and posted back to the UI
 * thread, while follow toggles and bus events change the shown numbers locally by parsing the text
 * already on screen. Changing the picture runs a chain of results: chooser (111), crop (222), then
 * upload and cache purge.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.config.GalsalioConstants;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.intents.ImageIntentBuilder;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.parse.UserIconLoader;
import com.galsalio.sdk.tabnav.UserProfileFragment;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.chat.views.ChatUserActivity;
import com.galsalio.sdk.ui.profiles.FollowDetailActivity;
import com.galsalio.sdk.ui.profiles.ProfileImageCropActivity;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileHelper;
import com.galsalio.sdk.ui.profiles.notifications.NotificationListItemView;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.events.VideoFocusEvent;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.ottoevents.FollowNotifEvent;
import com.galsalio.sdk.utils.ottoevents.RequestPermissionEvent;
import com.galsalio.sdk.utils.ottoevents.UpdateHeaderEvent;
import com.galsalio.sdk.utils.permissions.AppPermissions;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserProfileHeaderFragment extends Fragment implements View.OnClickListener {
    public static String TAG = DefaultLogger.makeLogTag(UserProfileHeaderFragment.class);

    /**
     * Set in onAttach and cleared in onDetach; null-checked before dialogs, UI-thread posts and
     * counter updates so callbacks arriving after detach do nothing.
     */
    private Activity mActivity;

    private ExtendedCircularImageView mProfilePicView;
    private ImageView mFollowIndicator;
    private ProgressBar mFollowActionProgressBar;
    private TextView mFollowersCount;
    private TextView mFollowingCount;
    private TextView mLikeCountView;

    private View mFollowingContainer;
    private View mFollowersContainer;
    private View mFollowButton;
    private TextView mFollowTxt;
    private View mProfileActionsView;

    private View mChatButton;

    /**
     * Read once in onCreateView; initUser and the follow logic all work on this instance and do
     * not fetch it again.
     */
    private GalsalioUser mUser;

    /**
     * Created in initUser only for users with a Parse user who are not anonymous; otherwise it
     * stays null and onUserIconChosen skips the reload.
     */
    private UserIconLoader mIconLoader;
    private TextView mUserName;
    /**
     * The same file URI is given to the image chooser and again to getImageUriFromIntent when
     * reading the result, so both refer to one camera output file.
     */
    private Uri mCameraImageUri;

    /**
     * The arguments are empty; the user shown comes from UserProfileFragment.getCurrentGalsalioUser()
     * in onCreateView.
     */
    public static UserProfileHeaderFragment newInstance() {
        Bundle args = new Bundle();
        UserProfileHeaderFragment fragment = new UserProfileHeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_user_profile_header, container, false);

        mLikeCountView = (TextView) view.findViewById(R.id.profile_like_count);
        mFollowersCount = (TextView) view.findViewById(R.id.profile_followers_count);
        mFollowingCount = (TextView) view.findViewById(R.id.profile_following_count);
        mFollowingContainer = view.findViewById(R.id.profile_following_container);
        mFollowersContainer = view.findViewById(R.id.profile_followers_container);
        mFollowButton = view.findViewById(R.id.profile_follow_button);
        // The indicator, progress bar and label are looked up inside the follow button, so
        // onFollow can swap indicator and spinner within that one control.
        mFollowIndicator = (ImageView) mFollowButton.findViewById(R.id.follow_indication);
        mFollowActionProgressBar = (ProgressBar) mFollowButton.findViewById(R.id.follow_action_progress);
        mFollowTxt = (TextView) mFollowButton.findViewById(R.id.follow_txt);
        mUserName = (TextView) view.findViewById(R.id.profile_user_name_txt);
        mChatButton = view.findViewById(R.id.profile_chat_button);
        mProfileActionsView = view.findViewById(R.id.profile_actions);

        mFollowersContainer.setOnClickListener(this);
        mFollowingContainer.setOnClickListener(this);
        mFollowButton.setOnClickListener(this);
        mChatButton.setOnClickListener(this);

        // Recomputed on every view creation from the configured camera image file.
        mCameraImageUri = Uri.fromFile(GalsalioContext.config().getCameraImageFile(getActivity()));

        mProfilePicView =(ExtendedCircularImageView) view.findViewById(R.id.profile_picture);
        mProfilePicView.setOnClickListener(this);

        mUser = UserProfileFragment.getCurrentGalsalioUser();

        // A failed registration is only logged; the view is still returned, but bus events then do
        // not reach this header.
        try {
            GalsalioContext.getInstance().getBusInstance().register(this);
            VideoEventBus.get().register(this);
        }  catch (IllegalArgumentException e) {
            e.printStackTrace();
            DefaultLogger.e(TAG, "Could not register for Otto events");
        }

        // Runs last, after mUser and every view field are set, because initUser writes into those
        // views.
        initUser();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    /**
     * Reads the whole image into memory, shows the local path at once, uploads the bytes for the
     * current Parse user (not mUser), purges the cached server picture by username and forces a
     * reload that bypasses the icon cache. A null URI is ignored; read failures or running out of
     * memory are logged and the shown picture is left as it was.
     */
    private void onUserIconChosen(Uri userIcon) {
        if (userIcon == null) return;

        // try-with-resources closes the stream even when reading or the upload calls throw.
        try (InputStream iStream = mActivity.getContentResolver().openInputStream(userIcon)) {
            byte[] inputData = ParseToolsGalsalio.getBytes(iStream);
            mProfilePicView.setImageUrl(userIcon.getPath());

            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                ParseToolsGalsalio.uploadParseUserIcon(user, inputData);

                VideoRestAPI restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
                if(restAPI != null && user.getUsername() != null) {
                    SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(getActivity());
                    // The purge base URL comes from shared preferences, with a built-in default
                    // when none is stored.
                    String baseURL = prefs.getString("USER_ICON_BASE_URL_TAG", "http://cdn.example/propic?u=");
                    restAPI.purgeProfilePicture(user.getUsername(), baseURL);
                }

                if (mIconLoader != null) mIconLoader.reloadIcon(true); // Reset avoiding cache!
            }
        } catch (IOException |OutOfMemoryError e) {
            e.printStackTrace();
            DefaultLogger.e(TAG, "Could not change profile picture", e);
        }
    }

    private void initUser() {
        DefaultLogger.d(TAG, "Initializing user");

        // With no user nothing is filled in, which also makes the call a no-op when
        // setUserVisibleHint fires before onCreateView has set mUser.
        if(mUser != null) {

            // A known username is shown upper-cased in the neutral colour; without one the field
            // becomes a login link in the accent colour that starts the login screen with request
            // code 1639 through the activity.
            if ( mUserName != null && mUser.getUsername() != null ) {
                mUserName.setText(mUser.getUsername().toUpperCase());
                mUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.neutral_dark));
            }else {
                mUserName.setText(getResources().getString(R.string.profile_username_notloggedin_placeholder_text));
                mUserName.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_secondary));
                mUserName.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // to send source info to log in Activity
                        UserProfileHelper userProfileHelper =new UserProfileHelper();

                        Intent logInIntent= GalsalioContext.getInstance().getNavController().getLogInActivityIntent(getActivity());
                        logInIntent.putExtra("Source",userProfileHelper.getSourceExtra());
                        MaterialAnimations.launchActivityForResultWithTransition(getActivity(), logInIntent, 1639);
                    }
                });
            }

            // Only non-anonymous users with a Parse user get counts and an icon;
            // PRIVATE_LOGGED_USER hides the action row, EXTERNAL_LOGGED_USER shows the follow
            // state and the chat button.
            if (mUser.getParseUser() != null && mUser.getType() != GalsalioUser.UserType.ANONYMOUS_USER) {
                if(mUser.getType() == GalsalioUser.UserType.PRIVATE_LOGGED_USER) {
                    mProfileActionsView.setVisibility(View.GONE);
                }

                if (mUser.getType().equals(GalsalioUser.UserType.EXTERNAL_LOGGED_USER)) {
                    updateToFollowInfo();
                    mChatButton.setVisibility(View.VISIBLE);
                }

                updateUserFollowersInfo();
                mIconLoader = new UserIconLoader();
                mIconLoader.getUserIcon(mUser, mUser.isExternal(), new UserIconLoader.OnUserIconListener() {
                    @Override
                    public void onIcon(String url, boolean success) {
                        if (success) mProfilePicView.setImageUrl(url);
                    }
                });
            }else {
                // Anonymous users and users without a Parse user get no follow or chat actions.
                mProfileActionsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The ParseToolsGalsalio lookups return their results directly, so they run on a new thread, and
     * the counts are handed back through updateFollowersCount. Each call starts a separate thread.
     */
    public void updateUserFollowersInfo() {
        final GalsalioUser me = UserProfileFragment.getCurrentGalsalioUser();

        // The count lists open only for a logged-in user; onClick treats the followers count text
        // like its container.
        if(me.getParseUser() != null) {mFollowingContainer.setOnClickListener(this);}
        else{mFollowingContainer.setOnClickListener(null);}

        if(me.getParseUser() != null) {mFollowersCount.setOnClickListener(this);}
        else{mFollowersCount.setOnClickListener(null);}

        new Thread( new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, so mUser's Parse user is read here without touching any
                // view.
                final Map<String, Object> followingMap = ParseToolsGalsalio.getFollowingUsers(mUser.getParseUser());
                Map<String, Object> followersMap=null;

                // On the own profile the followers come from the current user's cached map; for
                // another user they are looked up by username.
                if (!mUser.isExternal()) {
                    followersMap = GalsalioContext.getInstance().getCurrentUser().getMyFollowers();

                } else {
                    ParseObject userFollowers = ParseToolsGalsalio.getUserFollowers(mUser.getUsername(), false);

                    if(userFollowers!=null){
                        followersMap = userFollowers.getMap("followers");
                    }
                }

                // Second chance when the first source gave nothing; for an external user this
                // repeats the same lookup.
                if (followersMap == null) {
                    ParseObject userFollowers = ParseToolsGalsalio.getUserFollowers(mUser.getUsername(), false);

                    if (userFollowers!=null) {
                        followersMap = userFollowers.getMap("followers");
                    }
                }

                // last fallback
                if (followersMap == null) {
                    // An empty map makes the header show 0 followers rather than leave the old
                    // text.
                    followersMap = new HashMap<>(4);
                }

                updateFollowersCount(followingMap, followersMap);
            }
        }).start();
    }


    private void updateFollowersCount(final Map<String, Object> followingMap, final  Map<String, Object> followersMap) {
        // Liveness is checked once before posting and again inside the posted runnable, since the
        // fragment can be detached or the activity finished in between.
        boolean isActivityAlive = mActivity != null && !mActivity.isFinishing() && isAdded() ? true : false;

        if(isActivityAlive) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isAlive = (mActivity != null && !mActivity.isFinishing() && isAdded() ? true : false);

                    if (isAlive) {
                        final String followingSubs;
                        final String followersSubs;

                        // A null map shows "0"; otherwise the size is formatted with the locale's
                        // grouping, e.g. 1234 becomes "1,234" in an English locale.
                        if (followingMap != null) {
                            followingSubs = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(Long.parseLong(String.valueOf(followingMap.size())));
                        } else {
                            followingSubs = "0";
                        }

                        if (followersMap != null) {
                            followersSubs = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(Long.parseLong(String.valueOf(followersMap.size())));
                        } else {
                            followersSubs = "0";
                        }

                        mFollowingCount.setText(followingSubs);
                        mFollowersCount.setText(followersSubs);

                        // Empty lists remove the click listener from the count text only; the
                        // containers keep theirs.
                        if (followingMap == null || followingMap.size() <= 0) {mFollowingCount.setOnClickListener(null);}
                        if (followersMap == null || followersMap.size() <= 0) {mFollowersCount.setOnClickListener(null);}
                    }
                }
            });
        }
    }

    /**
     * Decides mIsFollowed by whether the current user's following map has mUser's username as a
     * key, then shows and restyles the follow button for external users; the lookup runs on the
     * calling thread.
     */
    private void updateToFollowInfo() {
        GalsalioUser galsalioUser = GalsalioContext.getInstance().getCurrentUser();
        final ParseUser me = galsalioUser.getParseUser();
        Map<String, Object> followingMap = ParseToolsGalsalio.getFollowingUsers(me);

        if (followingMap != null && followingMap.containsKey(mUser.getUsername())) {
           mIsFollowed = true;
        } else {
           mIsFollowed = false;
        }

        if (mUser.isExternal()) {
            mFollowButton.setVisibility(View.VISIBLE);
            updateFollowBtn();
        }
    }

    /**
     * True when the current user follows mUser; onFollow passes it to updateFollower as the state
     * before the toggle.
     */
    private boolean mIsFollowed = false;
    /**
     * Switches the button between its two looks (selected plus unfollow text, or unselected plus
     * follow text); skipped when the activity is gone or finishing.
     */
    private void updateFollowBtn() {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mIsFollowed) {
                mFollowIndicator.setBackgroundResource(R.drawable.z_p_ic_follow_selected);
                mFollowTxt.setText(getActivity().getText(R.string.following_profile_button_unfollow));
                mFollowTxt.setTextColor(mActivity.getResources().getColor(R.color.neutral_light));
                mFollowButton.setBackgroundResource(R.drawable.shape_notification_following_button);
                mFollowButton.setSelected(true);
            } else {
                mFollowIndicator.setBackgroundResource(R.drawable.z_p_ic_follow_enabled);
                mFollowTxt.setText(mActivity.getText(R.string.following_profile_button_follow));
                mFollowTxt.setTextColor(mActivity.getResources().getColor(R.color.accent_secondary));
                mFollowButton.setBackgroundResource(R.drawable.shape_notification_follow_button);
                mFollowButton.setSelected(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering an object that is not registered throws IllegalArgumentException, which is
        // only logged here.
        try {
            GalsalioContext.getInstance().getBusInstance().unregister(this);
            VideoEventBus.get().unregister(this);
        }  catch (IllegalArgumentException e) {
            e.printStackTrace();
            DefaultLogger.e(TAG, "Could not unregister for Otto events");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Refreshes the header, including a new follower-count thread, each time the page becomes
        // visible.
        if (isVisibleToUser) {
            initUser();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        // Each check is independent; the profile picture opens the upload flow only on the user's
        // own profile.
        if (v == mFollowButton) onFollow();
        if (v == mFollowersContainer || v == mFollowersCount) onFollowInfo(false);
        if (v == mFollowingContainer) onFollowInfo(true);
        if (v == mChatButton) onChatButton();
        if (!mUser.isExternal() && v==mProfilePicView) onUploadPhoto();
    }

    private void onFollowInfo(boolean isFollowingClick) {
        Intent intent = GalsalioContext.getInstance().getNavController().getFollowDetailIntent(mActivity);
        // The extra key selects which list the detail screen shows; its value is the profile's
        // username.
        intent.putExtra(isFollowingClick? FollowDetailActivity.USER_FOLLOWING : FollowDetailActivity.USER_FOLLOWERS, mUser.getUsername());
        MaterialAnimations.launchActivityWithTransition(mActivity, intent);
    }

    private void onChatButton() {
        Intent intent = GalsalioContext.getInstance().getNavController().getUserChatIntent(mActivity);
        intent.putExtra("EXTRA_EXTERNAL_USER", mUser.getUsername());
        // Lower-casing with Locale.US turns PROFILE into "profile" regardless of the device
        // locale.
        intent.putExtra("EXTRA_CHAT_SOURCE", ChatUserActivity.CHAT_SOURCE_TYPE.PROFILE.name().toLowerCase(Locale.US));
        MaterialAnimations.launchActivityWithTransition(mActivity, intent);
    }

    private void onFollow() {
        final GalsalioUser me = GalsalioContext.getInstance().getCurrentUser();

        // Following needs a logged-in current user and a target that is not PRIVATE_LOGGED_USER;
        // every other case shows the login dialog instead.
        if (me.getParseUser() != null && !mUser.getType().equals(GalsalioUser.UserType.PRIVATE_LOGGED_USER)) {
            // The button is disabled and the spinner shown while the request runs; the callback
            // restores both whether or not it succeeded.
            mFollowButton.setEnabled(false);
            mFollowIndicator.setVisibility(View.GONE);
            mFollowActionProgressBar.setVisibility(View.VISIBLE);

            ParseToolsGalsalio.updateFollower(me, mUser.getUsername(), mIsFollowed, new ParseToolsGalsalio.ParseActionCallback() {
                @Override
                public void onActionCompleted(boolean isSuccess) {
                    mFollowButton.setEnabled(true);
                    mFollowIndicator.setVisibility(View.VISIBLE);
                    mFollowActionProgressBar.setVisibility(View.GONE);

                    if (isSuccess) {
                        GalsalioContext.getInstance().syncParseUser();
                        // mIsFollowed still holds the old state here, so following someone not yet
                        // followed passes isPositive true and adds one to the followers count.
                        updateFollowCounters(mUser.getUsername(),
                                !mIsFollowed,
                                false);

                        // Recomputes mIsFollowed after the user sync, so the tracking branch below
                        // sees the new state and only a new follow triggers the push request.
                        updateToFollowInfo();

                        if (mIsFollowed) {
                            GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.FOLLOW(NotificationListItemView.FollowingSource.profile.name()));
                            GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsEvent.FOLLOW(NotificationListItemView.FollowingSource.profile.name()));
                            sendPN(me.getUsername(),mUser.getUsername());
                        }else{
                            GalsalioContext.getInstance().getTracker().trackAdjust(AdjustEvent.UNFOLLOW(NotificationListItemView.FollowingSource.profile.name()));
                        }
                    }
                }
            });
        }else{
            showLoginDialog();
        }
    }

    /**
     * Shown only while attached; the positive button starts login through the fragment's own
     * startActivityForResult, so code 1639 falls through to super in onActivityResult.
     */
    private void showLoginDialog(){
        if(mActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mActivity.getString(R.string.must_login_alert_dialog_follow_txt));
            builder.setTitle(mActivity.getString(R.string.must_login_alert_dialog_title));
            builder.setPositiveButton(mActivity.getString(R.string.must_login_pos_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent logInIntent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(mActivity);
                    startActivityForResult(logInIntent, 1639);
                }
            });

            builder.setNegativeButton(mActivity.getString(R.string.must_login_neg_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Changes one counter by one, starting from the number already shown, and shows a toast naming
     * subject. isFollowingCounter picks the following count, otherwise the followers count;
     * decrements stop at 0.
     */
    private void updateFollowCounters(String subject, boolean isPositive, boolean isFollowingCounter) {
        if (mActivity != null) {
            int followersNum = parseCount(mFollowersCount);
            int followingNum = parseCount(mFollowingCount);

            String msg;

            // Example: followers shows "1,234" and isPositive is false, so 1234 becomes 1233 and
            // the toast uses the unfollow text.
            if (!isPositive) {
                if (!isFollowingCounter) {
                    if (followersNum>0) {
                        followersNum--;
                    }
                } else {
                    if (followingNum>0) {
                        followingNum--;
                    }
                }

                msg = String.format(getString(R.string.following_toast_unfollow_confirmation), subject);

                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            } else {

                if (!isFollowingCounter) {
                    followersNum++;
                } else {
                    followingNum++;
                }

                msg = String.format(getString(R.string.following_toast_follow_confirmation), subject);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }

            String subs;

            // Only the chosen counter is written back, via String.valueOf, so no grouping
            // separator is added: 1233 shows as "1233".
            if (!isFollowingCounter) {
                subs = String.valueOf(followersNum);
                mFollowersCount.setText(subs);
            } else {
                subs = String.valueOf(followingNum);
                mFollowingCount.setText(subs);
            }
        }
    }

    // Counters are shown with locale grouping, so they are parsed with the same number format
    private int parseCount(TextView countView) {
        // Only the text before the first space is parsed; text that cannot be parsed counts as 0.
        try {
            return NumberFormat.getNumberInstance(getResources().getConfiguration().locale)
                    .parse(countView.getText().toString().split(" ")[0]).intValue();
        } catch (ParseException ex) {
            return 0;
        }
    }

    /**
     * Asks the server to push a follow notification; onFollow calls it only after a successful
     * follow, never after an unfollow.
     */
    private void sendPN(final String usernameFollower, final String usernameFollowed){

        VideoRestAPI restAPI = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        restAPI.pushFollowEvent(usernameFollower, usernameFollowed);
    }

    /**
     * Shared preferences key holding the highest like count shown for the current user.
     */
    private static String TOP_LIKE_NUMBER="TOP_LIKE_NUMBER";
    /**
     * Negative counts are clamped to 0. Only when mUser is the same instance as the current user
     * is the value replaced by the stored maximum, so on the own profile the shown number never
     * drops.
     */
    public void setLikesNum(int likesNum) {
        if(mLikeCountView!=null) {

            if(likesNum<0){
                likesNum=0;
            }

            // For the current user -> store in Shared Prefs the maximal number of likes displayed
            if(mUser==GalsalioContext.getInstance().getCurrentUser()){

              likesNum=updateLikesNumber(likesNum);
            }

            mLikeCountView.setText(NumberFormat.getNumberInstance(
                    getResources().getConfiguration().locale).format(Long.parseLong(String.valueOf(likesNum))));
        }
    }


    /**
     * Returns the larger of the new and the stored value, writing only when the new one is larger;
     * e.g. stored 50 and new 42 returns 50 and writes nothing. commit writes synchronously on the
     * calling thread.
     */
    private int updateLikesNumber(int newLikeNum){
        SharedPreferences sharedPreferences=getActivity().getSharedPreferences(GalsalioConstants.GALSALIO_SHARED_PREFS, Context.MODE_PRIVATE);
        int storedLikeNum=sharedPreferences.getInt(TOP_LIKE_NUMBER, 0);

        if(storedLikeNum<newLikeNum){
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putInt(TOP_LIKE_NUMBER, newLikeNum);
            editor.commit();
        }else{
            newLikeNum=storedLikeNum;
        }

        return newLikeNum;
    }

    public void updateVideoNum(int videosNum) {
    }

    /**
     * Launch the activity for the intent chooser for getting a picture
     */
    private void onUploadPhoto() {

        // When either permission is missing, a request event is posted for each missing one and
        // nothing else happens; the user has to tap the picture again once permissions are
        // granted.
        if(! AppPermissions.hasPermissions(mActivity, Manifest.permission.CAMERA)
                || ! AppPermissions.hasPermissions(mActivity, AppPermissions.READ_STORAGE) )
        {

            if(! AppPermissions.hasPermissions(mActivity, Manifest.permission.CAMERA)) {
                GalsalioContext.getInstance().getBusInstance().post(new RequestPermissionEvent(RequestPermissionEvent.Type.CAMERA, VideoListItemView.class.getName()));
            }

            if(!AppPermissions.hasPermissions(mActivity,AppPermissions.READ_STORAGE)){
                GalsalioContext.getInstance().getBusInstance().post(new RequestPermissionEvent(RequestPermissionEvent.Type.READ_STORAGE, VideoListItemView.class.getName()));
            }

            return;
        }

        Intent i = ImageIntentBuilder.getImageChooserIntent(getActivity(), mCameraImageUri, R.string.galsalio_select_picture);
        // Started through the activity rather than the fragment, so the request code stays exactly
        // 111, as matched in onActivityResult.
        getActivity().startActivityForResult(i, 111);
    }

    private void onImageSelected(Uri imageUri) {
        DefaultLogger.d(TAG, "onImageSelected - " + imageUri + " start ProfileImageCropActivity");
        // Hands the chosen image to the crop screen; its result returns with code 222.
        final Intent intent = new Intent(getActivity(), ProfileImageCropActivity.class);
        intent.setData(imageUri);
        getActivity().startActivityForResult( intent, 222 );
    }

    private void onImageCropped(Uri imageUri) {
        DefaultLogger.d(TAG, "onImageCropped - " + imageUri);
        onUserIconChosen(imageUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 resolves the picked image, using the camera file URI as reference, and moves on to
        // cropping; 222 takes the cropped image from the result data; other codes, including the
        // login code 1639, go to super.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = ImageIntentBuilder.getImageUriFromIntent(getActivity(), data, mCameraImageUri);
                if (imageUri != null) onImageSelected(imageUri);
            }
        } else if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                onImageCropped(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void updateHeaderInfo(UpdateHeaderEvent event) {
        int totalLikeNum = 0;

        // UPDATE_LIKE adds event.likesNum to the number shown, SET_LIKES replaces it, USER_ICON
        // uploads event.userIcon as the new picture.
        switch (event.type) {
            case UPDATE_LIKE:
                try {
                    // Shown text is parsed with the same locale format it was written in, e.g.
                    // "1,200" plus 3 gives 1203, which setLikesNum shows as "1,203"; a parse
                    // failure leaves 0, so the delta alone becomes the total.
                    totalLikeNum = NumberFormat.getNumberInstance(
                            getResources().getConfiguration().locale).parse(mLikeCountView.getText().toString()).intValue();
                } catch (ParseException ex) {
                    DefaultLogger.d(TAG, "updateHeaderInfo - UPDATE_LIKE" + ex.toString());
                }

                if (totalLikeNum == 0) {
                    totalLikeNum = 0;
                }

                totalLikeNum = totalLikeNum + event.likesNum;
                setLikesNum(totalLikeNum);
                break;

            case SET_LIKES:
                setLikesNum(event.likesNum);
                break;

            case SET_VIDEOS:
                updateVideoNum(event.videosNum);
            case USER_ICON:
                onUserIconChosen(event.userIcon);
                break;
        }
    }

    @Subscribe
    public void onFollowNotifEvent(FollowNotifEvent event){

        // Only the following counter is changed: FOLLOW adds one, any other type removes one, and
        // each shows the matching toast.
        if(event.type == FollowNotifEvent.EventType.FOLLOW)
        {
            updateFollowCounters(event.username, true, true);
        }else{
            updateFollowCounters(event.username, false,  true);
        }
    }

    @Subscribe
    public void onVideoFocusEvent(VideoFocusEvent e) {
    }

}
