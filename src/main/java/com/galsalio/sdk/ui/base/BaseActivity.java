/*
 * Base activity for SDK screens. On create it locks phone-sized devices to portrait (except the
 * full-screen preview), requests transition animations, caches the launching intent and builds a
 * permissions controller. That controller is registered on the GalsalioContext bus from onStart
 * until onStop, and tracker start, resume, pause and stop calls are forwarded only while the
 * context is initialized. It also provides error dialogs that report an Adjust alert event,
 * navigation helpers that go through the context's nav controller, and a flow-origin lookup read
 * from the cached intent, which onNewIntent replaces so later reads see the newest extras.
 */
package com.galsalio.sdk.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.localytics.android.Localytics;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.controller.INavController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.receivers.IntentReceiver;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.ui.video.PreviewActivityFullscreen;
import com.galsalio.sdk.utils.MaterialAnimations;
import com.galsalio.sdk.utils.NetworkUtils;
import com.galsalio.sdk.utils.permissions.PermissionsController;

/**
 * Shared base for SDK screens. It keeps the latest intent and keeps the permissions controller on
 * the bus between onStart and onStop. Tracker lifecycle calls are made only when GalsalioContext is
 * initialized.
 */
public class BaseActivity extends MenuComponentActivity implements IntentReceiver.IntentListener {
    private static final String TAG = DefaultLogger.makeLogTag(BaseActivity.class);

    /**
     * Extra key read by getFlowOrigin, with the ORIGIN_* values below as its expected contents; an
     * absent extra reads as 0, which matches none of them.
     */
    public static final String EXTRA_FLOW_ORIGIN_ACTIVITY = "EXTRA_FLOW_ORIGIN_ACTIVITY";
    public static final int ORIGIN_CAROUSEL = 1;
    public static final int ORIGIN_VIDEOLIST = 2;
    public static final int ORIGIN_STORYPICKER = 3;
    public static final int ORIGIN_CLONE_PN = 4;

    /**
     * Set false in onCreate and true before super.onDestroy, so isUiDestroyed lets late callbacks
     * tell that the screen is gone.
     */
    private boolean mIsUiDestroyed = false;
    /**
     * Taken from getIntent() in onCreate and replaced in onNewIntent; it is null until onCreate
     * has run.
     */
    private Intent mCurrentIntent;
    /**
     * Built in onCreate so the same instance exists for onStart to register and onStop to
     * unregister on the bus.
     */
    private PermissionsController mPermissionsController;

    public GalsalioContext getApp() {
        return GalsalioContext.getInstance();
    }

    public GalsalioConfiguration getConfig() {
        return getApp().getConfiguration();
    }

    protected INavController getNavigation() {
        return GalsalioContext.getInstance().getNavController();
    }

    protected void stopService() {
        DefaultLogger.i(TAG, "stopService");
        // The service is not stopped directly: a close action is broadcast and left to whichever
        // receiver handles it.
        Intent serviceIntent = new Intent("com.galsalio.intent.action.CLOSE_SERVICE");
        sendBroadcast(serviceIntent);
    }

    protected void showErrorDialog(ErrorMessage error, DialogInterface.OnClickListener onClickListener) {
        showErrorDialog(this, error, onClickListener);
    }

    protected void showErrorDialog(ErrorMessage error) {
        showErrorDialog(this, error, null);
    }

    /**
     * Static so any Activity can use it. Nothing is shown when the activity is null or already
     * finishing.
     */
    public static void showErrorDialog(Activity activity, ErrorMessage error, DialogInterface.OnClickListener onClickListener) {
        if (activity == null || activity.isFinishing()) return;

        AlertDialog.Builder dialog = error.getDialog(activity);
        // Without a listener the dialog keeps only the buttons ErrorMessage.getDialog built; with
        // one, a neutral OK button is added that calls it.
        if (onClickListener != null)
            dialog.setNeutralButton(ErrorMessage.DEFAULT_OK, onClickListener);
        // show() and the Adjust event share this try, so an exception from show() skips the
        // tracking call; the failure is logged, not rethrown.
        try {
            dialog.show();
            GalsalioContext.tracker().trackAdjust(AdjustEvent.ALERT_ERROR(error.getErrorCode(activity)));
        } catch (Exception e) {
            DefaultLogger.e(TAG, "Could not show error dialog! - ", e);
        }
    }

    protected void trackScreen(TrackingInfo.Screen screen) {
        GalsalioContext.tracker().sendView(screen.name());
    }

    protected boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    public Intent getCurrentIntent() {
        return mCurrentIntent;
    }

    protected boolean isUiDestroyed() {
        return mIsUiDestroyed;
    }

    // -------------------------------- Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // forcing portrait mode
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Tablets keep free rotation; on phones every screen except the full-screen video
            // preview is forced to portrait.
            if (!(this instanceof PreviewActivityFullscreen))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // requesting transition animation
        MaterialAnimations.requestTransitionsAnimations(this);

