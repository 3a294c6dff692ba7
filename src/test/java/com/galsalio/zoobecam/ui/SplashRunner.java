package com.galsalio.zoobecam.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host side of the start for tests: runs the splash, the main looper and, as Android does, the
 * services the app starts (one instance per service class), until the splash starts an activity
 * or finishes.
 */
public class SplashRunner {

    private static final Map<Class<?>, Service> sServices = new HashMap<>();
    private static int sStartId;

    /** Forgets the services of an earlier test. */
    public static void reset() {
        sServices.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // a bind to another app's service (the store's billing)
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = sServices.get(cls);
                if (service == null)
                    sServices.put(cls, service = Robolectric.buildService(cls, intent).create().get());
                service.onStartCommand(intent, 0, ++sStartId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets activity work until it starts an activity (returned) or finishes (null). */
    public static Intent awaitNext(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || activity.isFinishing()) return next;
            Thread.sleep(50);
        }
        fail(activity.getClass().getSimpleName() + " neither started a screen nor finished");
        return null;
    }

    /** Starts the splash with launch and returns what it starts next. */
    public static Intent runSplash(Intent launch) throws InterruptedException {
        reset();
        return awaitNext(Robolectric.buildActivity(GalsalioSplashActivity.class, launch).setup().get());
    }
}
