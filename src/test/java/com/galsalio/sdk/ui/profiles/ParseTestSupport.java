package com.galsalio.sdk.ui.profiles;

import android.os.Looper;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.zoobecam.config.Galsalio2Init;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up for the user tests: the app's own init (which points Parse at the local parse-server),
 * a loaded (empty) content model, nobody logged in; plus users made on the server and a wait that
 * runs the main looper while Parse answers.
 */
public class ParseTestSupport {

    /** Nobody logged in, the app started. */
    public static void reset() {
        initApp();
        if (ParseUser.getCurrentUser() != null) ParseUser.logOut();
    }

    public static void initApp() {
        Galsalio2Init.init(RuntimeEnvironment.getApplication());
        ContentJSONModel model = new ContentJSONModel();
        model.bundles = new ArrayList<>();
        model.features = new ArrayList<>();
        model.categories = new ArrayList<>();
        model.storyIds = new ArrayList<>();
        model.groups = new ArrayList<>();
        GalsalioContext.getInstance().setContentModel(model);
    }

    /** A new user on the server, left logged in; the name is prefix plus a unique tail. */
    public static String signUp(String prefix) throws Exception {
        String name = newName(prefix);
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret1");
        user.setEmail(name + "@example.com");
        user.signUp();
        return name;
    }

    public static String newName(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1_000_000_000_000L, 36);
    }

    public static void logIn(String name) throws Exception {
        ParseUser.logIn(name, "secret1");
        initApp();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