        // The orientation and transition requests above are made before super.onCreate, ahead of
        // any content a subclass sets.
        super.onCreate(savedInstanceState);

        mIsUiDestroyed = false;
        mCurrentIntent = getIntent(); // cache the current intent
        mPermissionsController = new PermissionsController(this);
    }

    @Override
    protected void onDestroy() {
        mIsUiDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Tracker calls are skipped entirely while the context is not initialized.
        if (GalsalioContext.isInitialized()) {
            GalsalioContext.tracker().onActivityStart(this);
        }

        try {
            // A failed registration is logged and swallowed for these two exception types, so
            // super.onStart is still reached.
            if (GalsalioContext.getInstance() != null)
                GalsalioContext.getInstance().getBusInstance().register(mPermissionsController);
        } catch (NullPointerException | IllegalArgumentException ignored) {
            DefaultLogger.e(TAG, ignored);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (GalsalioContext.isInitialized()) {
            GalsalioContext.tracker().onActivityStop(this);
        }

        try {
            // Mirrors onStart with the same controller instance; the same two exception types are
            // logged so super.onStop still runs.
            GalsalioContext.getInstance().getBusInstance().unregister(mPermissionsController);
        } catch (NullPointerException | IllegalArgumentException ignored) {
            DefaultLogger.e(TAG, ignored);
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (GalsalioContext.isInitialized()) {
            GalsalioContext.tracker().onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (GalsalioContext.isInitialized()) {
            GalsalioContext.tracker().onActivityPause(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Localytics receives the new intent before it becomes the activity's current intent.
        Localytics.onNewIntent(this, intent);

        // Both setIntent and the cached field are updated, so getIntent() and getFlowOrigin both
        // see the new extras.
        setIntent(intent);
        mCurrentIntent = intent;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops the whole Galsalio cache; later reads must tolerate an empty cache.
        GalsalioCacheManager.getInstance().getGalsalioCache().clearCache();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.v(TAG, "onBackPressed");
    }

    @Override
    public void onTopMenuItemSelected(int itemId) {
        // Top-menu selections are handed to the nav controller along with this activity.
        getNavigation().handleMenuItem(this, itemId);
    }


    // -------------------------------- Activity Lifecycle


    // IntentListener
    @Override
    public void onForceClose() {
        // A force-close request from IntentReceiver exits the SDK the same way as exitGalsalio.
        exitGalsalio();
    }

    /**
     * No-op here; subclasses override it to react.
     */
    @Override
    public void onReleaseAudio() {

    }

    @Override
    public void onCloseService() {

    }

    // -------------------------------- navigation

    public void exitGalsalio() {
        // Broadcasts the close action, returns RESULT_CANCELED with an empty intent to the caller,
        // then finishes.
        stopService();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void goToBundleScreen(int bundleId, int actionAfterPurchase) {
        DefaultLogger.d(TAG, "Going To Bundle Screen");
        MaterialAnimations.launchActivityWithTransition(this, getNavigation().getShopDetailIntent(this, bundleId, actionAfterPurchase));
    }

    public void goToTouWebpage() {
        // The terms-of-use address comes from a string resource; startActivity throws
        // ActivityNotFoundException if no app handles ACTION_VIEW for it.
        String touUrl = getResources().getString(R.string.galsalio_tou_url);
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(touUrl));
        startActivity(browserIntent);
    }

    // -------------------------------- flow origin

    /**
     * Returns where in the UI the user started the current flow.
     */
    public int getFlowOrigin() {
        // For example, an intent carrying the extra 2 yields ORIGIN_VIDEOLIST; a null intent or a
        // missing extra yields 0.
        Intent i = getCurrentIntent();
        return (i != null) ? i.getIntExtra(EXTRA_FLOW_ORIGIN_ACTIVITY, 0) : 0;
    }

    /**
     * ReturnToOrigin
     * go back to user entry point.
     */
    public void returnToFlowOrigin() {
        Intent intent = getNavigation().getHomeIntent(this);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing home activity in the
        // task instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MaterialAnimations.launchActivityWithTransition(this, intent);
    }

    /**
     * Returns true when the content model is unusable and shows an error dialog whose button
     * finishes this activity, so callers should stop their setup on true. A null model logs
     * "missing content"; a model whose categories list is null or empty logs "missing categories".
     */
    protected boolean checkForMissingContent() {
        ContentJSONModel model = getApp().getContentModel();
        if (model == null || model.categories == null || model.categories.size() == 0) {
            String msg = "Cannot display shop - missing content";
            if (model != null)
                msg = "Cannot display shop - missing categories";
            // The exception is never thrown; it only gives the log entry a stack trace.
            DefaultLogger.e(TAG, msg, new IllegalStateException(msg));
            showErrorDialog(ErrorMessage.CONTENT_MISSING, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseActivity.this.finish();
                }
            });
            return true;
        }
        return false;
    }
}
