/*
 * Declares the server operations the SDK calls: listener registration, media uploads tied to a job
 * id, the job lifecycle from creation through publish or cancel, and shop data queries. Apart from
 * getServerState, each method returns void.
 */
package com.galsalio.sdk.network;

import com.galsalio.sdk.network.event.INetworkEventListener;

import org.json.JSONObject;

public interface ServerInterface {
	void addListener(INetworkEventListener listener);
	void removeListener(INetworkEventListener listener);
	void uploadImage(String filePath, String jobId);
	void uploadAudio(String filePath, String jobId);
	void uploadVideo(String filePath, String jobId);
	
	void connectToServer();
	void createJob(JSONObject job);
	void continueJob(String jobId);
	void processJob(String jobId);
	void finishJob(String jobId);
	void updateVideo(String jobId, JSONObject videoObj);
	void publishVideo(String jobId, String resourceName, boolean sendTweet);
	void cancelJob(String jobId);
	
	void getShopData();
	void getShopDataVersion();
	
	/**
	 * The return type is nested in ServerInterfaceImpl, tying this interface to that class.
	 */
	ServerInterfaceImpl.ServerState getServerState();
}
