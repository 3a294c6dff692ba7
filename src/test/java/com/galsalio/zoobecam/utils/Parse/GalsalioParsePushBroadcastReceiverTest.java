/*
 * Robolectric tests of GalsalioParsePushBroadcastReceiver. push() clears the notification manager,
 * delivers Parse's receive intent with the JSON in com.parse.Data, and returns the single
 * notification posted. opened() reads the intent that notification's content intent wraps. The
 * tests check the screen each push type opens and that a second profile push carries its own user.
 * They also check how like pushes change the NotificationBadgeController count before and after
 * sign-up.
 */
package com.galsalio.zoobecam.utils.Parse;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.profiles.UserProfileActivity;
import com.galsalio.sdk.ui.profiles.controllers.NotificationBadgeController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Parse pushes (J29): what each type opens, and the badge count they keep. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalsalioParsePushBroadcastReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the Parse test state shared between tests, which the badge test relies on before
        // it signs up.
        ParseTestSupport.reset();
    }

    private Notification push(String json) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Cleared so that exactly one notification, the one from this push, is found afterwards.
        manager.cancelAll();
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json);
        new GalsalioParsePushBroadcastReceiver().onReceive(app, intent);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachPushTypeOpensItsScreen() {
        Intent profile = opened(push("{\"t\":\"profile\",\"alert\":\"Look\",\"u\":\"alice1\"}"));
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The push's "u" value becomes the EXTRA_EXTERNAL_USER extra of the profile screen's
        // intent.
        assertEquals("alice1", profile.getStringExtra("EXTRA_EXTERNAL_USER"));

        Intent url = opened(push("{\"t\":\"url\",\"alert\":\"News\",\"dest_url\":\"http://127.0.0.1:8080/news\"}"));
        // A url push opens its dest_url directly as a VIEW intent, without going through the
        // splash.
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://127.0.0.1:8080/news", url.getDataString());

        // A like opens through Parse's open broadcast with the push data, on which Parse starts the
        // launcher (the splash, whose routing SplashRoutingTest covers).
        Intent open = opened(push("{\"t\":\"like\",\"alert\":\"Liked\"}"));
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        assertEquals("{\"t\":\"like\",\"alert\":\"Liked\"}", open.getStringExtra("com.parse.Data"));

        // A chat push targets the splash by class name and asks for the tab with index 3.
        Intent chat = opened(push("{\"t\":\"chat\",\"alert\":\"Hi\"}"));
        assertEquals("com.galsalio.zoobecam.ui.GalsalioSplashActivity", chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("navigate_to_tab", 0));
    }

    @Test
    public void aLaterProfilePushOpensItsOwnProfile() {
        opened(push("{\"t\":\"profile\",\"alert\":\"Look\",\"u\":\"alice1\"}"));
        Intent later = opened(push("{\"t\":\"profile\",\"alert\":\"Look\",\"u\":\"bob1\"}"));
        // The second profile push must not reuse the first notification's pending intent extras,
        // so it opens bob1.
        assertEquals("bob1", later.getStringExtra("EXTRA_EXTERNAL_USER"));
    }

    @Test
    public void likePushesCountOnTheBadgeOnlyForALoggedInUser() throws Exception {
        // The badge controller is created before any push, on a plain activity, with null as its
        // second argument.
        NotificationBadgeController badge = new NotificationBadgeController(Robolectric.setupActivity(android.app.Activity.class), null);
        push("{\"t\":\"like\",\"alert\":\"Liked\"}");
        // With no user logged in, the like is not counted and the badge text stays empty.
        assertEquals("", badge.getNotiCount());

        ParseTestSupport.signUp("badge");
        for (int i = 0; i < 10; i++) {
            push("{\"t\":\"like\",\"alert\":\"Liked\"}");
            // After sign-up, the first like already shows as "1".
            if (i == 0) assertEquals("1", badge.getNotiCount());
        }
        // Ten likes display as "9+" rather than "10".
        assertEquals("9+", badge.getNotiCount());
    }
}
