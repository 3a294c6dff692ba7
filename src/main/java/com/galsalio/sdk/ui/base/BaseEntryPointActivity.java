/*
 * Entry-point base that holds back subclass setup until GalsalioContext is initialized. When the
 * context is ready in onCreate, onSafeCreate runs at once. Otherwise the saved state is kept, and
 * a splash activity whose class name comes from a string resource is started with the incoming
 * extras, a reload flag and this class's name. onStart runs the pending onSafeCreate once the
 * context is ready, then onSafeStart on every start while it stays ready. Because onCreate and
 * onStart are final, subclasses hook in only through the two abstract methods; dialog-themed
 * screens also get a listener that caps the window at 90% of the display.
 */
package com.galsalio.sdk.ui.base;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.logging.DefaultLogger;

import java.lang.reflect.Method;

/**
 * BaseEntryPointActivity
 * Runs the activity's setup only once GalsalioContext is initialized; otherwise the splash
 * activity is launched with the current extras and the name of this activity class.
 */
public abstract class BaseEntryPointActivity extends BaseActivity {
    private static final String TAG = DefaultLogger.makeLogTag(BaseEntryPointActivity.class);

    public static final String RELOAD_FROM_BASEENTRYPOINTACTIVITY = "RELOAD_FROM_BASEENTRYPOINTACTIVITY";
    public static final String ACTIVITY_CLASS_NAME = "ACTIVITY_CLASS_NAME";
    /**
     * Name of the string resource, not its value; the resource holds the splash activity's fully
     * qualified class name and is resolved with getIdentifier at runtime.
     */
    public static final String SPLASH_KEY = "splashActivityClass";

    /**
     * True once onSafeCreate has run, so the onStart path does not call it a second time.
     */
    private boolean mActivityInitiated = false;
    /**
     * Kept only on the splash path, so a deferred onSafeCreate in onStart gets the same bundle
     * onCreate received.
     */
    private Bundle mSavedInstanceState;

    /**
     * Runs once per instance, either from onCreate or from the first onStart after the context
     * becomes initialized.
     */
    protected abstract void onSafeCreate(Bundle savedInstanceState);

    /**
     * Called on every onStart, but only while GalsalioContext is initialized.
     */
    protected abstract void onSafeStart();

    // ------------------- entry states

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // let the super do its init first
        super.onCreate(savedInstanceState);

        DefaultLogger.i(TAG, "onCreate - safeToCreate=" + GalsalioContext.isInitialized() + "  activity=" + mActivityInitiated);

        if (isSafeToCreate()) {
            // ---- normal flow
            DefaultLogger.d(TAG, "calling onSafeCreate onCreate - " + getClass().getName());
            onSafeCreate(savedInstanceState);
            mActivityInitiated = true;

            // The theme id comes from reflection and is 0 when that fails, so a failed lookup
            // skips the dialog sizing.
            if (getThemeId() == R.style.Theme_Galsalio_Dialog) {
                getWindow().getDecorView().getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onGlobalLayout() {
                                // Runs on every global layout pass, so the size cap is applied
                                // again each time the window is laid out.
                                adjustDialog();
                            }
                        });
            }
        } else {
            // ---- splash re-entry flow
            DefaultLogger.d(TAG, "launching splash - " + getClass().getName());
            mActivityInitiated = false;
            mSavedInstanceState = savedInstanceState;

            String name = null;
            Class<?> clazz = null;
            Intent intent;
            try {
                // If the resource is missing, getIdentifier returns 0 and getString(0) throws
                // Resources.NotFoundException, which ends up in the catch below.
                name = getString(getResources().getIdentifier(
                        SPLASH_KEY, "string",
                        getPackageName()));

                clazz = Class.forName(name);
                if (clazz == null)
                    throw new IllegalStateException();
                intent = new Intent(this, clazz);
            } catch (Exception e) {
                // Any failure to resolve the splash class becomes an IllegalStateException that
                // aborts onCreate.
                throw new IllegalStateException("No splash activity class found! - name=" + name + " class?=" + (clazz != null) + " - " + e.toString());
            }

            Intent startedIntent = getCurrentIntent();
            // Copying the extras passes the original launch data on to the splash screen.
            if (startedIntent != null && startedIntent.getExtras() != null)
                intent.putExtras(startedIntent.getExtras());
            // This activity is not finished here; while the context stays uninitialized, its
            // onStart skips the subclass hooks.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(RELOAD_FROM_BASEENTRYPOINTACTIVITY, true); // has this activity already been initiated once.
            intent.putExtra(ACTIVITY_CLASS_NAME, getClass().getName()); // class to return to.
            startActivity(intent);
        }
    }

    private int getThemeId() {
        int themeId = 0;
        try {
            // getThemeResId is looked up on Context by reflection; any failure is printed and
            // leaves themeId at 0.
            Method method = Context.class.getMethod("getThemeResId");
            method.setAccessible(true);
            themeId = (Integer) method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return themeId;
    }

    private void adjustDialog() {
        Window window = getWindow();

        window.setGravity(Gravity.CENTER);

        // These sizes are read inside a layout callback, so they reflect the decor view as
        // actually laid out.
        int current_width = window.getDecorView().getWidth();
        int current_height = window.getDecorView().getHeight();

        WindowManager.LayoutParams params = window.getAttributes();

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();

        // For example, a 1080x1920 display gives caps of 972x1728; a decor view 1000 pixels wide
        // is set to width 972, while a height under 1728 stays as it is.
        int max_width = (int) (metrics.widthPixels * 0.9);
        int max_height = (int) (metrics.heightPixels * 0.9);

        if (current_width > max_width)
            params.width = max_width;

        if (current_height > max_height)
            params.height = max_height;

        window.setAttributes(params);
    }

    @Override
    protected final void onStart() {
        DefaultLogger.i(TAG, "onStart - context=" + GalsalioContext.isInitialized() + "  activity=" + mActivityInitiated);

        // Without an initialized context, both subclass hooks are skipped but super.onStart still
        // runs.
        if (GalsalioContext.isInitialized()) {
            // onCreate ran before the context was initialized, so the safe setup is still pending.
            if (!mActivityInitiated) {
                DefaultLogger.d(TAG, "calling safeCreate onStart - " + getClass().getName());
                onSafeCreate(mSavedInstanceState);
                mActivityInitiated = true;
            }

            DefaultLogger.d(TAG, "calling onStart - " + getClass().getName());
            onSafeStart();
        } else {
            DefaultLogger.d(TAG, "ignoring onStart - " + getClass().getName());
        }

        super.onStart();
    }

    // ---------------- helpers

    private boolean isSafeToCreate() {
        return GalsalioContext.isInitialized();
    }

    /**
     * True only when the context is initialized and onSafeCreate has already run for this
     * instance.
     */
    public boolean isSafeToRun() {
        return isSafeToCreate() && mActivityInitiated;
    }


    /**
     * Debug helper: schedules a relaunch of this class 500 ms ahead through AlarmManager, then
     * ends the process with System.exit, so the relaunch starts in a new process.
     */
    protected void debugSimulateAppRestart() {
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, getClass()), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(0);
    }

}
