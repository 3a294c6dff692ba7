/*
 * Opens TutorialActivity through the nav controller's info intent, sent from a bare host Activity
 * after ParseTestSupport.initApp, and checks the resulting view tree. One test covers the default
 * screen: a single card holding one video view, version text that starts with "v. ", a hidden
 * secret-settings button, and a continue button that finishes the screen and records intro_seen.
 * The other switches the secret setting on before opening and checks that the button shows and
 * starts SecretSettingsActivity. tearDown switches the setting back off after every test.
 */
package com.galsalio.sdk.ui.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.settings.SecretSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading the tutorial (J32): the intro video card, the version, and the hidden secret-settings button. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TutorialActivityTest {

    private Activity from;

    @Before
    public void setUp() {
        ParseTestSupport.initApp();
        // The host Activity is needed only as the context passed to getInfoIntent.
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SecretSettingsActivity.enableSecret(RuntimeEnvironment.getApplication(), false);
    }

    private TutorialActivity open() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                GalsalioContext.getInstance().getNavController().getInfoIntent(from)).setup().get();
        // The main looper is paused, so posted work is drained before the views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return tutorial;
    }

    @Test
    public void tutorialShowsTheIntroVideoAndEndsOnContinue() {
        TutorialActivity tutorial = open();

        RecyclerView cards = (RecyclerView) tutorial.findViewById(R.id.sticky_cards_list);
        // Exactly one card must be laid out in the list.
        assertEquals(1, cards.getChildCount());
        assertEquals(1, ((ViewGroup) cards.getChildAt(0).findViewById(R.id.video_holder)).getChildCount());
        assertTrue(((TextView) tutorial.findViewById(R.id.galsalio_version)).getText().toString().startsWith("v. "));
        // Stays GONE while the secret setting is not enabled.
        assertEquals(View.GONE, tutorial.findViewById(R.id.secret_settings_btn).getVisibility());

        Button proceed = (Button) cards.getChildAt(0).findViewById(R.id.welcome_continue_btn);
        assertEquals(tutorial.getString(R.string.welcome_screen_1_btn_carousel), proceed.getText().toString());
        proceed.performClick();
        assertTrue(tutorial.isFinishing());
        // The default false means the check passes only if the continue tap wrote the key.
        assertTrue(GalsalioContext.config().getSharedPrefs(tutorial).getBoolean("intro_seen", false));
    }

    @Test
    public void secretSettingsButtonShowsOnlyOnceEnabled() {
        // The setting is enabled before the screen is built.
        SecretSettingsActivity.enableSecret(RuntimeEnvironment.getApplication(), true);
        TutorialActivity tutorial = open();

        View secret = tutorial.findViewById(R.id.secret_settings_btn);
        assertEquals(View.VISIBLE, secret.getVisibility());
        secret.performClick();
        assertEquals(SecretSettingsActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
