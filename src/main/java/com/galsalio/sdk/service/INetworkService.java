/*
 * Runs the network layer as an Android service, holding a server interface, a connectivity
 * receiver and a job manager that stay null until an intent carrying a NetworkConfig extra
 * arrives. Start intents are routed by action to job control, shop data requests or video update
 * and publish calls. Bound callers in the same process get the service instance through the binder
 * and call the same methods directly. Every network event from the server goes to the job manager
 * and is then re-sent as a local ACTION_NETWORK broadcast, which NetworkBroadcastInterface listens
 * for. A non-null serverImpl marks the service as started, and destroyServer resets it.
 */
package com.galsalio.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.ServerInterface;
import com.galsalio.sdk.network.ServerInterfaceImpl;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.receivers.ConnectivityReceiver;
import com.galsalio.sdk.receivers.IntentReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class INetworkService extends Service implements INetworkEventListener, IntentReceiver.IntentListener, NetworkServiceInterface {

    private static final String TAG = "NetworkService";

    public static final boolean USE_LOCAL_BROADCAST_MANAGER = true;

    /**
     * Action for initiating a request for updated shop listing
     */
    public static final String ACTION_GET_SHOP_VERSION = "com.galsalio.sdk.service.ACTION_GET_SHOP_VERSION";
    /**
     * These action and extra strings are the contract with NetworkBroadcastInterface, which builds
     * its intents from them, so renaming one changes both sides at once.
     */
    public static final String ACTION_GET_SHOP = "com.galsalio.sdk.service.ACTION_GET_SHOP";
    public final static String ACTION_PROCESS = "com.galsalio.sdk.service.ACTION_PROCESS";
    public final static String EXTRA_USE_WATERMARK = "useWatermark";
    public final static String EXTRA_VIDEO_ID = "videoId";
    public final static String ACTION_VIDEO_UPDATE = "com.galsalio.sdk.service.ACTION_VIDEO_UPDATE";
    public static final String ACTION_VIDEO_PUBLISH = "com.galsalio.sdk.service.ACTION_VIDEO_PUBLISH";
    public final static String EXTRA_VIDEO_DATA = "meta";
    public final static String EXTRA_VIDEO_CATEGORY = "categoryId";
    public final static String EXTRA_VIDEO_PUBLIC = "publish";
    public static final String ACTION_CANCEL = "com.galsalio.sdk.service.ACTION_CANCEL";
    public static final String ACTION_FINISH = "com.galsalio.sdk.service.ACTION_FINISH";

    /**
     * Returned from onBind; a local client casts it to reach this instance without going through
     * intents.
     */
    private NetworkServiceBinder binder = new NetworkServiceBinder();

    /**
     * The three fields below are created together in startService and cleared together in
     * destroyServer; between those calls they are either all set or all null.
     */
    private IntentReceiver globalReceiver;
    private ConnectivityReceiver connReceiver;
    private ServerInterfaceImpl serverImpl;
    private JobManager jobManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DefaultLogger.i(TAG, "Received start id " + startId + ": action=" + intent.getAction());

        // The extra key is the same literal that NetworkBroadcastInterface.startService writes.
        // Any intent carrying it may start the server parts, but once started a later config is
        // ignored because startService checks first.
        NetworkConfig networkConfig = intent.getParcelableExtra("com.galsalio.sdk.network.NetworkConfig");
        if (networkConfig != null) {
            startService(this, networkConfig);
        }
        // Until a config has arrived, every action is dropped here, because the handlers below
        // reach serverImpl or jobManager.
        if (!isServiceStarted()) {
            return START_NOT_STICKY;
        }

        // These checks are separate ifs rather than else-ifs, but an action equals only one
        // constant, so at most one branch runs.
        if (intent.getAction() != null) { // manifest intents
            if (intent.getAction().equals(ACTION_GET_SHOP)) {
                getShopData();
            }
            
            if (intent.getAction().equals(ACTION_GET_SHOP_VERSION)) {
                getShopDataVersion();
            }
            
            if (intent.getAction().equals(ACTION_PROCESS)) {
                String id = intent.getStringExtra(EXTRA_VIDEO_ID);
                // A missing extra means the job uses a watermark.
                boolean useWatermark = intent.getBooleanExtra(EXTRA_USE_WATERMARK, true);
                processJob(id, useWatermark);
            }
            if (intent.getAction().equals(ACTION_CANCEL)) {
                cancelJob();
            }
            if (intent.getAction().equals(ACTION_FINISH)) {
                finishJob();
            }

            if (intent.getAction().equals(ACTION_VIDEO_UPDATE)) {
                String id = intent.getStringExtra(EXTRA_VIDEO_ID);
                try {
                    // The sender stores the JSON as text via toString; a parse failure is logged
                    // and the update is skipped.
                    JSONObject json = new JSONObject(intent.getStringExtra(EXTRA_VIDEO_DATA));
                    updateVideo(id, json);
                } catch (JSONException e) {
                    DefaultLogger.e(TAG, "Bad value for updateVideo json object - could not parse json - " + e.toString());
                }
            }
            if (intent.getAction().equals(ACTION_VIDEO_PUBLISH)) {
                String id = intent.getStringExtra(EXTRA_VIDEO_ID);
                String categoryId = intent.getStringExtra(EXTRA_VIDEO_CATEGORY);
                boolean overrideFlag = intent.getBooleanExtra(EXTRA_VIDEO_PUBLIC, false);
                publishVideo(id, categoryId, overrideFlag);
            }
        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DefaultLogger.d(TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DefaultLogger.d(TAG, "onCreate");
        // This receiver is registered for the service's whole life, unlike connReceiver, which
        // exists only while the server parts do.
        globalReceiver = new IntentReceiver();
        globalReceiver.setListener(this);
        registerReceiver(globalReceiver, IntentReceiver.getFilter());
    }

    @Override
    public void onDestroy() {
        DefaultLogger.d(TAG, "onDestroy");
        if (globalReceiver != null){
            globalReceiver.removeListener(this);
            this.unregisterReceiver(globalReceiver);
        }
        destroyServer();
    }

    /**
     * Detaches the connectivity receiver first so it stops acting on the server, then destroys the
     * job manager, then unhooks this listener before destroying the server. Nulling the fields
     * afterwards makes isServiceStarted false, so a later config could start everything again.
     */
    private void destroyServer() {
        if (connReceiver != null) {
            connReceiver.setListener(null);
            this.unregisterReceiver(connReceiver);
        }
        if (jobManager != null) {
            jobManager.destroy();
        }
        if (serverImpl != null) {
            serverImpl.removeListener(this);
            serverImpl.destroy();
        }

        jobManager = null;
        serverImpl = null;
        connReceiver = null;
    }

    public ServerInterface getServerInterface() {
        return serverImpl;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    @Override
    public void onForceClose() {
        // stopSelf leads to onDestroy, which releases the receivers and the server.
        stopSelf();
    }

    @Override
    public void onReleaseAudio() {
        // no audio
    }

    @Override
    public void onCloseService() {
        DefaultLogger.i(TAG, "onCloseService");
        stopSelf();
    }

    @Override
    public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent event) {
        // The job manager sees each event before local broadcast listeners do.
        if (jobManager != null) {
            jobManager.onNetworkEvent(type, event);
        }
        Intent intent = new Intent(NetworkBroadcastInterface.ACTION_NETWORK);
        // NetworkBroadcastInterface reads this extra back with getParcelableExtra and passes it to
        // its single listener.
        intent.putExtra(NetworkBroadcastInterface.EXTRA_EVENT, event);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isServiceStarted() {
        return serverImpl != null;
    }

    /**
     * Only the first call with the service stopped does anything. The connectivity receiver wraps
     * the new server, and this service subscribes to server events last, after the job manager
     * exists to receive them.
     */
    @Override
    public void startService(Context context, NetworkConfig networkConfig) {
        if (!isServiceStarted()) {
            serverImpl = new ServerInterfaceImpl(networkConfig);
            connReceiver = new ConnectivityReceiver(serverImpl);
            registerReceiver(connReceiver, ConnectivityReceiver.getIntentFilter());
            jobManager = new JobManager(this, serverImpl);
            serverImpl.addListener(this);
        }
    }

    /**
     * Job calls go through getJobManager, so they rely on startService having run first.
     */
    @Override
    public void processJob(String id, boolean watermark) {
        getJobManager().startJob(this, id, watermark);
    }

    @Override
    public void cancelJob() {
        getJobManager().cancelJob();
    }

    @Override
    public void finishJob() {
        getJobManager().finishJob();
    }

    /**
     * Before the service is started, listener changes are silently ignored rather than queued.
     */
    @Override
    public void addListener(INetworkEventListener listener) {
        if (serverImpl != null) {
            serverImpl.addListener(listener);
        }
    }

    @Override
    public void removeListener(INetworkEventListener listener) {
        if (serverImpl != null) {
            serverImpl.removeListener(listener);
        }
    }
    
    @Override
    public void getShopDataVersion() {
        serverImpl.getShopDataVersion();
    }

    @Override
    public void getShopData() {
        serverImpl.getShopData();
    }
    
    @Override
    public void updateVideo(String mediaId, JSONObject json) {
        // Update and publish are dropped without notice when the server is not started.
        if (serverImpl != null) {
            serverImpl.updateVideo(mediaId, json);
        }
    }
    
    @Override
    public void publishVideo(String mediaId, String categoryId, boolean override) {
        if (serverImpl != null) {
            serverImpl.publishVideo(mediaId, categoryId, override);
        }
    }

    /**
     * Local bind handle whose getService returns the enclosing service itself.
     */
    public class NetworkServiceBinder extends Binder {
        public INetworkService getService() {
            return INetworkService.this;
        }
    }



}
