package com.galsalio.sdk.ui.profiles;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.views.UserLogInFragment;
import com.galsalio.sdk.ui.profiles.views.UserMainLogInFragment;
import com.galsalio.sdk.ui.profiles.views.UserSetNameFragment;
import com.galsalio.sdk.ui.profiles.views.UserSignUpFragment;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.utils.ottoevents.LoginSuccessEvent;
import com.galsalio.sdk.utils.ottoevents.OnUserNameTakenEvent;

/**
 * Main login screen: Facebook, e-mail sign-up, and the way to the e-mail login. A new user whose
 * name is missing or taken chooses one. On success the context user is updated, LoginSuccessEvent
 * is posted, and the screen finishes with RESULT_OK, first starting the "launchIntent" it was given.
 */
public class UserMainLogInActivity extends BaseEntryPointActivity implements IOnLoadingListener,
        IOnLoginSuccessListener, UserLogInFragment.LoginFragmentListener, UserMainLogInFragment.OnUserNameTaken {

    public static final String TAG = DefaultLogger.makeLogTag(UserMainLogInActivity.class);

    /**
     * Where the login was asked for; passed as the "Source" extra and on to tracking.
     */
    public enum UserLoginSource {
        LAUNCH_LOGIN, INVITED_WELCOME, PROFILE, MINE, ACTIVITIES, FIND_FRIENDS, MYFEED_EMPTY, PUBLISH, VIDEOCARD
    }

    /**
     * Set by UserMainLogInFragment when a restored login screen is closed.
     */
    public static boolean wasAlreadyClosed = false;

    private static final String MAIN_FRAGMENT_TAG = "fragment.login.main";
    private final int fragmentContainer = android.R.id.content;
    private ProgressDialog progressDialog;
    private String mSourceActivity;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        mSourceActivity = getIntent().hasExtra("Source") ? getIntent().getStringExtra("Source") : "";
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(fragmentContainer, UserMainLogInFragment.newInstance(), MAIN_FRAGMENT_TAG).commit();
        }
        GalsalioContext.getInstance().getBusInstance().register(this);
    }

    @Override
    protected void onSafeStart() {
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) progressDialog.dismiss();
        try {
            GalsalioContext.getInstance().getBusInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            DefaultLogger.d(TAG, "not registered");
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // The e-mail login is started from the activity, so its result is handed to the main
        // fragment here.
        if (requestCode == UserMainLogInFragment.login_with_galsalio_requestCode) {
            Fragment main = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
            if (main != null) main.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getSourceActivity() {
        return mSourceActivity;
    }

    // --- UserLogInFragment.LoginFragmentListener

    @Override
    public void onSignUpClicked(String username, String password) {
        showFragment(UserSignUpFragment.newInstance(), true);
    }

    @Override
    public void onLoginHelpClicked() {
    }

    // --- UserMainLogInFragment.OnUserNameTaken

    @Override
    public void setNewUserNameTaken() {
        showFragment(UserSetNameFragment.newInstance(), false);
    }

    @Subscribe
    public void onUserNameTaken(OnUserNameTakenEvent event) {
        setNewUserNameTaken();
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction().replace(fragmentContainer, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    // --- IOnLoginSuccessListener

    @Override
    public void onLoginSuccess(ParseUser user) {
        DefaultLogger.d(TAG, "Login success");
        UIUtils.closeKeyBoard(this);

        GalsalioContext context = GalsalioContext.getInstance();
        context.getCurrentUser().setParseUser();
        context.syncParseUser();
        context.getBusInstance().post(new LoginSuccessEvent());

        Intent launchIntent = getIntent().getParcelableExtra("launchIntent");
        if (launchIntent != null) startActivity(launchIntent);
        setResult(RESULT_OK);
        finish();
    }

    // --- IOnLoadingListener

    @Override
    public void onLoadingStart(boolean showSpinner) {
        if (showSpinner) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.galsalio_loadprogress_title), true, false);
        }
    }

    @Override
    public void onLoadingFinish() {
        if (progressDialog != null) progressDialog.dismiss();
    }
}
