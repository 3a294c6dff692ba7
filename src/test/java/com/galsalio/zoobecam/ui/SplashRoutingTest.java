/*
 * Robolectric tests of where GalsalioSplashActivity routes links and pushes. For each case the
 * test app is initialized again through ParseTestSupport, and the splash is built with the intent.
 * The helper collects every activity the splash starts, in order, so a route that starts two
 * screens can be checked. Links are http URLs whose "target" query parameter picks the screen.
 * Parse pushes carry JSON in com.parse.Data, while the Localytics form carries plain extras.
 */
package com.galsalio.zoobecam.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.UserNotificationsActivity;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Where the splash sends links (J30) and opened pushes (J29), the app being started. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SplashRoutingTest {

    @Before
    public void setUp() {
        ParseTestSupport.reset();
    }

    private static List<Intent> started(Intent launch) {
        ParseTestSupport.initApp();
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(GalsalioSplashActivity.class, launch).setup().get());
        List<Intent> started = new ArrayList<>();
        // Drains the shadow's queue of started activities until it returns null, keeping the order
        // in which they were started.
        for (Intent i = splash.getNextStartedActivity(); i != null; i = splash.getNextStartedActivity()) started.add(i);
        return started;
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.galsalio.example/?" + query));
    }

    private static Intent push(String json) {
        return new Intent().putExtra("com.parse.Data", json);
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void linksRouteToTheirScreens() {
        for (String target : new String[]{"profile", "follow_invite"}) {
            // Both profile and follow_invite links open the profile, with the link's name
            // parameter passed as EXTRA_EXTERNAL_USER.
            Intent profile = started(link("target=" + target + "&name=alice1")).get(0);
            assertOpens(UserProfileActivity.class, profile);
            assertEquals("alice1", profile.getStringExtra("EXTRA_EXTERNAL_USER"));
        }

        // The keyboard settings link starts two screens: HomeActivity first, then the system input
        // method settings on top of it.
        List<Intent> keyboard = started(link("target=os_keyboard_settings"));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, keyboard.get(1).getAction());
        assertOpens(HomeActivity.class, keyboard.get(0));

        // A voucher link is handed on under the action "voucher" with the full link as data, so
        // the code is still read from the link's query.
        Intent voucher = started(link("target=voucher&code=ABC123")).get(0);
        assertEquals("voucher", voucher.getAction());
        assertEquals("ABC123", voucher.getData().getQueryParameter("code"));
    }

    @Test
    public void openedPushesRouteToTheirScreens() {
        // Like and follow pushes both open the notifications screen.
        assertOpens(UserNotificationsActivity.class, started(push("{\"t\":\"like\"}")).get(0));
        assertOpens(UserNotificationsActivity.class, started(push("{\"t\":\"follow\"}")).get(0));

        // A Localytics profile push, as LocalyticsPushReceiver hands it on.
        Intent profile = started(new Intent().putExtra("t", "profile").putExtra("EXTRA_EXTERNAL_USER", "alice1")).get(0);
        assertOpens(UserProfileActivity.class, profile);
        assertEquals("alice1", profile.getStringExtra("EXTRA_EXTERNAL_USER"));

        Intent chat = started(push("{\"t\":\"chat\"}")).get(0);
        assertOpens(HomeActivity.class, chat);
        // A chat push opens HomeActivity on the tab with index 3; the default of 0 makes a missing
        // extra fail.
        assertEquals(3, chat.getIntExtra("navigate_to_tab", 0));
    }
}
