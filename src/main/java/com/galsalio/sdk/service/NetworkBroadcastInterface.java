/*
 * Acts as a client-side proxy for INetworkService, turning each operation into an explicit intent
 * aimed at that service and receiving its ACTION_NETWORK local broadcasts. Decoded events go to
 * one listener at a time. The Context given to the constructor is used both to start the service
 * and to register with LocalBroadcastManager; with the no-argument constructor, sendIntent sends
 * nothing. addListener and removeListener also register and unregister this receiver, so a
 * listener only gets events between those calls.
 */
package com.galsalio.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;

import org.json.JSONObject;

public class NetworkBroadcastInterface extends BroadcastReceiver implements INetworkServiceInterface {
    
    private static final String TAG = "NetworkBroadcastInter";
    
    public static final String ACTION_NETWORK = "com.galsalio.sdk.service.ACTION_NETWORK";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final String ACTION_REFERRAL = "com.android.vending.INSTALL_REFERRER";


    /**
     * Needed by sendIntent and by both register methods; startService uses its own parameter
     * instead.
     */
    private Context context;
    /**
     * One slot only; each addListener call replaces the previous listener.
     */
    private INetworkEventListener listener;
    /**
     * Keeps repeated addListener calls from registering the receiver more than once.
     */
    private boolean isRegistered = false;
    
    public NetworkBroadcastInterface(){
        
    }
    
    public NetworkBroadcastInterface(Context context){
        this.context = context;
    }
    
    public static IntentFilter getIntentFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NETWORK);
        return filter;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        DefaultLogger.d(TAG, "Received networkBroadcastInterface intent ---- " + intent);

        // The filter from getIntentFilter holds only this action, so it is the only one handled.
        if (intent.getAction().equals(ACTION_NETWORK)){
            // The event was put here by INetworkService.onNetworkEvent.
            NetworkEvent networkEvent = intent.getParcelableExtra(EXTRA_EVENT);
            DefaultLogger.d(TAG, "onReceive - " + networkEvent.type);
            if (this.listener != null){
                this.listener.onNetworkEvent(networkEvent.type, networkEvent);
            }
        }


    }

    @Override
    public void startService(Context context, NetworkConfig networkConfig) {
        // The config travels under the key that INetworkService.onStartCommand reads; that intent
        // is what creates the service's server parts.
        Intent intent = new Intent(context, INetworkService.class);
        intent.putExtra("com.galsalio.sdk.network.NetworkConfig", networkConfig);
        context.startService(intent);
    }
    
    private void registerListener(){
        if (!isRegistered){
            try {
                LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);
                local.registerReceiver(this, NetworkBroadcastInterface.getIntentFilter());
                isRegistered = true;
            } catch (Exception e){
                DefaultLogger.e(TAG,"Unable to register listener");
            }
        }
    }
    
    public void unregisterListener(){
        if (isRegistered){
            try {
                LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);
                local.unregisterReceiver(this);
            } catch (Exception e) {
                DefaultLogger.w(TAG,"Unable to unregister listener");
            }
            // Cleared even if unregistering threw, so a later addListener registers again.
            isRegistered = false;
        }
    }
    
    @Override
    public void getShopDataVersion() {
        sendIntent(INetworkService.ACTION_GET_SHOP_VERSION);
    }
    
    @Override
    public void getShopData() {
        sendIntent(INetworkService.ACTION_GET_SHOP);
    }

    @Override
    public void processJob(String jobId, boolean useWatermark) {
        Intent intent = new Intent(INetworkService.ACTION_PROCESS);
        intent.putExtra(INetworkService.EXTRA_VIDEO_ID, jobId);
        intent.putExtra(INetworkService.EXTRA_USE_WATERMARK, useWatermark);
        sendIntent(intent);
    }
    
    @Override
    public void cancelJob() {
        sendIntent(INetworkService.ACTION_CANCEL);
    }
    
    @Override
    public void finishJob() {
        sendIntent(INetworkService.ACTION_FINISH);
    }
    
    private void sendIntent(String action){
        sendIntent(new Intent(action));
    }
    
    private void sendIntent(Intent intent) {
        if (context != null){
            // Making the intent explicit sends it to INetworkService's onStartCommand, which
            // ignores the action until a config has started the service.
            intent.setClass(context, INetworkService.class);
            context.startService(intent);
        }
    }
    
    @Override
    public void addListener(INetworkEventListener listener) {
        registerListener();
        this.listener = listener;
    }
    
    
    @Override
    public void removeListener(INetworkEventListener listener) {
        // The argument is not compared; whatever listener is set gets cleared.
        unregisterListener();
        this.listener = null;   
    }

    @Override
    public void updateVideo(String mediaId, JSONObject json) {
        Intent intent = new Intent(INetworkService.ACTION_VIDEO_UPDATE);
        intent.putExtra(INetworkService.EXTRA_VIDEO_ID, mediaId);
        // Sent as a string because the service parses it back with new JSONObject.
        intent.putExtra(INetworkService.EXTRA_VIDEO_DATA, json.toString());
        sendIntent(intent);
    }
    
    @Override
    public void publishVideo(String mediaId, String categoryId, boolean override) {
        Intent intent = new Intent(INetworkService.ACTION_VIDEO_PUBLISH);
        intent.putExtra(INetworkService.EXTRA_VIDEO_ID, mediaId);
        intent.putExtra(INetworkService.EXTRA_VIDEO_CATEGORY, categoryId);
        // The override flag goes under EXTRA_VIDEO_PUBLIC, the key publishVideo reads back in the
        // service with a default of false.
        intent.putExtra(INetworkService.EXTRA_VIDEO_PUBLIC, override);
        sendIntent(intent);
    }
    
}
