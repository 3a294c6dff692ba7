/*
 * Logs a user in through Parse with a username and password, Facebook or Twitter. onAttach
 * requires the host activity to implement three listener interfaces, and onCreateView requires it
 * to be a UserLogInActivity. The credential path checks both fields, shows loading, calls
 * logInInBackground and, on success, saves the username in the installation before notifying the
 * host. For the social paths, returning users follow the same success path and are tracked as
 * LOGIN. New users are tracked as SIGN_UP and get an OnUserNameTakenEvent on the bus instead,
 * carrying the Facebook name or the Twitter screen name. Every async callback returns early once
 * the activity is destroyed.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.profiles.IOnLoadingListener;
import com.galsalio.sdk.ui.profiles.IOnLoginSuccessListener;
import com.galsalio.sdk.ui.profiles.LoginFragmentBase;
import com.galsalio.sdk.ui.profiles.UserLogInActivity;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.OnUserNameTakenEvent;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * simple login fragment with user credential
 */
public class UserLogInFragment extends LoginFragmentBase implements View.OnClickListener {

    /**
     * Returned by getLogTag so the base class logs under the same tag.
     */
    private final String TAG = DefaultLogger.makeLogTag(UserLogInFragment.class);

    /**
     * The host activity, assigned in onAttach after an instanceof check.
     */
    private LoginFragmentListener mLoginFragmentListener;

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private IOnLoginSuccessListener mLoginSuccessListener;

    private LinearLayout mTwitterBtn;
    private LinearLayout mFbBtn;
    private TextView mLoginHelpTextView;

    /**
     * The host activity must implement this, otherwise onAttach throws IllegalArgumentException.
     */
    public interface LoginFragmentListener {
        /**
         * used to listen for clicks for the "help signing up" button
         */
        void onLoginHelpClicked();

        /**
         * used to listen for clicks for the "sign up" button
         *
         * @param username chosen by the user
         * @param password chosen by the user
         */
        void onSignUpClicked(String username, String password);
    }

    /**
     * Create a new instance of the fragment
     *
     * @return the instance of Fragment to be returned.
     */
    public static UserLogInFragment newInstance() {
        UserLogInFragment loginFragment = new UserLogInFragment();
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_user_login, parent, false);

        mUsernameEditText = (EditText) v.findViewById(R.id.login_username_input);
        mPasswordEditText = (EditText) v.findViewById(R.id.login_password_input);

        // The username field gets the base class's lowercase watcher, and the password field gets
        // the shared textWatcher.
        mUsernameEditText.addTextChangedListener(getLowerCaseTextWatcher(mUsernameEditText));
        mPasswordEditText.addTextChangedListener(textWatcher);
        // added to the base, so if we change, we could get the enabling feature from base
        mEditTxtList.add(mUsernameEditText);
        mEditTxtList.add(mPasswordEditText);

        mTwitterBtn = (LinearLayout) v.findViewById(R.id.login_btn_twitter_login);
        mFbBtn = (LinearLayout) v.findViewById(R.id.login_btn_facebook_login);

        // The help control is a Button, held as a TextView, which works because Button extends
        // TextView.
        mLoginHelpTextView = (Button) v.findViewById(R.id.parse_login_help);
        // mSubmitBtn is declared in the base class.
        mSubmitBtn = (Button) v.findViewById(R.id.parse_login_button);

        // Both fields share one listener, so Enter or Done in either field starts login().
        mUsernameEditText.setOnEditorActionListener(editListener);
        mPasswordEditText.setOnEditorActionListener(editListener);

        // Touches on the root view close the keyboard; see closeKeyboardListener.
        v.setOnTouchListener(closeKeyboardListener);

        mFbBtn.setOnClickListener(this);
        mTwitterBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mLoginHelpTextView.setOnClickListener(this);

