/*
 * Starts an activity the way Android would, chosen by the launch system property, and runs it
 * under Robolectric with native graphics. It then follows up to launch.steps activities that the
 * app starts. For each screen, settle runs the app's work and catches the next started activity,
 * and show prints the visible texts and writes a PNG of the screen to target/screens/.
 */
package com.galsalio.zoobecam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.zoobecam.ui.SplashRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (host side only): starts the manifest's launcher activity as Android does, follows the
 * activities the app starts, prints the texts on each screen and writes a PNG of it to
 * target/screens/. Run by the README's start command; -Dlaunch=URI or an activity class name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String arg = System.getProperty("launch", "");
        Intent intent;
        // A value with a colon is taken as a URI and viewed; for example "com.x.Foo" has no colon,
        // so it is taken as a class name.
        if (arg.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        } else if (!arg.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), arg);
        } else {
            // With no value, the intent is the app's own launcher intent, matched by category and
            // package.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // The view and launcher intents have no component; the first activity the package manager
        // returns is used, and none at all is an error.
        if (intent.getComponent() == null) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) throw new IllegalStateException("no activity answers " + intent);
            intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        }
        // Six screens by default; launch.steps changes the count.
        int steps = Integer.getInteger("launch.steps", 6);
        // The loop also ends early when settle returns null, meaning no screen was started within
        // the wait.
        for (int i = 0; i < steps && intent != null; i++) {
            Class<? extends Activity> cls;
            try {
                // A class missing from the classpath is printed, and the run ends without failing.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("MISSING: " + intent.getComponent().getClassName() + " is not in the build");
                return;
            }
            System.out.println("== " + cls.getName() + " " + intent);
            // setup takes the activity through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = controller.get();
            // Settle runs before show, so the screen includes what the app's background work
            // produced.
            Intent next = settle(activity);
            show(activity, i);
            intent = next;
        }
    }

    /** Lets the app's work run for a while (its threads talk to the local servers). */
    private static Intent settle(Activity activity) throws InterruptedException {
        // Each screen waits 8000 ms at most by default; launch.wait changes the limit.
        long end = System.currentTimeMillis() + Long.getLong("launch.wait", 8000);
        while (System.currentTimeMillis() < end) {
            SplashRunner.idle(); // the main looper, and the services the app starts, as Android runs them
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents with a component move the run on; any other started intent is dropped,
            // and polling goes on.
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("-- texts on " + activity.getClass().getSimpleName() + ":" + texts);
        // At least 1 pixel each way, because createBitmap rejects a width or height of 0, which an
        // unlaid-out view can have.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The step number orders the files and keeps separate screens of the same activity apart.
        File png = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- screen written to " + png);
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are not visible are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
