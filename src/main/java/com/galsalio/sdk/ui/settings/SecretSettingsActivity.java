/*
 * Provides a hidden settings screen: a PreferenceFragment edits values from prefs_secret in the
 * default SharedPreferences, and two buttons either restart the app or log the user out. The
 * fragment keeps each EditTextPreference summary equal to its current text. Static helpers use the
 * same default preferences. copySettingsToConfig pushes enabled overrides into a
 * GalsalioConfiguration, reset turns both override switches off, and isSecretEnabled and
 * enableSecret read and write the flag that enables the menu.
 */
package com.galsalio.sdk.ui.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.ui.profiles.controllers.UserProfileHelper;

public class SecretSettingsActivity extends Activity {
    private static final String TAG = DefaultLogger.makeLogTag(SecretSettingsActivity.class);

    /**
     * Key of the boolean read by isSecretEnabled and written by enableSecret; it defaults to
     * false.
     */
    public static final String SECRET_ENABLED = "pref_secret_enabled";

    /**
     * While true, copySettingsToConfig forces the "show_login_start" switch to the value stored
     * under "pref_key_flag_show_login_start".
     */
    public static final String OVERRIDE_FLAGS = "pref_key_override_flags";

    /**
     * While true, copySettingsToConfig parses the string under MCC and sets it on the
     * configuration.
     */
    public static final String OVERRIDE_MCC = "pref_key_override_mcc";
    public static final String MCC = "pref_key_mcc";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_secret);

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_holder, new SecretSettingsFragment())
                .commit();

        Button resetBtn = (Button) findViewById(R.id.reset_btn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetApp();
            }
        });

        Button logoutButton = (Button) findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileHelper userProfileHelper = new UserProfileHelper();
                // logUserOut's boolean result decides which toast is shown.
                if (userProfileHelper.logUserOut()) {
                    Toast.makeText(getApplicationContext(), "User Logged out Successfully ", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Something went Wrong ,see Log for more details", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void resetApp() {
        // Get splash activity and restart
        Intent mStartActivity;
        try {
            // Looks up a string resource named "splashActivityClass" in the app package, which is
            // expected to hold a fully qualified activity class name.
            int resId = getResources().getIdentifier("splashActivityClass", "string", getPackageName());
            Class<?> splashClass = Class.forName(getString(resId));
            if (splashClass == null)
                throw new IllegalStateException();

            mStartActivity = new Intent(this, splashClass);
        } catch (Exception e) {
            // A missing resource or an unknown class name both end up here and stop the reset with
            // an IllegalStateException.
            throw new IllegalStateException("No splash activity class found!");
        }

        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any pending intent already registered with the same request
        // code.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC schedules the launch 100 ms ahead without waking the device; the process exits on
        // the next line, so the splash activity starts in a fresh process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    public static class SecretSettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_secret);

            // Registered here and unregistered in onDestroy, so summaries update only while the
            // fragment exists.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            initSummary(getPreferenceScreen());
        }

        @Override
        public void onDestroy() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Listener for updating the Pref's summary
            updatePrefSummary(findPreference(key));
        }

        /**
         * Walks groups recursively, so an EditTextPreference nested inside a category still gets
         * its summary at startup.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }
        }

        private void updatePrefSummary(Preference p) {
            // Only EditTextPreference entries get a summary; other preference types keep the one
            // set in XML.
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                p.setSummary(editTextPref.getText());
            }
        }
    }


    public static void copySettingsToConfig(Context context, GalsalioConfiguration config) {
        // Default SharedPreferences are where the PreferenceFragment above stores its values by
        // default, so these reads see what the user edited.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean(OVERRIDE_FLAGS, false)) {
            config.getGalsalioSwitches().forceValue("show_login_start", prefs.getBoolean("pref_key_flag_show_login_start", false));
        }


        if (prefs.getBoolean(OVERRIDE_MCC, false)) {
            try {
                String mcc_str = prefs.getString(MCC, null);
                // The MCC is stored as a string because EditTextPreference saves text; for example
                // "208" becomes 208, while text such as "abc" is logged and leaves the
                // configuration unchanged.
                int mcc = Integer.parseInt(mcc_str);
                if (mcc_str != null)
                    config.setMCC(mcc);

            } catch (NumberFormatException e) {
                DefaultLogger.e(TAG, e);
            }
        }
    }

    /**
     * Resets the override settings of this menu in the shared prefs accessed through
     * PreferenceManager.getDefaultSharedPreferences()
     */
    public static void reset(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the two override switches are cleared; the stored flag and MCC values stay, and
        // commit() writes synchronously.
        pref.edit()
                .putBoolean(OVERRIDE_FLAGS, false)
                .putBoolean(OVERRIDE_MCC, false)
                .commit();
    }

    /**
     * Check if this menu has been enabled.
     */
    public static boolean isSecretEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(SECRET_ENABLED, false);
    }

    /**
     * Enable or disable this menu.
     */
    public static void enableSecret(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(SECRET_ENABLED, enable).commit();
    }


}
