/*
 * Runs the first login and sign-up screen. When the view is created, it asks the referral tracker
 * whether the user was invited. It then shows either the invited layout, with the inviter's name
 * and picture, or the normal layout, and falls back to a simpler layout if that setup throws.
 * Clicks on the Facebook, e-mail, login, terms and close controls all go through one onClick.
 * Facebook results and results from the separate login activity both end in loginSuccess, but a
 * new Facebook user first has their Graph name saved as the username. onAttach requires the host
 * activity to implement four listener interfaces.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.extra.ExtendedCircularImageView;
import com.galsalio.sdk.controller.ReferralTracker;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.GalsalioUser;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.ui.profiles.IOnLoadingListener;
import com.galsalio.sdk.ui.profiles.IOnLoginSuccessListener;
import com.galsalio.sdk.ui.profiles.LoginFragmentBase;
import com.galsalio.sdk.ui.profiles.UserLogInActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.utils.KeyValue;
import com.galsalio.sdk.utils.MaterialAnimations;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Main login / sign-up screen offering Facebook, e-mail and Galsalio login.
 */

public class UserMainLogInFragment extends LoginFragmentBase implements View.OnClickListener {

    //REQUEST CODES
    public static final int login_with_galsalio_requestCode = 11432;
    public static final int login_with_google_requestCode = 11435;
    /**
     * Non-null only when the view was rebuilt from saved state; onClose uses this to set
     * UserMainLogInActivity.wasAlreadyClosed.
     */
    private Bundle mSavedState;
    /**
     * This listener and the other host listeners are set in onAttach, which throws if the activity
     * lacks any of them.
     */
    private UserLogInFragment.LoginFragmentListener mLoginFragmentListener;
    private IOnLoginSuccessListener IOnLoginSuccessListener;
    String TAG = DefaultLogger.makeLogTag(UserMainLogInFragment.class);
    //UI References
    TextView mTouUrl;
    LinearLayout mFacebookSignUp;
    LinearLayout mEmailSignUp;
    TextView mGoToLogin;
    ImageButton mCloseBtn;
    View mInvitedUserLoginScreen;
    View mNormalLogInScreen;
    public static final String USER_OBJECT_NAME_FIELD = "username";
    private OnUserNameTaken onUserNameTaken;
    /**
     * Read from the referral tracker in onCreateView; it decides which of the two top views is
     * visible.
     */
    boolean invitedUser_loginScreen = false;

    /**
     * @return A new instance of fragment UserMainLogInFragment.
     */
    public static Fragment newInstance() {
        return new UserMainLogInFragment();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mSavedState = savedInstanceState;

        View view;

        // Inflation and the invited-user setup share this try, so a failure in either inflates the
        // no-photo layout instead. initLoginBtns then runs on whichever view exists, so both
        // layouts need the same button ids or it throws NullPointerException.
        try {
            view = inflater.inflate(R.layout.fragment_user_main_login_screen, container, false);

            mInvitedUserLoginScreen = view.findViewById(R.id.fragment_invited_user_main_login_top);
            mNormalLogInScreen = view.findViewById(R.id.fragment_user_signup);

            invitedUser_loginScreen = GalsalioContext.getInstance().getReferralTracker().isGalsalioInvited();

            if (invitedUser_loginScreen) {
                GalsalioContext.tracker().sendView(TrackingInfo.Screen.INVITED_WELCOME.name());
                mInvitedUserLoginScreen.setVisibility(View.VISIBLE);
                mNormalLogInScreen.setVisibility(View.GONE);

                // The referral username is used both as the displayed inviter name and to build
                // the inviter's picture URL.
                String inviterName = GalsalioContext.getInstance().getReferralTracker().referralUsername;

                initInvitedUserLogInScreen(mInvitedUserLoginScreen, inviterName);

            } else {
                GalsalioContext.tracker().sendView(TrackingInfo.Screen.LOGIN_REQUIRED.name());
                mInvitedUserLoginScreen.setVisibility(View.GONE);
                mNormalLogInScreen.setVisibility(View.VISIBLE);
            }
            DefaultLogger.d(TAG, "Normal Login Screen was inflated");

        } catch (Exception ex) {
            //fall back to the no-photos screen if setting up the main screen fails
            view = inflater.inflate(R.layout.fragment_user_main_login_screen_no_photo, container, false);
            DefaultLogger.e(TAG, "No-photos Login Screen was inflated");
            DefaultLogger.e(TAG, ex);
        }

        initLoginBtns(view);

        // Casts the host to UserMainLogInActivity, so any other host throws ClassCastException
        // here. sourceActivity is later passed to the tracking events and to the login activity
        // intent.
        sourceActivity = ((UserMainLogInActivity) getActivity()).getSourceActivity();
        return view;
    }

