package com.galsalio.zoobecam;

import android.app.Application;
import android.os.AsyncTask;

import com.galsalio.android.recorder.RecorderManager;
import com.galsalio.android.recorder.VoiceSource;
import com.galsalio.sdk.chat.ChatClient;
import com.galsalio.sdk.content.iab.BillingManagerImpl;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabase;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.Parse;
import com.parse.ParseUser;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/**
 * The application object of every test (robolectric.properties; the app declares none of its own).
 * Robolectric gives each test a new app and data folder but keeps static fields and threads between
 * the tests of a sandbox. So each test starts here as a fresh install does: no databases of an old
 * data folder, no chat client, video bus, billing manager or recorder of old screens, nobody logged in to
 * Parse. And the background tasks a test leaves may end before its main looper is dropped, so that
 * their results don't reach the screens of the next test. The microphone is a quiet one that,
 * like a device's, makes a read wait for its samples (Robolectric's answers at once, so a record
 * screen's thread would flood the main looper); tests that need a voice set their own.
 */
public class HostApplication extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        ShadowAudioRecord.setSource(new VoiceSource(0));
        ReflectionHelpers.setStaticField(VideoDatabase.class, "INSTANCE", null);
        OpenHelperManager.setHelper(null);
        ReflectionHelpers.setStaticField(VideoEventBus.class, "bus", null);
        ReflectionHelpers.setStaticField(BillingManagerImpl.class, "INSTANCE", null);
        // a record screen's recorder stops on its own thread and reports it on the main looper,
        // which may be an old test's by then
        ReflectionHelpers.setStaticField(RecorderManager.class, "SINGLETON", null);
        ChatClient.getInstance().deinit();
        ChatClient.clearInstance();
        // a save of the logged-in user that is still running logs that user in again when it ends
        if (awaitParse() && ParseUser.getCurrentUser() != null) ParseUser.logOut();
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        awaitIdle(AsyncTask.THREAD_POOL_EXECUTOR);
        // The start's sync of the Parse user and the unlock tasks runs on a thread of its own
        // (GalsalioContext.syncParseUser); its queries end, and post their answers, in this test.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().matches(GalsalioContext.class.getName() + "\\$\\d+") && frame.getMethodName().equals("run")) {
                    try {
                        thread.getKey().join(10000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    break;
                }
            }
        }
        awaitParse();
    }

    /** Waits for the Parse requests under way; false while Parse is not initialized. */
    private static boolean awaitParse() {
        if (!ReflectionHelpers.<Boolean>callStaticMethod(Parse.class, "isInitialized")) return false;
        awaitIdle(ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                Parse.class.getClassLoader(), "com.parse.ParseRequest"), "NETWORK_EXECUTOR"));
        awaitIdle(Task.BACKGROUND_EXECUTOR);
        return true;
    }

    private static void awaitIdle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