        // The cast throws ClassCastException for any other host; sourceActivity is passed to every
        // tracking event below.
        sourceActivity = ((UserLogInActivity)getActivity()).getSourceActivity();
        return v;
    }

    /**
     * listen all click event here
     */
    @Override
    public void onClick(View v) {
        // Matching is by view identity, so only the four views wired in onCreateView lead
        // anywhere.
        if (v == mFbBtn) {
            // handles when the user wants to log with his fb account
            logInWithFacebook();
        } else if (v == mTwitterBtn) {
            // handles when the user wants to log with his twitter account
            logInWithTwitter();
        } else if (v == mSubmitBtn) {
            // handles when the user wants to log in with the traditional way
            login();
        } else if (v == mLoginHelpTextView) {
            // handles when the user asks for login help
            mLoginFragmentListener.onLoginHelpClicked();
        }
    }

    /**
     * perform the login with the information
     */
    private void login() {
        // Only the username is trimmed: "  bob " becomes "bob", while a password of spaces has a
        // nonzero length and is sent unchanged.
        String username = mUsernameEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();

        // The username is checked before the password, so when both are empty only the username
        // toast appears.
        if (username.length() == 0) {
            showToast(R.string.login_no_username_toast);
        } else if (password.length() == 0) {
            showToast(R.string.login_no_password_toast);
        } else {
            // Start async operation
            loadingStart(true);

            // Loading starts before this call and is ended in the callback on both the success and
            // the failure path.
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    DefaultLogger.d(TAG, "Login process done");

                    // Returns before touching views or listeners, leaving the loading state as it
                    // was.
                    if (isActivityDestroyed()) { return; }

                    // Success?
                    if (user != null) {
                        DefaultLogger.d(TAG, "Login success");

                        // Loading ends before the host is told about the login.
                        loadingFinish();
                        loginSuccess(user);
                    } else {
                        DefaultLogger.d(TAG, "Login failure");

                        // Let user retry login
                        loadingFinish();
                        if (e != null) {
                            debugLog("login_warning_parse_login_failed" + e.toString());
                            // Parse reports a wrong username or password as OBJECT_NOT_FOUND; the
                            // password is then selected and focused so it can be retyped.
                            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                showToast(R.string.login_invalid_credential_toast);
                                mPasswordEditText.selectAll();
                                mPasswordEditText.requestFocus();
                            } else {
                                // Something went wrong that we haven't accounted for...
                                showToast(R.string.login_failed_unknown_toast);
                            }
                        } else {
                            showToast(R.string.login_failed_unknown_toast);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each interface is checked before its cast, and the first one missing throws
        // IllegalArgumentException naming that interface.
        if (!(activity instanceof LoginFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement LoginFragmentListener");
        }
        mLoginFragmentListener = (LoginFragmentListener) activity;

        if (!(activity instanceof IOnLoginSuccessListener)) {
            throw new IllegalArgumentException("Activity must implement IOnLoginSuccessListener");
        }
        mLoginSuccessListener = (IOnLoginSuccessListener) activity;

        if (!(activity instanceof IOnLoadingListener)) {
            throw new IllegalArgumentException("Activity must implement ParseOnLoadingListener");
        }
        // IOnLoadingListener here is a field inherited from the base class and carries that name.
        IOnLoadingListener = (IOnLoadingListener) activity;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * responsible to send the event that the user get successful in logging in
     *
     * @param user the user
     */
    private void loginSuccess(ParseUser user) {
        // The username is written to the installation before the host listener runs.
        ParseToolsGalsalio.saveUsernameInParseInstallation();
        mLoginSuccessListener.onLoginSuccess(user);
    }

    /**
     * login with facebook
     */
    private void logInWithFacebook() {
        Collection<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_friends");
        // The result arrives in facebookLoginCallbackV4, which is declared below.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(), permissions, facebookLoginCallbackV4);
    }

    /**
     * happen all the events relating to success login with facebook
     */
    private LogInCallback facebookLoginCallbackV4 = new LogInCallback() {
        @Override
        public void done(ParseUser user, ParseException err) {
            if (isActivityDestroyed()) { return; }

            // With no user and no error, no message is shown.
            if (user == null) {
                if (err != null) {
                    // Notify the user of fb auth failure
                    Toast.makeText(getActivity(), R.string.facebook_login_failed_toast, Toast.LENGTH_SHORT).show();
                    DefaultLogger.d(TAG, getString(R.string.facebook_login_failed_toast) + err.toString());
                }
            } else if (user.isNew()) {
                // tracking first login with facebook
                GalsalioContext.tracker().trackAdjust(AdjustEvent.SIGN_UP("facebook", sourceActivity));
                GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.SIGN_UP("facebook", sourceActivity));

                // get facebook User id

                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            // callback after Graph API response
                            @Override
                            public void onCompleted(
                                    JSONObject fbUser,
                                    GraphResponse response) {

                                //update facebook user id
                                if (fbUser != null) {
                                    // optString gives "" when the Graph object has no id.
                                    String fbId = fbUser.optString("id");
                                    ParseToolsGalsalio.updateUserFacebookId(ParseUser.getCurrentUser(), fbId);
                                }

                                // Defaults to "" so that the event below is posted even when the
                                // Graph response carries no user object.
                                String nameTaken = "";
                                if (fbUser != null){
                                    nameTaken = fbUser.optString("name");
                                }

                                // For a new Facebook user, this event is the only result, posted
                                // from the Graph callback; loginSuccess is not called in this
                                // branch.
                                GalsalioContext.getInstance().getBusInstance().post(new OnUserNameTakenEvent(nameTaken));
                            }
                        }).executeAsync();
            } else {
                // continue login - loginSuccess
                loginSuccess(user);
                // Tracking runs after the host has been notified of the login.
                GalsalioContext.tracker().trackAdjust(AdjustEvent.LOGIN("facebook", sourceActivity));
                GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.LOGIN("facebook", sourceActivity));
            }
        }
    };

    /**
     * login with twitter
     */
    private void logInWithTwitter() {
        ParseTwitterUtils.logIn(getActivity(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                if (isActivityDestroyed()) { return; }

                if (user == null) {
                    if (err != null) {
                        // Notify the user of twitter auth failure
                        Toast.makeText(getActivity(), R.string.twitter_login_failed_toast, Toast.LENGTH_SHORT).show();
                        DefaultLogger.d(TAG, getString(R.string.twitter_login_failed_toast) + err.toString());
                    }
                } else if (user.isNew()) {
                    // post the twitter screen name as the taken user name
                    String twitterName = ParseTwitterUtils.getTwitter().getScreenName();

                    GalsalioContext.getInstance().getBusInstance().post(new OnUserNameTakenEvent(twitterName));

                    // As with Facebook, a new Twitter user is tracked as SIGN_UP and loginSuccess
                    // is not called.
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.SIGN_UP("twitter", sourceActivity));
                    GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.SIGN_UP("twitter", sourceActivity));
                } else {
                    // continue login - loginSuccess
                    loginSuccess(user);
                    GalsalioContext.tracker().trackAdjust(AdjustEvent.LOGIN("twitter", sourceActivity));
                    GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.LOGIN("twitter", sourceActivity));
                }
            }
        });
    }

    private TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // && binds tighter than ||, so login() starts on an Enter key event or on an IME Done
            // action, even when the event is null. Returning false lets the default handling run
            // as well.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                DefaultLogger.i(TAG, "Enter pressed");
                login();
            }
            return false;
        }
    };

    private View.OnTouchListener closeKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reacts only to ACTION_DOWN and returns false, so the touch is not consumed and still
            // reaches other handlers.
            if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                if (v != mPasswordEditText && v != mUsernameEditText) {
                    UIUtils.closeKeyBoard(getActivity());
                }
            }
            return false;
        }
    };
}
