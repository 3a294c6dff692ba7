/*
 * Sends a Parse password reset request for the e-mail address the user types and reports the
 * outcome with a toast. The host activity is checked in onAttach and kept as both the success
 * listener and the loading listener. onCreateView wires the field and button, and onClick runs the
 * request. The asynchronous callback ends the loading state and, on success, tells the host.
 */
package com.galsalio.sdk.ui.profiles.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.galsalio.sdk.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.profiles.IOnLoadingListener;
import com.galsalio.sdk.ui.profiles.LoginFragmentBase;

/**
 * "Help signing in": asks Parse to send a password reset e-mail to the address entered. The host
 * must implement OnLoginHelpSuccessListener and IOnLoadingListener.
 */
public class LoginHelpFragment extends LoginFragmentBase implements View.OnClickListener {

    /**
     * Per-class log tag, handed to the base class through getLogTag.
     */
    private final String TAG = DefaultLogger.makeLogTag(LoginHelpFragment.class);

    private EditText mEmailField;
    /**
     * The host activity, set in onAttach and told once a reset mail has gone out.
     */
    private OnLoginHelpSuccessListener mListener;

    public interface OnLoginHelpSuccessListener {
        void onLoginHelpSuccess();
    }

    public static LoginHelpFragment newInstance() {
        return new LoginHelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The view is not attached here (false) because the fragment manager adds the returned
        // view to the parent itself.
        View v = inflater.inflate(R.layout.fragment_login_help, parent, false);
        mEmailField = (EditText) v.findViewById(R.id.login_help_email_input);
        mEmailField.addTextChangedListener(textWatcher);
        // Registers the field with the base class's list of edit texts, alongside the text watcher
        // added above.
        mEditTxtList.add(mEmailField);
        mSubmitBtn = (Button) v.findViewById(R.id.login_help_submit);
        mSubmitBtn.setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The two interface checks run in order, so a host that lacks only IOnLoadingListener has
        // mListener assigned before the exception is thrown.
        if (!(activity instanceof OnLoginHelpSuccessListener)) {
            throw new IllegalArgumentException("Activity must implement OnLoginHelpSuccessListener");
        }
        mListener = (OnLoginHelpSuccessListener) activity;
        if (!(activity instanceof IOnLoadingListener)) {
            throw new IllegalArgumentException("Activity must implement IOnLoadingListener");
        }
        IOnLoadingListener = (IOnLoadingListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Trimming makes input of only spaces count as empty, so "   " shows the no-email toast
        // and no request is made.
        String email = mEmailField.getText().toString().trim();
        if (email.length() == 0) {
            showToast(R.string.login_no_email_toast);
            return;
        }
        loadingStart(true);
        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                // The callback can arrive after the host is gone; returning early avoids touching
                // its views, so loadingFinish is skipped in that case.
                if (isActivityDestroyed()) return;
                loadingFinish();
                if (e == null) {
                    showToast(R.string.login_help_email_sent);
                    mListener.onLoginHelpSuccess();
                } else {
                    debugLog("login_help_failed " + e.toString());
                    // Only the invalid-address and address-not-found codes get the invalid-email
                    // message; any other Parse error code falls back to the generic failure text.
                    showToast(e.getCode() == ParseException.INVALID_EMAIL_ADDRESS
                            || e.getCode() == ParseException.EMAIL_NOT_FOUND
                            ? R.string.login_invalid_email_toast : R.string.login_failed_unknown_toast);
                }
            }
        });
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
