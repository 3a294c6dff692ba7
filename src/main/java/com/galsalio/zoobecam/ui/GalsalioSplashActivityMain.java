/*
 * Decides which screen the app opens at launch, and records install-level data before leaving the
 * splash screen. onCreate sets a home intent as the default, then either exits at once when the
 * context is already initialized, or locks orientation and runs Galsalio2Init.init followed by
 * loadAppData. exitSplashScreen syncs the Parse installation, runs the referral check, then
 * rebuilds the launch intent. Clone status from the referral tracker picks the creator or the
 * shop, intent extras are read as a push payload, and otherwise home is chosen; an invite replaces
 * any of these with a profile screen. The chosen target can be wrapped in the login screen before
 * the superclass exits.
 */
package com.galsalio.zoobecam.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.galsalio.sdk.controller.INavController;
import com.galsalio.sdk.controller.ReferralTracker;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.tabnav.TabsController;
import com.galsalio.sdk.ui.intro.IProgressIndicator;
import com.galsalio.sdk.ui.intro.SplashActivity;
import com.galsalio.sdk.ui.profiles.UserMainLogInActivity;
import com.galsalio.sdk.ui.profiles.notifications.NotificationDataHelper;
import com.galsalio.sdk.ui.shop.BundleDetailActivity;
import com.galsalio.sdk.utils.KeyValue;
import com.galsalio.sdk.utils.UIUtils;
import com.galsalio.sdk.video.VideoCloneHelper;
import com.galsalio.zoobecam.R;
import com.galsalio.zoobecam.config.Galsalio2Init;

import java.util.Locale;

/**
 * This activity starts the main components
 */
public class GalsalioSplashActivityMain extends SplashActivity {

