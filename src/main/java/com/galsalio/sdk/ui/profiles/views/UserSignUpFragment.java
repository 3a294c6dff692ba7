/*
 * Runs the email signup form: username, password and email fields, submitted by the button or the
 * Done/Enter key. Input is checked locally in a fixed order, and the first failure shows a toast.
 * Valid input becomes a new ParseUser registered with signUpInBackground. Success stores the
 * username in the Parse installation, notifies the host and sends Adjust and Localytics signup
 * events, and server errors are mapped to toasts. The host must be a UserMainLogInActivity that
 * implements both IOnLoginSuccessListener and IOnLoadingListener.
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
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.parse.ParseToolsGalsalio;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.ui.profiles.IOnLoadingListener;
import com.galsalio.sdk.ui.profiles.IOnLoginSuccessListener;
import com.galsalio.sdk.ui.profiles.LoginFragmentBase;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.utils.UIUtils;

public class UserSignUpFragment extends LoginFragmentBase implements View.OnClickListener {

    /**
     * Copied into mMinPasswordLength in onCreateView; signUp checks passwords against that field.
     */
    private static final int DEFAULT_MIN_PASSWORD_LENGTH = 6;
    private static final String USER_OBJECT_NAME_FIELD = "name";

    public static final String USERNAME = "SignupFragment.USERNAME";
    public static final String PASSWORD = "SignupFragment.PASSWORD";

    private IOnLoginSuccessListener mOnLoginSuccessListener;

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mEmailField;

    private int mMinPasswordLength;
    private String TAG = DefaultLogger.makeLogTag(UserSignUpFragment.class);

    public static UserSignUpFragment newInstance() {
        UserSignUpFragment signupFragment = new UserSignUpFragment();
        return signupFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {

        // Tracking
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.SIGNUP_EMAIL.name());

        mMinPasswordLength = DEFAULT_MIN_PASSWORD_LENGTH;

        final View v = inflater.inflate(R.layout.fragment_user_signup, parent, false);
        mUserNameEditText = (EditText) v.findViewById(R.id.signup_username_input);
        mPasswordEditText = (EditText) v.findViewById(R.id.signup_password_input);
        mEmailField = (EditText) v.findViewById(R.id.signup_email_input);
        mSubmitBtn = (Button) v.findViewById(R.id.create_account);

        mUserNameEditText.setOnEditorActionListener(editorListener);
        mPasswordEditText.setOnEditorActionListener(editorListener);
        mEmailField.setOnEditorActionListener(editorListener);

        // Only the username gets the lower-casing watcher; password and email share the inherited
        // textWatcher.
        mUserNameEditText.addTextChangedListener(getLowerCaseTextWatcher(mUserNameEditText));
        mPasswordEditText.addTextChangedListener(textWatcher);
        mEmailField.addTextChangedListener(textWatcher);

        mEditTxtList.add(mUserNameEditText);
        mEditTxtList.add(mPasswordEditText);
        mEditTxtList.add(mEmailField);

        mSubmitBtn.setOnClickListener(this);

        // Touches on the root layout close the keyboard; see closeKeyboardListener.
        v.setOnTouchListener(closeKeyboardListener);

        // get source activity for tracking
        sourceActivity = ((UserMainLogInActivity) getActivity()).getSourceActivity();

        return v;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IOnLoginSuccessListener) {
            mOnLoginSuccessListener = (IOnLoginSuccessListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement IOnLoginSuccessListener");
        }
        if (activity instanceof IOnLoadingListener) {
            IOnLoadingListener = (IOnLoadingListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement IOnLoadingListener");
        }
    }

    /**
     * Check input data and if correct start a signup attempt
     */
    private void signUp() {
        // The username is trimmed and lower-cased, but the password is used as typed, so spaces
        // count toward its length. email stays null only when the field is missing from the
        // layout.
        final String username = mUserNameEditText.getText().toString().trim().toLowerCase();
        final String password = mPasswordEditText.getText().toString();
        String email = null;

        if (mEmailField != null) {
            email = mEmailField.getText().toString();
        }

        // The first failing check wins. Example: "Bob" becomes "bob", 3 characters, and gets the
        // short-name toast. "Bob_Smith" becomes "bob_smith" and passes, and then a password "abc"
        // of length 3 fails the check against 6.
        if(username.length() < 5) {
            showToast(R.string.login_short_username_instruction_view);
        } else if (!username.matches("^\\w+$")) {
            showToast(R.string.user_signup_invalid_uname);
        } else if (password.length() == 0) {
            showToast(R.string.login_no_password_toast);
        } else if (password.length() < mMinPasswordLength) {
            // mMinPasswordLength is passed twice as format arguments to the same string resource.
            showToast(getResources().getString(R.string.login_no_password_toast, mMinPasswordLength, mMinPasswordLength));
        } else if (email != null && email.length() == 0) {
            showToast(R.string.login_no_email_toast);
        } else {

            final ParseUser user = new ParseUser();
            user.setUsername(username);
            user.setPassword(password);
            user.setEmail(email);

            // create a new account
            loadingStart();
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(final ParseException e) {
                    // If the activity is gone when the server answers, the whole result is
                    // dropped, including loadingFinish and any toast.
                    if (!isActivityDestroyed()) {
                        if (e == null) {
                            loadingFinish();
                            // The host is notified before the Adjust and Localytics events are
                            // sent, both tagged "email" and the source activity.
                            signupSuccess(user);
                            GalsalioContext.tracker().trackAdjust(AdjustEvent.SIGN_UP("email", sourceActivity));
                            GalsalioContext.tracker().trackLocalytics(LocalyticsEvent.SIGN_UP("email", sourceActivity));
                        } else {
                            loadingFinish();
                            if (e != null) {
                                debugLog("login_warning_parse_signup_failed" + e.toString());
                                // Known Parse error codes get specific toasts, and any other code
                                // gets the generic failure toast.
                                switch (e.getCode()) {
                                    case ParseException.EMAIL_TAKEN:
                                        showToast(R.string.login_email_taken_toast);
                                        break;
                                    case ParseException.INVALID_EMAIL_ADDRESS:
                                        showToast(R.string.login_invalid_email_toast);
                                        break;
                                    case ParseException.USERNAME_TAKEN:
                                        showToast(R.string.login_username_taken_toast);
                                        break;
                                    default:
                                        showToast(R.string.login_failed_unknown_toast);
                                        break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    // --- Callbacks ---

    @Override
    public void onClick(final View v) {
        signUp();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                DefaultLogger.i(TAG, "Enter pressed");
                signUp();
            }
            return false;
        }
    };

    View.OnTouchListener closeKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN on a view other than the three inputs closes the keyboard.
            // Returning false leaves the touch to normal handling.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(v != mPasswordEditText && v != mUserNameEditText && v != mEmailField) {
                    UIUtils.closeKeyBoard(getActivity());
                }
            }
            return false;
        }
    };

    private void signupSuccess(final ParseUser user) {
        // The username is written to the Parse installation before the host takes over the login
        // flow.
        ParseToolsGalsalio.saveUsernameInParseInstallation();
        mOnLoginSuccessListener.onLoginSuccess(user);
    }
}
