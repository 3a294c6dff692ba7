/*
 * Robolectric tests of the splash start. Each test clears the shared GalsalioContext and drives
 * GalsalioSplashActivity through SplashRunner, which idles the main looper and runs started
 * services until the splash starts an activity or finishes. One test checks that a launcher start
 * initializes the context and opens HomeActivity. Others check that a video row saved with a bare
 * media path is rewritten to a content URI, that an entry screen without context detours through
 * the splash and back, and that an unknown target ends with a result. The last test checks that
 * unparsable shop data reaches the loader's error callback.
 */
package com.galsalio.zoobecam.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galsalio.sdk.content.ContentLoader;
import com.galsalio.sdk.content.IContentLoader;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.ui.base.BaseEntryPointActivity;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (J1), the data hotfix of the start (J35) and the splash services other screens use
 * (J37), against the app server stand-in and parse-server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalsalioSplashActivityTest {

    @Before
    public void setUp() {
        GalsalioContext.clearInstance();
    }

    /** Starts the splash with launch and returns what it starts next (for other screens' tests). */
    public static Intent runSplash(Intent launch) throws InterruptedException {
        // Delegates to SplashRunner, which forgets the services of earlier runs first, so each
        // caller gets a fresh start.
        return SplashRunner.runSplash(launch);
    }

    @Test
    public void launcherLoadsTheShopAndOpensHome() throws Exception {
        Intent next = SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GalsalioContext.isInitialized());
        assertFalse(GalsalioContext.getInstance().getContentModel().bundles.isEmpty());
        // Checks that the switches were filled during the start, not just created.
        assertTrue(GalsalioContext.getInstance().getConfiguration().getGalsalioSwitches().initialized);
    }

    @Test
    public void startFixesVideoRowsOfRelease302() throws Exception {
        Uri videos = GalsalioTable.Video.getContentUri(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        row.put(GalsalioTable.Video.KEY_VIDEO_ID, "hotfix302");
        // A local path without a scheme; the start is expected to rewrite it into a content URI,
        // which the loop below waits for.
        row.put(GalsalioTable.Video.KEY_VIDEO_LOCAL, "/external/video/media/7");
        row.put(GalsalioTable.Video.KEY_SAVE_STATE, "YES");
        RuntimeEnvironment.getApplication().getContentResolver().insert(videos, row);

        // A plain MAIN intent without the launcher category is enough to run the data fix.
        SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN));

        // The rewrite may finish after the splash has moved on, so the row is read every 50 ms for
        // up to 10 seconds, stopping as soon as it starts with "content:".
        long end = System.currentTimeMillis() + 10000;
        String localUri = null;
        while (System.currentTimeMillis() < end) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(videos,
                    new String[]{GalsalioTable.Video.KEY_VIDEO_LOCAL}, "hash = ?", new String[]{"hotfix302"}, null)) {
                c.moveToFirst();
                localUri = c.getString(0);
            }
            if (localUri.startsWith("content:")) break;
            Thread.sleep(50);
        }
        assertEquals("content://media/external/video/media/7", localUri);
    }

    @Test
    public void entryScreenWithoutContextGoesThroughTheSplashAndBack() throws Exception {
        final AtomicBoolean initDone = new AtomicBoolean();
        // Records whether the context's init listener fires during the detour through the splash.
        GalsalioContext.addInitListener(() -> initDone.set(true));

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Built without an initialized context, HomeActivity starts the splash instead and names
        // itself in ACTIVITY_CLASS_NAME so the splash can return to it.
        Intent reload = shadowOf(home).getNextStartedActivity();
        assertEquals(GalsalioSplashActivity.class.getName(), reload.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), reload.getStringExtra(BaseEntryPointActivity.ACTIVITY_CLASS_NAME));

        Intent back = SplashRunner.runSplash(reload);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(initDone.get());
        // Removes the listener so that later tests do not touch this test's flag.
        GalsalioContext.addInitListener(null);
    }

    @Test
    public void reloadForAnUnknownScreenReturnsAResultInstead() throws Exception {
        Intent reload = new Intent().putExtra(BaseEntryPointActivity.RELOAD_FROM_BASEENTRYPOINTACTIVITY, true)
                .putExtra(BaseEntryPointActivity.ACTIVITY_CLASS_NAME, "com.galsalio.NoSuchScreen");
        // This test builds the splash directly instead of calling runSplash, so services from
        // earlier tests are forgotten by hand.
        SplashRunner.reset();
        Activity splash = Robolectric.buildActivity(GalsalioSplashActivity.class, reload).setup().get();
        // A null intent means the splash finished without starting a screen, since the named class
        // does not exist; it sets RESULT_OK instead.
        assertNull(SplashRunner.awaitNext(splash));
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void shopDataThatDoesNotParseIsReportedAsAnError() {
        Context app = RuntimeEnvironment.getApplication();
        // A loader built on its own, outside the splash, with its own shared preferences file
        // named "content".
        ContentLoader loader = new ContentLoader(new NetworkBroadcastInterface(app), app, app.getSharedPreferences("content", 0));
        final List<String> heard = new ArrayList<>();
        IContentLoader.IContentLoadListener listener = new IContentLoader.IContentLoadListener() {
            @Override public void onContentUpdateProgress(ContentLoader.ContentLoadStep step, String detail) {}
            @Override public void onContentUpdated() { heard.add("updated"); }
            @Override public void onContentUpdateError(NetworkError error) { heard.add("error"); }
        };
        loader.setListener(listener);
        loader.startContentService();

        // Feeds text that is not JSON straight into the shop data handler.
        loader.onShopData("not json");
        // Waits until the listener hears anything at all; the list must then hold exactly one
        // error and no update.
        ParseTestSupport.await(() -> !heard.isEmpty());
        assertEquals(Collections.singletonList("error"), heard);
        loader.stopContentService();
    }
}
