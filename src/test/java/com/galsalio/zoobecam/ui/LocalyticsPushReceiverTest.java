/*
 * Robolectric tests of LocalyticsPushReceiver. The helper clears the notification manager and
 * delivers a push with the receive action, a campaign payload in "ll" and a message. It returns
 * the intent wrapped by the single notification's content intent. The tests check that profile and
 * clone pushes open GalsalioSplashActivity with the extras it routes on. They also check that a
 * later push leaves an earlier notification's target unchanged.
 */
package com.galsalio.zoobecam.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galsalio.sdk.ui.profiles.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Localytics pushes (J29): profile and clone pushes open the splash with what it routes on. */
@RunWith(RobolectricTestRunner.class)
public class LocalyticsPushReceiverTest {

    private Intent opened(Application app, Intent push) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Cleared first so that the count of one below refers only to this push.
        manager.cancelAll();
        new LocalyticsPushReceiver().onReceive(app, push.setAction("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("ll", "{\"ca\":7}").putExtra("message", "Hello"));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // getSavedIntent returns the intent inside the pending intent, which is what tapping the
        // notification would open.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void profileAndClonePushesOpenTheSplashWithTheirTarget() {
        Application app = RuntimeEnvironment.getApplication();
        ParseTestSupport.initApp();

        Intent profile = opened(app, new Intent().putExtra("t", "profile").putExtra("u", "alice1"));
        assertEquals(GalsalioSplashActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("profile", profile.getStringExtra("t"));
        // The push's "u" value arrives under the extra name EXTRA_EXTERNAL_USER, which the splash
        // routes on.
        assertEquals("alice1", profile.getStringExtra("EXTRA_EXTERNAL_USER"));

        // Clone pushes pass "t", "bId" and "sId" through to the splash under their own names.
        Intent clone = opened(app, new Intent().putExtra("t", "clone").putExtra("bId", "3").putExtra("sId", "12"));
        assertEquals("clone", clone.getStringExtra("t"));
        assertEquals("3", clone.getStringExtra("bId"));
        assertEquals("12", clone.getStringExtra("sId"));
    }

    @Test
    public void anEarlierNotificationStillOpensItsOwnProfile() {
        Application app = RuntimeEnvironment.getApplication();
        ParseTestSupport.initApp();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // Two profile pushes whose "ca" values, 7 and 8, end up as the notification ids, so the
        // second push posts a separate notification.
        for (String[] push : new String[][] {{"alice1", "7"}, {"bob1", "8"}}) {
            new LocalyticsPushReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", "profile")
                    .putExtra("u", push[0]).putExtra("ll", "{\"ca\":" + push[1] + "}").putExtra("message", "Hello"));
        }
        // If both notifications shared one pending intent's extras, the first would open bob1;
        // this checks that it keeps alice1.
        Notification first = shadowOf(manager).getNotification(7);
        assertEquals("alice1", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("EXTRA_EXTERNAL_USER"));
    }
}
