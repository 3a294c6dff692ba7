/*
 * Hosts the login flow in the window's content root. On first creation it adds UserLogInFragment,
 * and when help is requested it swaps in LoginHelpFragment on the back stack. Loading callbacks
 * from the fragments show or dismiss a non-cancelable progress dialog. On success it posts a
 * LoginEvent to the bus, returns RESULT_OK and finishes. Facebook login results are forwarded to
 * ParseFacebookUtils.
 */
package com.galsalio.sdk.ui.profiles;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.profiles.views.LoginHelpFragment;
import com.galsalio.sdk.ui.profiles.views.UserLogInFragment;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.LoginEvent;

/**
 * Common Activity which handles user login/registration.
 */

public class UserLogInActivity extends FragmentActivity implements IOnLoadingListener, IOnLoginSuccessListener,
        LoginHelpFragment.OnLoginHelpSuccessListener, UserLogInFragment.LoginFragmentListener {

    public final static String TAG = "UserLogInActivity";
    /**
     * Fragments go straight into the window root, so the activity needs no layout of its own.
     */
    private final int fragmentContainer = android.R.id.content;
    private ProgressDialog progressDialog;
    private Bundle configOptions;
    /**
     * Set in onDestroy and read by isDestroyed on platforms below API 17.
     */
    private boolean destroyed = false;
    private String mSourceActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        GalsalioContext.tracker().sendView(TrackingInfo.Screen.LOGIN_GALSALIO.name());
        MaterialAnimations.requestTransitionsAnimations(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, which this call order keeps.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // After recreation the fragment manager restores the login fragment itself, and adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, UserLogInFragment.newInstance())
                    .commit();
        }
        // Phones are locked to portrait, while tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Defaults to an empty string when the intent has no Source extra.
        mSourceActivity = getIntent().hasExtra("Source") ? getIntent().getStringExtra("Source") : "" ;
        GalsalioContext.getInstance().getTracker().trackLocalytics(LocalyticsScreen.LOGIN_GALSALIO());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        destroyed = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Parse's Facebook helper receives every result first so it can complete a pending
        // Facebook login.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@link UserLogInFragment.LoginFragmentListener}
     */
    @Override
    public void onSignUpClicked(String statusText, final String email) {
    }

    @Override
    public void onLoginHelpClicked() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added to the back stack, so Back, or onLoginHelpSuccess popping it, returns to the login
        // fragment.
        transaction.replace(fragmentContainer, LoginHelpFragment.newInstance());
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * {@link LoginHelpFragment.OnLoginHelpSuccessListener}
     */
    @Override
    public void onLoginHelpSuccess() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * {@link IOnLoginSuccessListener}
     */
    @Override
    public void onLoginSuccess(ParseUser user) {
        DefaultLogger.d(TAG, "Login success");
        UIUtils.closeKeyBoard(this);

        // post to the bus and return
        GalsalioContext.getInstance().getBusInstance().post(new LoginEvent());
        // Tells the caller login succeeded before the screen closes.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * IOnLoadingListener
     */
    @Override
    public void onLoadingStart(boolean showSpinner) {
        // start the "loading" progress dialog.
        if (showSpinner) {
            // Indeterminate and not cancelable, so it stays until onLoadingFinish or onDestroy
            // dismisses it. When showSpinner is false, no dialog is shown.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.galsalio_loadprogress_title), true, false);
        }
    }

    @Override
    public void onLoadingFinish() {

        // The null check covers a finish that arrives without a spinner ever having been shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * API Level 17 backport: falls back to a local flag on older versions.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isDestroyed() {
        // API 17 and later use the platform answer, and older versions fall back to the flag set
        // in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        }
        return destroyed;
    }

    /**
     * Empty when the launching intent had no Source extra.
     */
    public String getSourceActivity() {
        return mSourceActivity;
    }
}
