package com.galsalio.sdk.ui.profiles;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galsalio.sdk.logging.DefaultLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the login, sign-up and set-name screens: the loading state, toasts, and a submit button
 * that is enabled only while every field in mEditTxtList holds text.
 */
public class LoginFragmentBase extends Fragment {

    protected IOnLoadingListener IOnLoadingListener;
    protected String sourceActivity = "";
    protected List<EditText> mEditTxtList = new ArrayList<>();
    protected Button mSubmitBtn;

    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitButton();
        }
    };

    /**
     * Keeps the field lower case as the user types.
     */
    protected TextWatcher getLowerCaseTextWatcher(final EditText editText) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String lower = s.toString().toLowerCase();
                if (!lower.equals(s.toString())) {
                    s.replace(0, s.length(), lower);
                }
                updateSubmitButton();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        if (mSubmitBtn == null) return;
        boolean filled = true;
        for (EditText editText : mEditTxtList) {
            filled &= editText.getText().toString().trim().length() > 0;
        }
        mSubmitBtn.setEnabled(filled);
    }

    protected boolean isActivityDestroyed() {
        Activity activity = getActivity();
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    protected void showToast(int id) {
        if (getActivity() != null) {
            showToast(getString(id));
        }
    }

    protected void showToast(CharSequence text) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }

    protected void loadingStart() {
        loadingStart(true);
    }

    protected void loadingStart(boolean showSpinner) {
        if (IOnLoadingListener != null) {
            IOnLoadingListener.onLoadingStart(showSpinner);
        }
    }

    protected void loadingFinish() {
        if (IOnLoadingListener != null) {
            IOnLoadingListener.onLoadingFinish();
        }
    }

    protected void debugLog(String text) {
        DefaultLogger.d(getLogTag(), text);
    }

    protected String getLogTag() {
        return "LoginFragmentBase";
    }
}