    private void initInvitedUserLogInScreen(View view, String userName) {

        // The GalsalioUser is built only to derive the inviter's profile picture URL from a base
        // URL.
        GalsalioUser inviterUser = new GalsalioUser(userName);

        TextView inviterName = (TextView) view.findViewById(R.id.invited_username);
        TextView invitationTV = (TextView) view.findViewById(R.id.txt_invited);

        inviterName.setText(userName);
        invitationTV.setText(getResources().getString(R.string.main_invited_login_title));


        final ExtendedCircularImageView inviterPicView = (ExtendedCircularImageView) view.findViewById(R.id.profile_picture);

        // The base URL comes from shared preferences under USER_ICON_BASE_URL_TAG, with a default;
        // if the preferences object is null, the picture view is left untouched.
        SharedPreferences pref = GalsalioContext.config().getSharedPrefs(getActivity().getApplicationContext());

        if (pref != null) {
            String baseURL = pref.getString("USER_ICON_BASE_URL_TAG", "http://cdn.example/propic?u=");

            // The same default picture is shown while loading and on error.
            inviterPicView.setErrorImageResId(R.drawable.z_up_defaultpic);
            inviterPicView.setDefaultImageResId(R.drawable.z_up_defaultpic);
            inviterPicView.setImageUrl(inviterUser.getProfilePictureUrl(baseURL));
        }
    }


    private void initLoginBtns(View view) {

        mTouUrl = (TextView) view.findViewById(R.id.login_tou_url);
        mFacebookSignUp = (LinearLayout) view.findViewById(R.id.login_btn_facebook_login);
        mEmailSignUp = (LinearLayout) view.findViewById(R.id.login_btn_gmail_login);
        mGoToLogin = (TextView) view.findViewById(R.id.login_btn_email_login);
        mCloseBtn = (ImageButton) view.findViewById(R.id.login_btn_close);

        // All five controls share this fragment as their listener; onClick tells them apart by
        // reference.
        mCloseBtn.setOnClickListener(this);
        mFacebookSignUp.setOnClickListener(this);
        mEmailSignUp.setOnClickListener(this);
        mTouUrl.setOnClickListener(this);
        mGoToLogin.setOnClickListener(this);

        initGoogleLogin(view);
    }

    private void initGoogleLogin(View loginView) {
    }

    @Override
    public void onClick(View view) {

        // Compares by identity against the fields set in initLoginBtns, so a click from any other
        // view does nothing.
        if (view == mTouUrl) {
            onTou();
        } else if (view == mFacebookSignUp) {
            logInWithFacebook();
        } else if (view == mEmailSignUp) {
            signUpEmail();
        } else if (view == mGoToLogin) {
            goToLogin();
        } else if (view == mCloseBtn) {
            onClose(getActivity());
        }
    }

    /**
     * Clears any pending invitation, records IS_LOGIN_ALREADY_SHOWN, starts home and finishes the
     * given activity with a transition; a null activity does nothing.
     */
    public void onClose(Activity activity) {
        if (activity != null) {
            if (mSavedState != null) {
                UserMainLogInActivity.wasAlreadyClosed = true;
            }

            ReferralTracker rt = GalsalioContext.getInstance().getReferralTracker();
            if (rt.isGalsalioInvited()) {
                rt.resetReferral();
            }
            KeyValue.putValue(activity, "IS_LOGIN_ALREADY_SHOWN", true);

            startHomeActivity(activity);

            MaterialAnimations.finishActivityWithTransition(activity);
        }
    }

