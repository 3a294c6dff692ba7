/*
 * Checks the hidden settings in three ways. When enableSecret is on, the splash asks for a server
 * before creating the app context. The settings screen lists the override preferences and can log
 * out. Overrides stored in the default shared preferences reach the configuration only while their
 * switches are on. tearDown turns the secret menu off again after every test.
 */
package com.galsalio.sdk.ui.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.zoobecam.ui.GalsalioSplashActivity;
import com.galsalio.zoobecam.ui.SplashRunner;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The secret settings (J33): the server is chosen at start, the overrides are listed, log out works. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SecretSettingsActivityTest {

    @After
    public void tearDown() {
        SecretSettingsActivity.enableSecret(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void secretMenuListsTheEnvironmentsAtStartAndLoadsTheChosenOne() throws Exception {
        // The context and the splash runner are cleared so that the splash starts from nothing
        // with the secret menu on.
        GalsalioContext.clearInstance();
        SecretSettingsActivity.enableSecret(RuntimeEnvironment.getApplication(), true);
        SplashRunner.reset();
        Activity splash = Robolectric.buildActivity(GalsalioSplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No context exists yet, because with the menu on the splash waits for a server to be
        // chosen.
        assertNull(GalsalioContext.getInstance());

        DialogFragment dialog = (DialogFragment) splash.getFragmentManager().findFragmentByTag("choose_env");
        ViewGroup list = (ViewGroup) dialog.getView().findViewById(R.id.environment_list);
        // Exactly one environment row, labelled Local.
        assertEquals(1, list.getChildCount());
        assertEquals("Local", ((TextView) list.getChildAt(0)).getText().toString());

        list.getChildAt(0).performClick();
        // Choosing Local lets the splash go on to HomeActivity, and the websocket URL in the
        // network config then points at the local server.
        Intent next = SplashRunner.awaitNext(splash);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ws://127.0.0.1:8080/ws", GalsalioContext.config().generateNetworkConfig().websocketUrl);
    }

    @Test
    public void overridesAreListedAndLogOutEndsTheSession() throws Exception {
        // Signing up leaves a current user, so the logout below has a session to end.
        ParseTestSupport.reset();
        ParseTestSupport.signUp("secret");
        Activity secret = Robolectric.buildActivity(SecretSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceFragment prefs = (PreferenceFragment) secret.getFragmentManager().findFragmentById(R.id.fragment_holder);
        assertNotNull(prefs.findPreference(SecretSettingsActivity.OVERRIDE_FLAGS));
        assertNotNull(prefs.findPreference(SecretSettingsActivity.MCC));

        secret.findViewById(R.id.logout_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After logout Parse has no current user, and the expected toast text includes a trailing
        // space.
        assertNull(ParseUser.getCurrentUser());
        assertEquals("User Logged out Successfully ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overridesReachTheConfigurationOnlyWhileSwitchedOn() {
        // The switches and values are written with commit, which writes synchronously, so initApp
        // reads them on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SecretSettingsActivity.OVERRIDE_MCC, true).putString(SecretSettingsActivity.MCC, "262")
                .putBoolean(SecretSettingsActivity.OVERRIDE_FLAGS, true).putBoolean("pref_key_flag_show_login_start", true).commit();
        ParseTestSupport.initApp();
        // With OVERRIDE_MCC on, "262" becomes mobileCountryCode; with OVERRIDE_FLAGS on, the
        // stored pref_key_flag_show_login_start is read back as the switch show_login_start.
        assertEquals("262", GalsalioContext.config().generateNetworkConfig().mobileCountryCode);
        assertEquals(true, GalsalioContext.config().getGalsalioSwitches().getValue("show_login_start"));

        // After reset and a second initApp, the country code is no longer "262".
        SecretSettingsActivity.reset(RuntimeEnvironment.getApplication());
        ParseTestSupport.initApp();
        assertNotEquals("262", GalsalioContext.config().generateNetworkConfig().mobileCountryCode);
    }
}
