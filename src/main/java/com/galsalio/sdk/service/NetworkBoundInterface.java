/*
 * Binds to NetworkService, forwards its calls, and relays network events from the service's server
 * interface to one registered listener. connect binds, and the service is adopted only when its
 * server interface exists. At that point this object registers itself as a listener and fires the
 * connect callback once. disconnect undoes the registration and the binding, and clears all state
 * so connect can be used again. The job and shop-data calls dereference service directly, so they
 * need a connected service.
 */
package com.galsalio.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEventListener;

import org.json.JSONObject;

/**
 * base class binding to the network service and interfacing to it.
 * the callbacks coming from the service will be re-send comming from this class.
 */
@Deprecated
public class NetworkBoundInterface implements NetworkEventListener, NetworkServiceInterface {

    private static final String TAG = "NetworkBoundInterface";

    private NetworkService service;
    private Context context;
    private INetworkEventListener listener;
    private OnServiceConnectListener onConnectListener;

    /**
     * A disconnect from the system is ignored, so service stays set until disconnect() clears it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {

        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            NetworkService.NetworkServiceBinder binder = (NetworkService.NetworkServiceBinder) service;
            NetworkBoundInterface.this.onConnected(binder.getService());
        }
    };

    /**
     * If the server interface is null, nothing is stored and the pending connect listener is kept
     * without being fired. Clearing the listener after firing makes it one-shot per connect.
     */
    private void onConnected(NetworkService service) {

        if (service.getServerInterface() != null) {

            this.service = service;
            this.service.getServerInterface().addListener(this);

            if (onConnectListener != null) {
                onConnectListener.onServiceConnected();
                onConnectListener = null;
            }
        }
    }

    /**
     * Starting is separate from binding so the config can travel as an intent extra under this
     * key.
     */
    @Override
    public void startService(Context context, NetworkConfig config) {

        Intent networkServiceIntent = new Intent(context, NetworkService.class);
        networkServiceIntent.putExtra("com.galsalio.sdk.network.NetworkConfig", config);
        context.startService(networkServiceIntent);
    }

    /**
     * The listener is stored after bindService, and it is fired from serviceConnection once the
     * binder is delivered.
     */
    public void connect(Context context, OnServiceConnectListener onConnectListener) {
        Intent intent = new Intent(context, NetworkService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        this.onConnectListener = onConnectListener;

        this.context = context;
    }

    /**
     * Deregisters from the server interface before dropping the service reference, so no more
     * events arrive through this object.
     */
    public void disconnect() {

        Log.i(TAG, "disconnect - " + (service != null) + "/" + (listener != null));
        if (service != null) {
            service.getServerInterface().removeListener(this);
        }
        service = null;

        // unbindService throws IllegalArgumentException when the connection is not bound, so the
        // failure is logged and teardown continues.
        try {
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            Log.w(TAG, "onDestroy : service not bound : " + e.toString());
        }
        context = null;
        listener = null;
        onConnectListener = null;
    }

    /**
     * Requires a connected service: service is null before onConnected and after disconnect.
     */
    @Override
    public void getShopDataVersion() {
        service.getShopDataVersion();
    }

    @Override
    public void getShopData() {
        service.getShopData();
    }

    @Override
    public void processJob(String videoUUID, boolean useWatermark) {
        service.processJob(videoUUID, useWatermark);
    }

    @Override
    public void cancelJob() {
        service.cancelJob();
    }

    @Override
    public void finishJob() {
        service.finishJob();
    }

    public JobManager getJobManager() {
        return (service == null ? null : service.getJobManager());
    }

    /**
     * Only one listener is held, so adding replaces any previous one.
     */
    @Override
    public void addListener(INetworkEventListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    @Override
    public void removeListener(INetworkEventListener listener) {
        this.listener = null;
    }

    /**
     * Called by the service's server interface, and passes each event through unchanged when a
     * listener is set.
     */
    @Override
    public void onNetworkEvent(NetworkEvent.EventType type, NetworkEvent e) {
        if (listener != null) {
            listener.onNetworkEvent(type, e);
        }
    }

    /**
     * Silently does nothing while no service is connected.
     */
    @Override
    public void updateVideo(String uuid, JSONObject params) {
        if (service != null) {
            service.updateVideo(uuid, params);
        }
    }

    @Override
    public void publishVideo(String videoId, String categoryId, boolean isPublic) {
        if (service != null) {
            service.publishVideo(videoId, categoryId, isPublic);
        }
    }
}
