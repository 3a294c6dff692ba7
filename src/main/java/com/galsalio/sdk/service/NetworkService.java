/*
 * Runs an Android service that owns the server connection, a connectivity receiver and a job
 * manager, and dispatches intent actions to them. The first start intent that carries a
 * NetworkConfig builds these three objects; until then every action is ignored. Each later start
 * intent is routed by its action string to a shop request, a job command or a video update or
 * publish call, and in-process clients can reach the same methods through the binder. Every server
 * event goes first to the job manager and is then rebroadcast locally. onDestroy tears the objects
 * down, and a global IntentReceiver can stop the service.
 */
package com.galsalio.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.ServerInterface;
import com.galsalio.sdk.network.ServerInterfaceImpl;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEventListener;
import com.galsalio.sdk.network.receivers.ConnectivityReceiver;
import com.galsalio.sdk.receivers.IntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService extends Service
        implements NetworkEventListener, IntentReceiver.IntentListener, NetworkServiceInterface {

    private static final String TAG = "NetworkService";

    public static final String ACTION_GET_SHOP_VERSION = "com.galsalio.sdk.service.ACTION_GET_SHOP_VERSION";
    public static final String ACTION_GET_SHOP         = "com.galsalio.sdk.service.ACTION_GET_SHOP";
    public static final String ACTION_PROCESS          = "com.galsalio.sdk.service.ACTION_PROCESS";
    public static final String ACTION_CANCEL           = "com.galsalio.sdk.service.ACTION_CANCEL";
    public static final String ACTION_FINISH           = "com.galsalio.sdk.service.ACTION_FINISH";
    public static final String ACTION_VIDEO_UPDATE     = "com.galsalio.sdk.service.ACTION_VIDEO_UPDATE";
    public static final String ACTION_VIDEO_PUBLISH    = "com.galsalio.sdk.service.ACTION_VIDEO_PUBLISH";
    
    public static final String EXTRA_VIDEO_ID          = "videoId";
    public static final String EXTRA_VIDEO_DATA        = "meta";
    public static final String EXTRA_USE_WATERMARK     = "useWatermark";
    public static final String EXTRA_VIDEO_CATEGORY    = "categoryId";
    public static final String EXTRA_VIDEO_PUBLIC      = "publish";

    /**
     * Compile-time true, so onNetworkEvent always sends the local broadcast.
     */
    public static final boolean USE_LOCAL_BROADCAST_MANAGER = true;

    private IntentReceiver globalReceiver;
    private ServerInterfaceImpl serverImpl;
    private ConnectivityReceiver connReceiver;
    private JobManager jobManager;
    /**
     * Hands the service object itself to in-process clients that bind, giving them direct access
     * to the NetworkServiceInterface methods.
     */
    private NetworkServiceBinder binder = new NetworkServiceBinder();

    public class NetworkServiceBinder extends Binder {
        public NetworkService getService() {
            return NetworkService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + "action=" + intent.getAction());

        // Any start intent may carry a config, but only the first one, seen while nothing is
        // started, has an effect, because startService ignores later ones.
        NetworkConfig conf = intent.getParcelableExtra("com.galsalio.sdk.network.NetworkConfig");
        if (conf != null) {
            startService(this, conf);
        }

        // Actions are checked only after a start, so an action intent sent before any config was
        // supplied does nothing.
        if (isServiceStarted() && intent.getAction() != null) {

            if (intent.getAction().equals(ACTION_GET_SHOP)) {
                getShopData();
            }
            if (intent.getAction().equals(ACTION_GET_SHOP_VERSION)) {
                getShopDataVersion();
            }
            if (intent.getAction().equals(ACTION_PROCESS)) {
                String videoId       = intent.getStringExtra(EXTRA_VIDEO_ID);
                // Watermarking defaults to on when the extra is missing.
                boolean useWatermark = intent.getBooleanExtra(EXTRA_USE_WATERMARK, true);
                processJob(videoId, useWatermark);
            }
            if (intent.getAction().equals(ACTION_CANCEL)) {
                cancelJob();
            }
            if (intent.getAction().equals(ACTION_FINISH)) {
                finishJob();
            }
            if (intent.getAction().equals(ACTION_VIDEO_UPDATE)) {
                String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
                try {
                    // Metadata arrives as a JSON string; if it cannot be parsed, the update is
                    // logged and skipped, not sent.
                    JSONObject video = new JSONObject(intent.getStringExtra(EXTRA_VIDEO_DATA));
                    updateVideo(videoId, video);
                } catch (JSONException e) {
                    Log.e(TAG, "Bad value for updateVideo json object - could not parse json - " + e.toString());
                }
            }
            if (intent.getAction().equals(ACTION_VIDEO_PUBLISH)) {
                String videoId    = intent.getStringExtra(EXTRA_VIDEO_ID);
                // The category id is read from the EXTRA_VIDEO_CATEGORY key, so senders must put it
                // there.
                String categoryId = intent.getStringExtra(EXTRA_VIDEO_CATEGORY);
                // A missing flag publishes the video as not public.
                boolean isPublic  = intent.getBooleanExtra(EXTRA_VIDEO_PUBLIC, false);
                publishVideo(videoId, categoryId, isPublic);
            }
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        globalReceiver = new IntentReceiver();
        globalReceiver.setListener(this);
        // Registered for the whole service lifetime so that the close callbacks below can stop the
        // service even before a server exists.
        registerReceiver(globalReceiver, IntentReceiver.getFilter());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (globalReceiver != null) {
            globalReceiver.removeListener(this);
            unregisterReceiver(globalReceiver);
        }
        // Runs after the global receiver is removed; it is a no-op for parts that were never
        // created.
        destroyServer();
    }

    /**
     * Unregisters the ConnectivityReceiver and destroys
     * the JobManager and the server interface.
     */
    private void destroyServer() {
        // Each part is released only if it exists, which allows this to run when startService was
        // never called.
        if (connReceiver != null) {
            connReceiver.setListener(null);
            unregisterReceiver(connReceiver);
        }
        if (jobManager != null) {
            jobManager.destroy();
        }
        if (serverImpl != null) {
            serverImpl.removeListener(this);
            serverImpl.destroy();
        }
        // Nulling serverImpl makes isServiceStarted false again, so a later config could rebuild
        // everything.
        jobManager   = null;
        serverImpl   = null;
        connReceiver = null;
    }

    /**
     * Returns null before the first config and after destroy.
     */
    public ServerInterface getServerInterface() {
        return serverImpl;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    @Override
    public void onForceClose() {
        stopSelf();
    }

    @Override
    public void onReleaseAudio() {}

    @Override
    public void onCloseService() {
        Log.i(TAG, "onCloseService");
        stopSelf();
    }

    @Override
    public void onNetworkEvent(NetworkEvent.EventType eventType, NetworkEvent data) {
        // The job manager sees each event before any broadcast receiver does.
        if (jobManager != null) {
            jobManager.onNetworkEvent(eventType, data);
        }
        if (USE_LOCAL_BROADCAST_MANAGER) {
            Intent intent = new Intent(NetworkBroadcastInterface.ACTION_NETWORK);
            // The event object travels as an intent extra under the key EXTRA_EVENT, to receivers
            // of NetworkBroadcastInterface.ACTION_NETWORK.
            intent.putExtra("EXTRA_EVENT", data);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private boolean isServiceStarted() {
        return serverImpl != null;
    }

    //
    // Service control interface
    //

    @Override
    public void startService(Context context, NetworkConfig config) {
        // Idempotent: when a server already exists the new config is ignored, even if it differs.
        if (!isServiceStarted()) {
            serverImpl = new ServerInterfaceImpl(config);
            connReceiver = new ConnectivityReceiver(serverImpl);
            this.registerReceiver(connReceiver, ConnectivityReceiver.getIntentFilter());
            // The receiver and the job manager are both built on the same server instance, and
            // this service subscribes to its events last, once everything is wired.
            jobManager = new JobManager(this, serverImpl);
            serverImpl.addListener(this);
        }
    }

    @Override
    public void processJob(String videoId, boolean useWatermark) {
        // No started check here, so the service must be started before a job call, as
        // onStartCommand ensures.
        getJobManager().startJob(
            this,
            videoId,
            useWatermark
            );
    }

    @Override
    public void cancelJob() {
        getJobManager().cancelJob();
    }

    @Override
    public void finishJob() {
        getJobManager().finishJob();
    }

    @Override
    public void addListener(INetworkEventListener listener) {
        if (serverImpl != null) serverImpl.addListener(listener);
    }

    @Override
    public void removeListener(INetworkEventListener listener) {
        if (serverImpl != null) serverImpl.removeListener(listener);
    }

    @Override
    public void getShopDataVersion() {
        // Unlike updateVideo and publishVideo this has no null check, so a direct caller needs a
        // started service.
        serverImpl.getShopDataVersion();
    }

    @Override
    public void getShopData() {
        serverImpl.getShopData();
    }

    @Override
    public void updateVideo(String videoId, JSONObject metaData) {
        // Silently does nothing before the service is started.
        if (serverImpl != null) {
            serverImpl.updateVideo(videoId, metaData);
        }
    }

    @Override
    public void publishVideo(String videoId, String categoryId, boolean isPublic) {
        if (serverImpl != null) {
            serverImpl.publishVideo(videoId, categoryId, isPublic);
        }
    }
}