    private void startHomeActivity(Activity activity) {
        Intent homeActivityIntent = GalsalioContext.getInstance().getNavController().getHomeIntent(activity);
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing home activity in the
        // task instead of stacking a new one on top.
        homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MaterialAnimations.launchActivityWithTransition(activity, homeActivityIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        // All four interfaces are mandatory; a host missing any of them fails here with
        // IllegalArgumentException, before any click can be handled.
        super.onAttach(activity);
        //MANDATORY INTERFACES for this Fragment
        if (activity instanceof UserLogInFragment.LoginFragmentListener) {
            this.mLoginFragmentListener = (UserLogInFragment.LoginFragmentListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement ParseLoginFragmentListener");
        }

        if (activity instanceof IOnLoginSuccessListener) {
            this.IOnLoginSuccessListener = (IOnLoginSuccessListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement UserOnLoginSuccessListener");
        }

        if (activity instanceof OnUserNameTaken) {
            this.onUserNameTaken = (OnUserNameTaken) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement onNewThirdPartyUser");
        }

        if (activity instanceof IOnLoadingListener) {
            // IOnLoadingListener is a field inherited from LoginFragmentBase; it is not declared
            // in this class.
            this.IOnLoadingListener = (IOnLoadingListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement IOnLoadingListener");
        }
    }

    private void onTou() {
        ((BaseActivity) getActivity()).goToTouWebpage();
    }

    private void signUpEmail() {
        mLoginFragmentListener.onSignUpClicked("", "");
    }

    private void logInWithFacebook() {

        // Requests only the public_profile and user_friends read permissions; the outcome arrives
        // in facebookLoginCallbackV4.
        Collection<String> permissions = new ArrayList<>();

        permissions.add("public_profile");
        permissions.add("user_friends");

        ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(), permissions, facebookLoginCallbackV4);
    }

    private void goToLogin() {
        Intent intent = new Intent(getActivity(), UserLogInActivity.class);
        intent.putExtra("Source", sourceActivity);
        MaterialAnimations.addBundleOptsFlag(intent);
        // The result comes back through onActivityResult under login_with_galsalio_requestCode.
        MaterialAnimations.launchActivityForResultWithTransition(getActivity(), intent, login_with_galsalio_requestCode);
    }

    private void logInWithGoogle() {
    }


    /**
     * Handles three cases. With no user, it shows a toast and logs only if an exception came back.
     * A new user gets sign-up tracking and then a Graph "me" request. An existing user gets
     * loginSuccess followed by login tracking.
     */
    private LogInCallback facebookLoginCallbackV4 = new LogInCallback() {

        @Override
        public void done(ParseUser user, ParseException ParseException) {


            // Returns before anything touches getActivity or resources once the host activity is
            // gone.
            if (isActivityDestroyed()) {
                return;
            }

            if (user == null) {
                // A null user with a null exception produces neither a toast nor a log line.
                if (ParseException != null) {
                    Toast.makeText(getActivity(), R.string.facebook_login_failed_toast, Toast.LENGTH_SHORT).show();
                    DefaultLogger.d(TAG, getString(R.string.facebook_login_failed_toast) + ParseException.toString());
                }
            } else if (user.isNew()) {
                GalsalioContext.tracker().trackAdjust(AdjustEvent.SIGN_UP("facebook", sourceActivity));
                GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.SIGN_UP("facebook", sourceActivity));


                // LogInResult is a new user
                // Request the Facebook user's profile to get the name
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject object, GraphResponse response) {

                                // The Graph object can be null. In that case no Facebook id is
                                // stored, and an empty name is passed on, which
                                // setNameFromSocialMedia handles like a taken username.
                                if (object != null) {
                                    // Stores the Facebook Id that is from the graphResponse
                                    String fbId = object.optString("id");
                                    ParseToolsGalsalio.updateUserFacebookId(ParseUser.getCurrentUser(), fbId);
                                }

                                setNameFromSocialMedia(object != null ? object.optString("name") : "");
                            }
                        }
                );
                // Runs asynchronously. For a new user, loginSuccess happens only after both this
                // request and the later username save complete.
                request.executeAsync();
            } else {
                // LogInResult is an existing user
                loginSuccess(user);

                GalsalioContext.tracker().trackAdjust(AdjustEvent.LOGIN("facebook", sourceActivity));
                GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.LOGIN("facebook", sourceActivity));
            }
        }

    };

    //when the user is new, we want to save the user's name and update the installation cls with the username
    public void setNameFromSocialMedia(final String name) {

        // An empty or null name takes the same path as a taken username and hands control to the
        // host's setNewUserNameTaken.
        if (TextUtils.isEmpty(name)) {
            onUserNameTaken.setNewUserNameTaken();
        } else {

            //get Current User
            final ParseUser parseUser = ParseUser.getCurrentUser();
            parseUser.put(USER_OBJECT_NAME_FIELD, name);
            parseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        // USERNAME_TAKEN sends the host to choose another name; any other error
                        // code only shows a toast.
                        switch (e.getCode()) {
                            case com.parse.ParseException.USERNAME_TAKEN:
                                onUserNameTaken.setNewUserNameTaken();
                                break;
                            default:
                                // Other save errors only show a toast, unless the screen is gone.
                                // loginSuccess is not called, so the user stays on this screen.
                                if (!isActivityDestroyed()) {
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.login_failed_unknown_toast),
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }

                    } else {
                        // Only a successful save completes the login for a new Facebook user.
                        loginSuccess(parseUser);
                    }
                }
            });
        }
    }

    //REGISTER created USER ON the Installation Class on the HOST
    private void loginSuccess(ParseUser user) {
        // Writes the username to the Parse installation first, then notifies the host if its
        // listener is set.
        ParseToolsGalsalio.saveUsernameInParseInstallation();
        if (IOnLoginSuccessListener != null) IOnLoginSuccessListener.onLoginSuccess(user);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Only the request code used by goToLogin is handled. On RESULT_OK the current Parse
            // user counts as logged in; any other result code does nothing here.
            case login_with_galsalio_requestCode:
                if (resultCode == Activity.RESULT_OK) {
                    ParseUser user = ParseUser.getCurrentUser();
                    loginSuccess(user);
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented by the host activity; called when the Facebook name is empty or the username
     * save fails as taken.
     */
    public interface OnUserNameTaken {
        void setNewUserNameTaken();
    }

}
