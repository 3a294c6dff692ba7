/*
 * Lets the current Parse user pick a username during login. Input comes from the Done/Enter key or
 * the submit button and is checked locally: at least five characters after trimming, and only word
 * characters. A valid name is set on ParseUser.getCurrentUser and saved in the background. Success
 * hands the user to the host's IOnLoginSuccessListener, while failures show either the inline
 * error text or a toast. onAttach requires the host activity to implement both
 * IOnLoginSuccessListener and IOnLoadingListener.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.profiles.IOnLoadingListener;
import com.galsalio.sdk.ui.profiles.IOnLoginSuccessListener;
import com.galsalio.sdk.ui.profiles.LoginFragmentBase;

public class UserSetNameFragment extends LoginFragmentBase  {

    final String TAG = "UserSetNameFragment";
    /**
     * The host activity, set in onAttach; loginSuccess passes the saved user to it.
     */
    private IOnLoginSuccessListener IOnLoginSuccessListener;

    EditText userNameTxt;
    TextView errorTxt;

    public static UserSetNameFragment newInstance() {
        Bundle args = new Bundle();
        UserSetNameFragment fragment = new UserSetNameFragment();
        // Attaches an empty arguments bundle; nothing in the fragment reads from it.
        fragment.setArguments(args);
        return fragment;
    }

    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // && binds tighter than ||, so this fires for an Enter key event or for the Done
            // action even when event is null, as the soft keyboard sends it. Returning false lets
            // the default editor handling run as well.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                DefaultLogger.i(TAG, "Enter pressed");
                setUserName();
            }
            return false;
        }
    };

    View.OnClickListener setNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setUserName();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_user_name, container, false);

        userNameTxt = (EditText) view.findViewById(R.id.set_username_txt);
        userNameTxt.setOnEditorActionListener(editorListener);
        userNameTxt.addTextChangedListener(getLowerCaseTextWatcher(userNameTxt));
        // Also registered in the base class's mEditTxtList, next to the submit button stored in
        // mSubmitBtn.
        mEditTxtList.add(userNameTxt);

        mSubmitBtn = (Button) view.findViewById(R.id.set_name_button);
        mSubmitBtn.setOnClickListener(setNameListener);

        errorTxt = (TextView) view.findViewById(R.id.set_name_error_text);

        // Tracking
        GalsalioContext.tracker().sendView(TrackingInfo.Screen.SIGNUP_CHANGE_USERNAME.name());

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity without both interfaces throws at once, so later callbacks
        // never meet a missing listener.
        if (activity instanceof IOnLoginSuccessListener) {
            IOnLoginSuccessListener = (IOnLoginSuccessListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement UserOnLoginSuccessListener");
        }
        if (activity instanceof IOnLoadingListener) {
            // Stored in the field inherited from LoginFragmentBase.
            IOnLoadingListener = (IOnLoadingListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement IOnLoadingListener");
        }
    }

    private void setUserName() {
        // Loading starts before validation; each validation failure and each save result calls
        // loadingFinish again.
        loadingStart();
        String userName = userNameTxt.getText().toString().trim();
        updateUserName(userName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any error left from an earlier attempt when the screen returns.
        if (errorTxt != null) {
            errorTxt.setVisibility(EditText.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void updateUserName(String userName) {
        // Example: "ab c " trims to "ab c", 4 characters, and gets the short-name message. "abc d"
        // has 5 characters but its space fails \w and gets the invalid-name message. "john_doe1"
        // passes both checks.
        if(userName.trim().length() < 5) {
            loadingFinish();
            errorTxt.setVisibility(EditText.VISIBLE);
            errorTxt.setText(getResources().getString(R.string.login_short_username_instruction_view));
        } else if (!userName.matches("^\\w+$")) {
            loadingFinish();
            errorTxt.setVisibility(EditText.VISIBLE);
            errorTxt.setText(getResources().getString(R.string.user_signup_invalid_uname));
        } else {


            // update the current user's name
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // Only the already logged-in Parse user is renamed; with no current user nothing is
            // saved.
            if (currentUser != null) {
                // set new name and save
                currentUser.setUsername(userName);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            loadingFinish();
                            DefaultLogger.d(TAG, "login_warning_facebook_login_user_update_failed" + e.toString());
                            // The error is shown only while the screen is still there.
                            if (isActivityDestroyed()) {
                                return;
                            }
                            // A taken name is shown inline under the field, and any other Parse
                            // error code shows a generic toast.
                            switch (e.getCode()) {
                                case ParseException.USERNAME_TAKEN:
                                    errorTxt.setVisibility(EditText.VISIBLE);
                                    errorTxt.setText(getResources().getString(R.string.login_username_taken_toast));
                                    break;
                                default:
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.login_failed_unknown_toast),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            loginSuccess(currentUser);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the error text before handing the saved user to the host, which continues the login
     * flow.
     */
    private void loginSuccess(ParseUser user) {
        loadingFinish();
        errorTxt.setVisibility(TextView.INVISIBLE);
        IOnLoginSuccessListener.onLoginSuccess(user);
    }
}
