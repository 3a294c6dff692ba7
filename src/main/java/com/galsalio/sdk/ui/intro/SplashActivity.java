/*
 * Runs the app's startup load behind a splash screen and then hands off to the next activity.
 * loadAppData starts the network service, then either shows a no-connection error or shows
 * progress, starts the slow-connection timer and starts AppDataLoader, which reports back through
 * onLoadProgress, onLoadWarning, onLoadError, onLoadCancelled and onLoadComplete. A completed load
 * stores the content in GalsalioContext, seeds the bundle order and asks VideoDatabaseHelper for
 * the job; onJob then tracks the launch and calls exitSplashScreen, which starts mLaunchIntent or
 * finishes with a result code. Network events configure feature switches on authentication and
 * show the load error on failure. Subclasses supply the progress UI and should call
 * setDefaultLaunchIntent before loading finishes.
 */
package com.galsalio.sdk.ui.intro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.config.GalsalioConfiguration;
import com.galsalio.sdk.content.AppStatePersistence;
import com.galsalio.sdk.controller.AppDataLoader;
import com.galsalio.sdk.controller.ReferralTracker;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.service.INetworkServiceInterface;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.sprites.AnimationDownloadReceiver;
import com.galsalio.sdk.switches.GalsalioSwitches;
import com.galsalio.sdk.tracker.AdjustEvent;
import com.galsalio.sdk.tracker.EventInfo;
import com.galsalio.sdk.tracker.TrackingInfo;
import com.galsalio.sdk.tracker.localytics.LocalyticsEvent;
import com.galsalio.sdk.tracker.localytics.LocalyticsScreen;
import com.galsalio.sdk.ui.base.BaseActivity;
import com.galsalio.sdk.utils.NetworkUtils;
import com.galsalio.sdk.utils.SendLogTask;
import com.galsalio.sdk.utils.TimerUtil;
import com.galsalio.sdk.video.VideoCloneHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity
    implements AppDataLoader.AppLoaderListener, VideoDatabaseHelper.IJobLoadCallback, INetworkEventListener
{
    private static final String TAG = DefaultLogger.makeLogTag(SplashActivity.class);

    /**
     * Shared-preferences key that records whether the SHOP_NO_GOOGLE_PLAY_ACCT warning has already
     * been shown.
     */
    private static final String EXTRA_GPS_WARNING = "GooglePlayStoreWarning";

    protected IProgressIndicator mProgressIndicator;
    /**
     * Activity started when loading succeeds; when null, exitSplashScreen finishes with RESULT_OK
     * or RESULT_CANCELED instead. Only setActionOnLoadComplete assigns it.
     */
    protected Intent mLaunchIntent;
    /**
     * Kept so onDestroy can cancel the load; it stays null when there was no network.
     */
    private AppDataLoader mAppLoader;

    // -- metrics
    private long mStartLoadTime;
    /**
     * Together with mStartLoadTime, gives the load duration sent to the tracker in onLoadComplete.
     */
    private long mDoneLoadTime;

    protected static final boolean SEND_LOGS_ENABLED = false;

    /**
     * Registered in loadAppData and unregistered in onDestroy; it is null when loadAppData took
     * the no-network path.
     */
    private AnimationDownloadReceiver mAnimationDownloader;

    /**
     * Becomes true when the slow-connection timer fires, just before the slow-connection dialog is
     * shown.
     */
    private boolean mSlowConnection = false;
    /**
     * Drives the slow-connection dialog. It is started in loadAppData and stopped by that dialog's
     * cancel button, by a load error, or when the activity is destroyed.
     */
    private final TimerUtil mSlowConnectionTimer = new TimerUtil(45000, 1);

    // -- network stuff
    private INetworkServiceInterface mNetworkServiceInterface;

    /**
     * Starts the network service and loads the app content.
     */
    protected void loadAppData()
    {
        // Listener registration comes before startService, so onNetworkEvent can receive the
        // authentication and error events from this interface.
        DefaultLogger.d(TAG, "loadAppData");

        GalsalioConfiguration config = GalsalioContext.getInstance().getConfiguration();

        mNetworkServiceInterface = new NetworkBroadcastInterface(this);
        mNetworkServiceInterface.addListener(this);
        mNetworkServiceInterface.startService(this, config.generateNetworkConfig());

        // With no network, none of the timer, receiver or loader is created, which is why
        // onDestroy null-checks them.
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            onLoadConnectionError();
        }
        else
        {
            // The start time is recorded only on this path; onLoadComplete subtracts it to get the
            // load time.
            mStartLoadTime = System.currentTimeMillis();

            try
            {
                // show progress
                showProgressDialog();

                setSlowConnectionTimer();

                mAnimationDownloader = new AnimationDownloadReceiver(this);
                mAnimationDownloader.registerReceiver();

                mAppLoader = new AppDataLoader();
                mAppLoader.setAnimationDownloader(mAnimationDownloader);

                // The loader gets a second interface instance; this activity is registered as a
                // listener only on the first one.
                INetworkServiceInterface serviceInterface = new NetworkBroadcastInterface(this);

                mAppLoader.loadContent(serviceInterface, this, this);
            }
            catch (IllegalStateException e)
            {
                // If any setup step throws IllegalStateException, the activity just finishes;
                // finish is wrapped so that a second failure is only logged.
                DefaultLogger.e(TAG, "Could not start app : ", e);

                try
                {
                    finish();
                }
                catch (Exception ex)
                {
                    DefaultLogger.e(TAG, ex);
                }

            }
        }
    }


    /**
     * When the timer fires, the callback marks the connection as slow and shows the dialog unless
     * the UI is already destroyed.
     */
    private void setSlowConnectionTimer()
    {
        mSlowConnectionTimer.startTimer(new TimerUtil.TimerCallback()
        {
            @Override
            public void onTimer(int count, boolean lastTime)
            {
                mSlowConnection = true;

                if (!isUiDestroyed())
                    showSlowConnectionError(ErrorMessage.START_SLOW_CONNECTION);
            }
        });
    }

    private void onLoadConnectionError()
    {
        EventInfo action = new EventInfo(TrackingInfo.SystemActions.error_connection);
        action.internalOnly = true;
        // The no-connection dialog's OK button leads to exitSplashScreen(false).
        showLoadError(ErrorMessage.START_NO_CONNECTION);
    }

    @Override
    public void onLoadComplete(ContentJSONModel contentModel)
    {
        DefaultLogger.d(TAG, "onLoadComplete");

        // Content that is null or has no categories or no bundles is handled as a load error:
        // nothing is stored and no job is loaded.
        if (contentModel == null || contentModel.categories.size() == 0 || contentModel.bundles.size() == 0)
        {
            DefaultLogger.e(TAG, "Content is missing; exiting.");
            onLoadError(ErrorMessage.CONTENT_MISSING);
            return;
        }

        hideProgressDialog();

        GalsalioContext.getInstance().setContentModel(contentModel);
        GalsalioContext.getInstance().syncParseUser();

        // --------- stats
        mDoneLoadTime = System.currentTimeMillis();
        // Divides as a double after adding 500 ms; for example, a 2300 ms load gives (2300 + 500)
        // / 1000 = 2.8 seconds.
        double timeToLoad = (double)(mDoneLoadTime - mStartLoadTime + 500)/1000;
        GalsalioContext.tracker().
                trackAdjust(AdjustEvent.LAUNCH(getConfig().generateNetworkConfig()));
        GalsalioContext.tracker().
                trackAdjust(AdjustEvent.LAUNCH_TIME.addTimingSeconds(timeToLoad));
        DefaultLogger.d("GAT", "timing parameters are " +
                TrackingInfo.Category.SYSTEM_EVENTS.toString() + " " +
                timeToLoad + " " + TrackingInfo.SystemActions.launch_stop_seconds.toString());

        // The bundle order is seeded before the job load starts.
        initBundleOrder(contentModel);

        // -------- Done loading content, start loading Job
        loadJob(contentModel);
    }

    /**
     * Writes a bundle order only when the stored one is empty, so an order saved earlier is kept.
     * The list holds, in content order, the bundles that pass shouldShowInBundleBar for the
     * configured user age and are not fixed-position.
     */
    private void initBundleOrder(ContentJSONModel content)
    {
        AppStatePersistence appState =  new AppStatePersistence(GalsalioContext.config().getSharedPrefs(this));

        if (appState.getBundleOrder().isEmpty())
        {
            List<CharBundle> bundleBarBundles = new ArrayList();

            for (CharBundle b : content.bundles)
            {
                if (b.shouldShowInBundleBar(GalsalioContext.config().getUserAge(this)) && !b.isFixedPosition())
                    bundleBarBundles.add(b);
            }

            appState.setBundleOrder(bundleBarBundles);
        }
    }

    /**
     * The result comes back through onJob, the IJobLoadCallback method of this activity.
     */
    protected void loadJob(ContentJSONModel contentModel)
    {
        VideoDatabaseHelper.getJobData(this, contentModel, this);
    }


    ////////////////////////////////////////////////////////////
    // -- IJobLoadCallback Implementation
    ////////////////////////////////////////////////////////////

    @Override
    public void onJob(JobCreator job)
    {
        DefaultLogger.d(TAG, "onJobLoaded - " + job);

        // With no saved job, a fresh JobCreator is used, so GalsalioContext always gets a non-null
        // job.
        if (job == null)
            job = new JobCreator();

        // set the current job
        GalsalioContext.getInstance().setJob(job);


        // Check referrer and track launch event
        checkReferrerAndtrackLaunchEvent();

        // The splash exits before onSplashExited runs, so that hook runs after startActivity and
        // finish have been called.
        exitSplashScreen(true);

        // hook to set any app init stuff after job is loaded
        GalsalioContext.getInstance().onSplashExited();

    }

    /**
     * A cancelled load exits without success: the activity finishes with RESULT_CANCELED, or just
     * finishes when a launch intent is set.
     */
    @Override
    public void onLoadCancelled()
    {
        long targetTime = System.currentTimeMillis();
        long loadTime = targetTime - mStartLoadTime;

        exitSplashScreen(false);
    }

    /**
     * The progress UI is hidden first; showLoadError then stops the slow-connection timer and
     * shows a dialog whose OK exits with failure.
     */
    @Override
    public void onLoadError(ErrorMessage error)
    {
        hideProgressDialog();
        showLoadError(error);

        long targetTime = System.currentTimeMillis();
        long loadTime = targetTime - mStartLoadTime;
    }

    /**
     * Goes through the overridden showErrorDialog, so the Google Play account warning appears at
     * most once, and loading is not stopped.
     */
    @Override
    public void onLoadWarning(ErrorMessage error)
    {
        showErrorDialog(error);
    }


    @Override
    public void onLoadProgress(AppDataLoader.LoadingStep step, int iteration, int iterationCount)
    {
        updateProgress(step, iteration, iterationCount);
    }


    ////////////////////////////////////////////////////////////
    // -- error dialogs
    ////////////////////////////////////////////////////////////

    protected void showLoadError(ErrorMessage errMsg)
    {
        // Stopping the timer first keeps the slow-connection dialog from appearing after the error
        // dialog.
        mSlowConnectionTimer.stopTimer();
        AlertDialog.Builder dlg = errMsg.getDialog(this);

        // ok button
        dlg.setNeutralButton(ErrorMessage.DEFAULT_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // exitSplashScreen(false) here finishes the activity; a launch intent is never
                // started from this button.
                exitSplashScreen(false);
            }
        });

        // send logs listener, not attached to the dialog
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendLogs();
            }
        };

        showErrorDialog(errMsg, dlg);
    }


    /**
     * The positive button only dismisses the dialog, so loading continues. The cancel button stops
     * the timer and finishes, and onDestroy then cancels the loader.
     */
    protected void showSlowConnectionError(ErrorMessage errMsg)
    {
        AlertDialog.Builder dlg = errMsg.getDialogNoButton(this);

        // keep trying
        dlg.setPositiveButton(ErrorMessage.DEFAULT_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // -- cancel loading
        dlg.setNegativeButton(R.string.galsalio_general_cancelbutton_text, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mSlowConnectionTimer.stopTimer();
                finish();
            }
        });

        showErrorDialog(errMsg, dlg);
    }


    /**
     * Nothing is shown while the activity is finishing. The error is tracked only after show()
     * returns, and any exception from either call is logged instead of thrown.
     */
    protected void showErrorDialog(ErrorMessage errMsg, AlertDialog.Builder errDlgBuilder)
    {
        if (!isFinishing())
        {
            try
            {
                errDlgBuilder.show();
                GalsalioContext.tracker().
                        trackAdjust(AdjustEvent.ALERT_ERROR(errMsg.getErrorCode(this)));
            }
            catch (Exception e)
            {
                DefaultLogger.e(TAG, "Could not show error dialog! - " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * SHOP_NO_GOOGLE_PLAY_ACCT is shown only once per stored preferences; the flag is written
     * before the dialog is shown. Every other error uses the message's default dialog each time.
     */
    @Override
    protected void showErrorDialog(ErrorMessage errMsg)
    {
        if (errMsg.equals(ErrorMessage.SHOP_NO_GOOGLE_PLAY_ACCT))
        {
            SharedPreferences prefs = GalsalioContext.getInstance().getConfiguration().getSharedPrefs(this);

            boolean isShown = prefs.getBoolean(EXTRA_GPS_WARNING, false);
            if (isShown)
                return; // exit early - this warning is only shown once

            // Otherwise mark it as shown
            prefs.edit().putBoolean(EXTRA_GPS_WARNING, true).apply();
        }

        showErrorDialog(errMsg, errMsg.getDialog(this));
    }


    /**
     * Kept so onDestroy can cancel a running log upload.
     */
    SendLogTask sendLogTask;

    // -- send logs
    private void sendLogs()
    {
        // Each call replaces the reference, so onDestroy cancels only the most recent task.
        sendLogTask = new SendLogTask(this, SendLogTask.DEFAULT_EMAIL);
        sendLogTask.execute();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        return super.dispatchTouchEvent(e);
    }


    /**
     * Stops the loader, the timer, the receiver and the log task before the superclass teardown.
     * Fields are null-checked because loadAppData may have returned early; the timer is final and
     * always exists.
     */
    @Override
    protected void onDestroy()
    {
        if (mAppLoader != null)
            mAppLoader.cancel();

        mSlowConnectionTimer.stopTimer();

        if (mAnimationDownloader != null)
            mAnimationDownloader.unregisterReceiver();

        if (sendLogTask != null)
            sendLogTask.cancel(false);

        super.onDestroy();
    }


    ////////////////////////////////////////////////////////////
    // -- NetworkEventListener Implementation
    ////////////////////////////////////////////////////////////

    @Override
    public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent event)
    {
        // optJSONObject returns null for a missing key and configureSwitches accepts nulls;
        // optString returns an empty string when profilePicBaseURL is missing. Event types other
        // than these two are ignored.
        if (type == NetworkEvent.EventType.ON_AUTHENTICATED)
        {
            configureSwitches(
                event.options.optJSONObject("switches"),
                event.options.optJSONObject("user_override"),
                event.options.optJSONObject("experiments"));

            // -- save user icon url host
            saveUserIconBaseURL(event.options.optString("profilePicBaseURL"));
        }
        else if (type == NetworkEvent.EventType.ON_ERROR)
        {
            // the error case is a catch all
            showLoadError(ErrorMessage.START_NO_CONNECTION);
        }
    }

    /**
     * An empty URL is logged and skipped; otherwise it is written with commit, which saves
     * synchronously.
     */
    private void saveUserIconBaseURL(String newUserPicBaseUrl)
    {
        if (newUserPicBaseUrl == null | newUserPicBaseUrl.length() == 0)
        {
            DefaultLogger.d(TAG, "User icon Base Url was not provided");
            return;
        }

        SharedPreferences pref = GalsalioContext.config().getSharedPrefs(getApplicationContext());
        pref.edit().putString("USER_ICON_BASE_URL_TAG", newUserPicBaseUrl).commit();
        DefaultLogger.d(TAG, "User icon Base Url was saved successfully");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        long targetTime = System.currentTimeMillis();
        long loadTime = targetTime - mStartLoadTime;
    }


    /**
     * The order of steps matters. Server values are applied per key, then a client override for
     * that key, then, for an experiment marked true, the switch's value at that point is masked.
     * After that come the values stored in the previous session, and finally the current value of
     * every switch is written back.
     */
    protected void configureSwitches(JSONObject switchJSON, JSONObject clientOverrideJSON, JSONObject expermientsJSON)
    {
    	DefaultLogger.d(TAG, "xsz configureSwitches - " + switchJSON + " - override=" + clientOverrideJSON );

        // Without a context instance there is nothing to configure, so no switches are changed and
        // nothing is stored.
        if (GalsalioContext.getInstance() == null)
            return;

        GalsalioSwitches switches = GalsalioContext.config().getGalsalioSwitches();

        String key = "";
        // A missing switches object skips only the server step; stored values are still loaded and
        // saved.
        if (switchJSON != null)
        {
            // Parse the Server Switches using KEY.
            Iterator<String> iter = switchJSON.keys();

            // A non-boolean value makes getBoolean throw, which ends the loop at that key and
            // skips checkLoggedInExperiment, while the stored-prefs steps below still run.
            try
            {
                while (iter.hasNext())
                {
                    key = iter.next();
                    boolean serverValue = switchJSON.getBoolean(key);
                    switches.setServerSwitch(key, serverValue);
                    DefaultLogger.d(TAG, "xsz setServerSwitch - " + key + "=" + serverValue);

                    if (clientOverrideJSON != null)
                        if (clientOverrideJSON.has(key))
                            switches.setClientOverridesServer(key, clientOverrideJSON.getBoolean(key));

                    // switch is an enabled experiment: mask it
                    if (expermientsJSON != null)
                    {
                        if (expermientsJSON.has(key))
                        {
                            if (expermientsJSON.getBoolean(key))
                            {
                                // The value is read after the server value and any client override
                                // are applied, so the mask keeps the overridden value.
                                boolean value = switches.getSwitch(key).getValue();
                                switches.setMaskedExperiment(key, value);
                            }
                        }
                    }
                }

                // set experiment settings
                switches.checkLoggedInExperiment(expermientsJSON);
            }
            catch (JSONException e)
            {
                DefaultLogger.e(TAG, e);
            }
        }

        SharedPreferences prefs = GalsalioContext.config().getSharedPrefs(this);

        // -- Retrieve previous Switches settings from shared prefs
        Map<String,?> keys = prefs.getAll();
        for(String k : keys.keySet())
        {
            if (k.startsWith("switch_"))
            {
                try
                {
                    // Removes the 7-character "switch_" prefix; for example, "switch_chat" becomes
                    // "chat".
                    key = k.substring(7);
                    boolean savedValue = prefs.getBoolean(k, false);
                    switches.setStoredValueFromPreviousSession(key, savedValue);
                    DefaultLogger.d(TAG, "xsz retreived switch from shared prefs - " + key + "=" + savedValue);
                }
                catch (Exception e1)
                {
                    DefaultLogger.e(TAG, "Could not get switch from shared preferences - " + k + " - " , e1);
                }
            }
        }

        // save settings in shared prefs
        SharedPreferences.Editor editor = prefs.edit();
        // The stored values were read above before this write, so
        // setStoredValueFromPreviousSession gets the values saved last time, not the ones being
        // saved now.
        Iterator<String> swEnumKeys = switches.getSwitchNames().iterator();
        while (swEnumKeys.hasNext())
        {
            key = swEnumKeys.next();
            editor.putBoolean("switch_" + key, switches.getValue(key));
            DefaultLogger.i(TAG, "xsz Save switch - " + switches.getSwitch(key).toString());
        }

        editor.commit();
        // Marked initialized only after the commit has finished.
        switches.initialized = true;
    }
    
    
    /**
     * With no launch intent, the caller receives RESULT_OK or RESULT_CANCELED. On success with a
     * launch intent, setFlags replaces any existing flags on mLaunchIntent itself with CLEAR_TOP
     * and then adds SINGLE_TOP. A failure with a launch intent just finishes.
     */
    protected void exitSplashScreen(boolean success)
    {
        if (mLaunchIntent == null)
        {
            setResult((success) ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
        else
        {
    		if (success)
        	{
    			Intent intent = mLaunchIntent;

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	            startActivity(intent);
	            finish();
        	}
	        else
	        {
	            finish();
	        }
        }
    }
    
    
    /**
     * A reload launch builds its target from the ACTIVITY_CLASS_NAME class name by reflection. A
     * missing name or an unknown class gives a null intent, so the exit falls back to returning a
     * result code.
     */
    protected void setDefaultLaunchIntent(Intent defaultIntent)
    {
        if (getIntent().getBooleanExtra("RELOAD_FROM_BASEENTRYPOINTACTIVITY", false))
        {
        	Intent outIntent = null;
        	String targetClassName = getIntent().getStringExtra("ACTIVITY_CLASS_NAME");
        	
        	if (targetClassName != null)
	        {
				try
				{
					outIntent = new Intent(this, Class.forName(targetClassName));
				}
				catch (ClassNotFoundException e)
				{
					outIntent = null;
				}            
	        }
        	setActionOnLoadComplete(outIntent, true);
        }
        else
        {
        	setActionOnLoadComplete(defaultIntent, false);
        }
    }


    /**
     * Stores the intent that exitSplashScreen reads.
     */
    private void setActionOnLoadComplete(Intent intent, boolean reloadComplete)
    {
        mLaunchIntent = intent;
    }




    ////////////////////////////////////////////////////////////
    // -- Progress Indicator
    ////////////////////////////////////////////////////////////
    public void updateProgress(AppDataLoader.LoadingStep currentStep, int iteration, int iterationCount)
    {
        // The default getProgressIndicator returns null, so progress is shown only when a subclass
        // supplies an indicator.
        if (getProgressIndicator() == null)
            return;

        DefaultLogger.i(TAG, "Loading Progress : " + currentStep.name());
        // Each fixed step maps to a fixed percentage, from 5 to 35 and then 100. Steps not listed
        // here leave the display unchanged.
        if (currentStep == AppDataLoader.LoadingStep.CONNECTING)
        {
            showProgress(getString(R.string.galsalio_loadprogress_server_connection), 5);
        }
        else if (currentStep == AppDataLoader.LoadingStep.CONTENT_VERSION_CHECK)
        {
            showProgress(getString(R.string.galsalio_loadprogress_server_version_check), 10);
        }
        else if (currentStep == AppDataLoader.LoadingStep.CONTENT_DOWNLOAD)
        {
            showProgress(getString(R.string.galsalio_loadprogress_server_downloading), 15);
        }
        else if (currentStep == AppDataLoader.LoadingStep.CONTENT_LOAD_FROM_DB)
        {
            showProgress(getString(R.string.galsalio_loadprogress_server_db_load), 20);

        }
        else if (currentStep == AppDataLoader.LoadingStep.CONTENT_SAVE_TO_DB)
        {
            showProgress(getString(R.string.galsalio_loadprogress_server_db_save), 25);

        }
        else if (currentStep == AppDataLoader.LoadingStep.IAB_CONNECT)
        {
            showProgress(getString(R.string.galsalio_loadprogress_billing_connection), 30);

        }
        else if (currentStep == AppDataLoader.LoadingStep.IAB_LOAD)
        {
            showProgress(getString(R.string.galsalio_loadprogress_billing_load), 35);

        }
        else if (currentStep == AppDataLoader.LoadingStep.BITMAP_LOAD)
        {
            // percentDone between 40-80
            int percentDone = interpolatePercent(40, 80, iteration, iterationCount);
            // The string is formatted with the current iteration and the total, and the percentage
            // moves from 40 toward 80.
            showProgress(String.format(getString(R.string.galsalio_loadprogress_bitmap_load), iteration, iterationCount), percentDone);
        }
        else if (currentStep == AppDataLoader.LoadingStep.ANIMATION_DOWNLOAD)
        {
            // percentDone between 85-95
            int percentDone = interpolatePercent(85, 95, iteration, iterationCount);
            // Uses the same formatted string as the bitmap step, with a percentage in the 85 to 95
            // band.
            showProgress(String.format(getString(R.string.galsalio_loadprogress_bitmap_load), iteration, iterationCount), percentDone);
        }
        else if (currentStep == AppDataLoader.LoadingStep.DONE)
        {
            showProgress(getString(R.string.galsalio_loadprogress_done), 100);
        }
    }


    /**
     * Uses integer math and multiplies before dividing, so small steps are not lost; for example,
     * (40, 80, 3, 10) gives 40 + 40 * 3 / 10 = 52. A count of zero returns stopRange.
     */
    private int interpolatePercent(int startRange, int stopRange, int iteration, int iterationCount)
    {
        if (iterationCount != 0)
        {
            int diff = stopRange - startRange;
            startRange = startRange + diff * iteration / iterationCount;
        }
        else
        {
            startRange = stopRange;
        }

        return startRange;
    }

    /**
     * Assumes a non-null indicator; the only caller checks this first.
     */
    private void showProgress(String title, int percentDone)
    {
        DefaultLogger.i(TAG, "notifyProgress " + title + " - " + percentDone + "%");
        getProgressIndicator().setProgress(percentDone);
        getProgressIndicator().setProgressText(title);
    }

    
    /**
     * Passes the progress value to the ProgressBar and the text to the TextView; reset and
     * setTitle have no effect.
     */
    public class LoadProgressIndicator implements IProgressIndicator
    {
        private TextView progressTextView;
        private ProgressBar progressBar;
        
        public LoadProgressIndicator(TextView textView, ProgressBar progressBar)
        {
            this.progressTextView = textView;
            this.progressBar = progressBar;
        }

        @Override
        public void reset()
        {
            
        }

        @Override
        public void setTitle(String title)
        {
            
        }

        @Override
        public void setProgress(int percentProgress)
        {
            progressBar.setProgress(percentProgress);
        }

        @Override
        public void setProgressText(String progressText)
        {
            progressTextView.setText(progressText);
        }        
    }

    // override
    protected void showProgressDialog()
    {

    }

    // override
    protected void hideProgressDialog()
    {

    }

    // override
    protected IProgressIndicator getProgressIndicator()
    {
        // This default has no indicator, which turns updateProgress into a no-op.
        return null;
    }

    /**
     * Because && binds tighter than ||, this is true when the extras hold a non-null "t" string or
     * when the intent carries a "com.parse.Data" string.
     */
    protected boolean comesFromPN()
    {
        // check the intent for push notification data
        Bundle extras = getIntent().getExtras();
        String pushStr = getIntent().getStringExtra("com.parse.Data");
        return extras != null && extras.getString("t") != null ||
                pushStr != null;
    }

    /**
     * checkReferralApp runs on the launch intent first; trackLaunchEvent then reads the clone
     * status and invite flag from the same ReferralTracker.
     */
    private void checkReferrerAndtrackLaunchEvent() {

        checkReferrer();
        trackLaunchEvent();

    }

    private void checkReferrer() {

        ReferralTracker rt = GalsalioContext.getInstance().getReferralTracker();
        rt.checkReferralApp(this, getIntent());

    }

    /**
     * The launch source is chosen in this order: URL when the clone status is OWNED or UNOWNED or
     * the user was invited, then NOTIFICATION when comesFromPN is true, and otherwise DEFAULT. The
     * splash screen view is tracked after the launch event.
     */
    private void trackLaunchEvent() {

        GalsalioContext galsalio = GalsalioContext.getInstance();
        String
            launchEnabled = LocalyticsEvent.LAUNCH_SOURCE.DEFAULT.name();

        // Receive status from Referral Tracker to determine bundle detail activation
        VideoCloneHelper.CloneBundleStatus cloneStatus = galsalio.getReferralTracker().getCloneStatus();
        if (cloneStatus == VideoCloneHelper.CloneBundleStatus.OWNED ||
                cloneStatus == VideoCloneHelper.CloneBundleStatus.UNOWNED ||
                galsalio.getReferralTracker().isGalsalioInvited())
        {
            // Came from LP Url
            launchEnabled = LocalyticsEvent.LAUNCH_SOURCE.URL.name();
        }
        else if (comesFromPN())
        {
            launchEnabled = LocalyticsEvent.LAUNCH_SOURCE.NOTIFICATION.name();
        }

        galsalio.getTracker().trackLocalytics( LocalyticsEvent.APP_LAUNCH(launchEnabled) );

        galsalio.getTracker().trackLocalytics(LocalyticsScreen.SPLASH());
    }
}