    /**
     * Log tag used when a profile push launches the app.
     */
    private static final String TAG = "Galsalio.Splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so full-screen mode is in place before
        // the layout is inflated.
        UIUtils.setFullScreenMode(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Default target is home; REORDER_TO_FRONT brings an existing HomeActivity in the task
        // forward instead of stacking a new one. exitSplashScreen later replaces this through
        // setLaunchIntentFromParams.
        Intent launchIntent = new Intent(this, HomeActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        setDefaultLaunchIntent(launchIntent);

        //check if already initialised -> go to exit
        if (GalsalioContext.isInitialized())
            exitSplashScreen(true);
        else {
            // Orientation is fixed only on the loading path; an already initialized context exits
            // without locking it.
            setPortraitModeForPhones();
            //initialise the configuration and load the app data
            openSettingsDialogIfNecessary();
        }
    }


    /**
     * Phones always get portrait. Tablets are locked to whichever of portrait or landscape they
     * are in now, and any other reported orientation, such as undefined, leaves the request
     * unchanged.
     */
    private void setPortraitModeForPhones() {
        //lock orientation to portrait on phones, keep the current one on tablets
        if (getResources().getBoolean(R.bool.isTablet) == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    protected IProgressIndicator getProgressIndicator() {
        // mProgressIndicator is not declared in this class, so it comes from the superclass. It is
        // built on the first call and reused after that.
        if (mProgressIndicator == null) {
            TextView splashProgressDetails = (TextView) findViewById(R.id.upload_progress_details);
            ProgressBar splashProgressBar = (ProgressBar) findViewById(R.id.upload_progress_bar);
            mProgressIndicator = new LoadProgressIndicator(splashProgressDetails, splashProgressBar);
        }
        return mProgressIndicator;
    }

    /**
     * Galsalio2Init.init must run before loadAppData.
     */
    protected void openSettingsDialogIfNecessary() {
        Galsalio2Init.init(this);

        //load data
        loadAppData();
    }

    private void checkReferrer() {
        // The tracker reads the launching intent here, and createIntroIntentIfNecessary and
        // getAppStartIntent later read its invite flag, referral username and clone status, so
        // this must run before setLaunchIntentFromParams.
        ReferralTracker rt = GalsalioContext.getInstance().getReferralTracker();

        //check if init && referrer check
        rt.checkReferralApp(this, getIntent());
    }

    /**
     * @see com.galsalio.sdk.ui.intro.SplashActivity#exitSplashScreen(boolean)
     */
    @Override
    protected void exitSplashScreen(boolean isInitialized) {

        // check Parse installation id
        checkParseInstallationId();

        // check referrer code
        checkReferrer();

        // get the target activity depending on the launch parameters
        setLaunchIntentFromParams();

        // check if we are opening from voucher
        Uri data = getIntent().getData();
        // A deep link whose target query parameter is voucher is forwarded onto whatever launch
        // intent was chosen, as both action and data. For example, ?target=voucher gives the
        // action "voucher"; any other or missing target leaves the intent untouched.
        if (data != null) {
            String value = data.getQueryParameter("target");
            if (value != null && value.equals("voucher")) {
                mLaunchIntent.setAction(value);
                mLaunchIntent.setData(data);
            }
        }
        // The voucher data is applied after setLaunchIntentFromParams has replaced the intent, so
        // it lands on the final target that the superclass starts.
        super.exitSplashScreen(isInitialized);
    }


    /**
     * Keeps the Parse installation in step with the local prefs. The installation is saved in the
     * background at most once per call, and only when its id differs from the stored one or a
     * logged-in user is not yet attached.
     */
    private void checkParseInstallationId() {
        boolean mustSaveInstallation = false;
        SharedPreferences sharedPref = GalsalioContext.getInstance().getConfiguration().getSharedPrefs(this);

        final SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();

        String idSaved = sharedPref.getString("parseInstallationId", null);
        String idNew = ParseInstallation.getCurrentInstallation().getInstallationId();

        // If no parseInstallationId is stored or it differs from the one retrieved from Parse, update it
        if (idSaved == null || !idNew.equals(idSaved)) {
            // Runs on the first launch (stored id is null) or after the installation id changes;
            // the new id is stored and the installation gets the VUID, upper-cased, as uuid.
            sharedPrefEdit.putString("parseInstallationId", idNew).apply();
            ParseInstallation.getCurrentInstallation().put("uuid", GalsalioContext.config().getVUID().toUpperCase());
            mustSaveInstallation = true;
        }

        // The username is attached only once; an installation that already has a user field keeps
        // it even when a different user is logged in.
        if (ParseUser.getCurrentUser() != null && ParseInstallation.getCurrentInstallation().get("user") == null) {
            ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser().getUsername());
            mustSaveInstallation = true;
        }

        if (mustSaveInstallation) {
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    private void setLaunchIntentFromParams() {
        // Replaces the default home intent set in onCreate with the computed target.
        setDefaultLaunchIntent(createIntroIntentIfNecessary(getAppStartIntent()));
    }

    private Intent createIntroIntentIfNecessary(Intent mainNavIntent) {
        // check if intro has been shown
        if (GalsalioContext.config().getSharedPrefs(getApplicationContext()).getBoolean("intro_seen", false) == false) {}

        // check if user came via follow
        boolean isFollowInvite = GalsalioContext.getInstance().getReferralTracker().isGalsalioInvited();
        Locale locale = getConfig().getLocale();
        if (!locale.getLanguage().equals("en")) {}
        if (isFollowInvite) {
            // The referral username travels as EXTRA_EXTERNAL_USER, the same extra the profile
            // push path reads.
            String externalUsername = GalsalioContext.getInstance().getReferralTracker().referralUsername;
            Intent launchIntent = GalsalioContext.getInstance().getNavController().getUserProfileIntent(this);
            launchIntent.putExtra("EXTRA_EXTERNAL_USER", externalUsername);
            return launchIntent;
        }

        return mainNavIntent;
    }

    /**
     * Picks the target by priority. Clone status OWNED opens the creator with the context's job;
     * UNOWNED opens the shop detail for the launching URI's bundleId; any other status falls to
     * push extras or home. Every branch passes through addLoginIntentIfNecessary.
     */
    private Intent getAppStartIntent() {

        GalsalioContext galsalioContext = GalsalioContext.getInstance();
       
       // Extract uri from starting Activity
       Intent launchingIntent = getIntent();
       Uri launchingUri = launchingIntent.getData();
       VideoCloneHelper.CloneBundleStatus cloneBundle = galsalioContext.getReferralTracker().getCloneStatus();

        //handle galsalio intents
        // check first if it is a clone intent
        if (cloneBundle == VideoCloneHelper.CloneBundleStatus.OWNED) {
            // If user owns bundle then send them to creator (composer activity) with the clone bundle
            JobCreator cloneJob = galsalioContext.getJob();

            Intent composerActivityIntent = galsalioContext.getNavController().getCreatorIntent(this, cloneJob, ORIGIN_VIDEOLIST, true);
            return addLoginIntentIfNecessary(composerActivityIntent);

        } else if (cloneBundle == VideoCloneHelper.CloneBundleStatus.UNOWNED) {
            // if the user does not own the bundle then send them to the specific bundle shop
            int bundleId = Integer.valueOf(launchingUri.getQueryParameter("bundleId"));
            // For example, a launching URI with ?bundleId=42 opens shop detail for bundle 42 in
            // clone-video mode.
            Intent bundleShopIntent = galsalioContext.getNavController().getShopDetailIntent(this, bundleId,
                    BundleDetailActivity.MODE_CLONE_VIDEO);
            return addLoginIntentIfNecessary(bundleShopIntent);

        } else { // normal app launch
            // Any extras at all are treated as a push payload; handlePushNotification returns home
            // when neither Parse nor Localytics data is present.
            if (this.getIntent().getExtras() != null) {
                //push notification
                Intent pushIntent = handlePushNotification();//send the user to the right activity
                // CLEAR_TOP removes activities stacked above an existing instance of the target,
                // so the target ends up on top of the task.
                pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return addLoginIntentIfNecessary(pushIntent);
            } else {
                // if the normal user flow then send them to the homepage
                final Intent launchIntent = galsalioContext.getNavController().getHomeIntent(this);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                return addLoginIntentIfNecessary(launchIntent);
            }
        }
    }

    /**
     * Wraps the target in the login screen only when the show_login_start switch is on, no Parse
     * user is logged in and IS_LOGIN_ALREADY_SHOWN is false. For example, switch on, logged out
     * and never shown gives the login intent, with the real target in the launchIntent extra. This
     * method does not set that key itself.
     */
    private Intent addLoginIntentIfNecessary(Intent mainIntent) {
        boolean isLoginOnStartEnabled = GalsalioContext.getInstance().getConfiguration().getGalsalioSwitches().getValue("show_login_start");
        boolean isUserLoggedOn = ParseUser.getCurrentUser() != null;
        boolean showLoginOnStart = isLoginOnStartEnabled && !isUserLoggedOn;


        if (showLoginOnStart && !KeyValue.getValue(this, "IS_LOGIN_ALREADY_SHOWN")) {
            // we have to launch the login activity if the feature is enabled and if there is no logged in user
            final Intent loginActivityIntent = GalsalioContext.getInstance().getNavController().getLogInActivityIntent(this);
            // pass the main intent again, so the login screen can pass it along
            loginActivityIntent.putExtra("launchIntent", mainIntent);
            loginActivityIntent.putExtra("Source", UserMainLogInActivity.UserLoginSource.LAUNCH_LOGIN.name());

            return loginActivityIntent;
        }
        return mainIntent;
    }

    /**
     * Maps a push payload to a screen. A non-empty "t" string is used as the type directly;
     * otherwise the type is extracted from the Parse data under com.parse.Data. No payload, a null
     * type or an unknown type gives home.
     */
    private Intent handlePushNotification() {
        INavController navController = GalsalioContext.getInstance().getNavController();
        Intent intent;
        final Bundle pushBundle = getIntent().getExtras();
        String parseNotification = getIntent().getStringExtra("com.parse.Data");
        String localyticsNotification = null;
        if (pushBundle != null  &&
                pushBundle.getString("t") != null)
            localyticsNotification = pushBundle.getString("t");
        if (parseNotification == null && localyticsNotification == null) {
            intent = navController.getHomeIntent(this);
        } else {

            String type;
            // An empty "t" string counts as absent, so the type is then taken from the Parse data.
            boolean isLocalyticsNotification = localyticsNotification != null && !TextUtils.isEmpty(localyticsNotification);

            NotificationDataHelper helper = new NotificationDataHelper(getApplicationContext());

            if (!isLocalyticsNotification) {
                type = helper.extractType(parseNotification);
            } else {
                type = localyticsNotification;
            }
            if (type != null) {
                switch (type) {
                    case "profile":
                        // Reads the username that the push receiver's profile redirect puts under
                        // EXTRA_EXTERNAL_USER.
                        String user = getIntent().getStringExtra("EXTRA_EXTERNAL_USER");
                        intent = navController.getUserProfileIntent(this);
                        intent.putExtra("EXTRA_EXTERNAL_USER", user);
                        DefaultLogger.d(TAG, "Launching app with user " + user);
                        break;

                    case "clone":
                        // bId and sId arrive as strings and are parsed as integer keys into the
                        // content model's bundle and story maps. If either key is missing from its
                        // map, the job is left unchanged but the creator still opens.
                        String bundleId = getIntent().getExtras().getString("bId");
                        String storyId = getIntent().getExtras().getString("sId");

                        if (bundleId != null && storyId != null) {
                            JobCreator composerJob = getApp().getJob();
                            try {
                                CharBundle cloneBundle = GalsalioContext.getInstance().getContentModel().bundlesMap.get(Integer.valueOf(bundleId));
                                CharStory cloneStory = GalsalioContext.getInstance().getContentModel().storiesMap.get(Integer.valueOf(storyId));

                                if (cloneBundle != null && cloneStory != null) {
                                    composerJob.setBundle(cloneBundle);
                                    composerJob.setStory(cloneStory);
                                    composerJob.setDefaultBackground(cloneStory);
                                }
                                intent = navController.getCreatorIntent(this, composerJob, ORIGIN_CLONE_PN, true);
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                                intent = navController.getHomeIntent(this);
                                intent.putExtra("navigate_to_tab", TabsController.TAB_CHATS);
                            }

                        } else { // If Clone cannot be launched go to home.
                            intent = navController.getHomeIntent(this);
                        }
                        break;

                    case "like":
                    case "follow":
                        // Like and follow pushes share the notifications screen.
                        intent = navController.getUserNotificationsIntent(this);
                        break;

                    case "chat":
                        intent = navController.getHomeIntent(this);
                        intent.putExtra("navigate_to_tab", TabsController.TAB_CHATS);
                        break;
                    default:
                        intent = navController.getHomeIntent(this);
                        break;
                }

            } else {
                intent = navController.getHomeIntent(this);
            }
        }
        return intent;
    }
}
