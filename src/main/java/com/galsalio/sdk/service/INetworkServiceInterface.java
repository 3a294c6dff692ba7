/*
 * Declares the network service operations: start with a config, run, cancel or finish a job,
 * manage event listeners, fetch shop data, and update or publish videos. NetworkBroadcastInterface
 * implements it by sending intents.
 */
package com.galsalio.sdk.service;

import android.content.Context;

import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.event.INetworkEventListener;

import org.json.JSONObject;

public interface INetworkServiceInterface {
    
    public void startService(Context context, NetworkConfig networkConfig);
    
    public void processJob(String jobId, boolean useWatermark);
    
    public void cancelJob();
    
    public void finishJob();

    public void addListener(INetworkEventListener listener);
    
    public void removeListener(INetworkEventListener listener);

    public void getShopDataVersion();
    
    public void getShopData();
    
    public void updateVideo(String mediaId, JSONObject json);
    
    public void publishVideo(String mediaId, String categoryId, boolean override);
}
