/*
 * Runs one client connection to a server: websocket RPC calls for shops, jobs and videos, plus
 * HTTP multipart uploads of images, video and audio through a Volley queue. A single state field
 * moves SOCKET_NOT_CONNECTED to CONNECTING to UNAUTHENTICATED to AUTHENTICATING to READY through
 * connectToServer, onConnectedToServer, authenticate and onAuthenticated. Outgoing calls pass
 * through callServer, which sends at once when READY and otherwise queues them in pendingCalls and
 * starts the next step; doPendingCalls flushes the queue after authentication. Incoming server
 * calls and upload results become NetworkEvents sent to registered listeners. The cookie map and
 * the token wrapper are shared by every request this object creates.
 */
package com.galsalio.sdk.network;

import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.network.download.CheckRemoteFileExistsTask;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEventDispatcher;
import com.galsalio.sdk.network.http.MultipartRequest;
import com.galsalio.sdk.network.receivers.ConnectivityReceiver;
import com.galsalio.sdk.network.ws.RPCCall;
import com.galsalio.sdk.network.ws.ServerCommunications;
import com.galsalio.sdk.network.ws.StringWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the websocket layer's callback target (it passes itself to ServerCommunications) and as
 * the connectivity listener, so those callbacks drive the state changes here.
 */
public class ServerInterfaceImpl implements ServerInterface,
		ConnectivityReceiver.ConnectivityListener, ServerCommunications.ServerCallbacks {

	private static final String TAG = DefaultLogger.makeLogTag(ServerInterfaceImpl.class);
	
	/**
	 * Listed in connection order; READY is the only state in which callServer sends a call
	 * straight away.
	 */
	public static enum ServerState {
		SOCKET_NOT_CONNECTED, CONNECTING, UNAUTHENTICATED, AUTHENTICATING, READY,
		
		/**
		 * Entered from onInternetLost or the loss emulator; connectToServer does nothing in this
		 * state, and onInternetRecovered resets it to SOCKET_NOT_CONNECTED before reconnecting.
		 */
		INTERNET_LOST
	}

	private static final boolean COOKIES_ENABLED = true;
	

	private ServerState state;

	private ServerCommunications server;
	private NetworkEventDispatcher dispatcher;
	private NetworkConfig config;
	private StringWrapper securityToken;
	/**
	 * Calls made before READY, kept in arrival order and sent by doPendingCalls once
	 * authentication succeeds.
	 */
	private List<RPCCall> pendingCalls = new ArrayList<RPCCall>();
	/**
	 * Holds one entry, header "Cookie" with value "SESSID=<uuid>"; the same map goes to the
	 * websocket client and to every upload, so both carry one session id for this object's life.
	 */
	private Map<String, String> cookies;


	public ServerInterfaceImpl(NetworkConfig config) {
		
		cookies = new HashMap<String, String>(1);
		if (COOKIES_ENABLED){
			// A new random id per instance, so two instances never share a session cookie value.
			String sessionId = UUID.randomUUID().toString();
			cookies.put("Cookie", "SESSID="+sessionId);
		}
		
		state = ServerState.SOCKET_NOT_CONNECTED;
		this.config = config;
		// In a newly built object server is still null here, so the websocket client is created
		// with this object as its callback target.
		if (server == null) {
			server = new ServerCommunications(this, config.websocketUrl, cookies);
		}
		// One wrapper instance is attached to every outgoing call; onAuthenticated fills it with
		// setToken instead of replacing it.
		securityToken = new StringWrapper();
		dispatcher = new NetworkEventDispatcher();
	}	
	
	public void destroy() {
		// Only closes the socket; state and pendingCalls are left as they are.
		server.disconnect();
	}	

	@Override
	public void addListener(INetworkEventListener listener) {
		dispatcher.addListener(listener);
	}

	@Override
	public void removeListener(INetworkEventListener listener) {
		dispatcher.removeListener(listener);
	}

	@Override
	public void onInternetLost() {
		// The ON_INTERNET_LOST event fires only on the first loss; repeated notices just keep the
		// state.
		if (state != ServerState.INTERNET_LOST){
			DefaultLogger.e(TAG, "Internet Connection Lost");
			dispatcher
					.dispatchEvent(NetworkEvent.EventType.ON_INTERNET_LOST);
		}
		state = ServerState.INTERNET_LOST;
	}

	@Override
	public void onInternetRecovered() {
		if (state == ServerState.INTERNET_LOST) {
			DefaultLogger.i(TAG, "Internet Connection Recovred");
			// State must be SOCKET_NOT_CONNECTED before connectToServer, which ignores every other
			// state.
			state = ServerState.SOCKET_NOT_CONNECTED;
			dispatcher
					.dispatchEvent(NetworkEvent.EventType.ON_INTERNET_CONNECTED);
			connectToServer();
		}
	}

	@Override
	public void onDisconnectedFromServer() {
		// While offline the state stays INTERNET_LOST so onInternetRecovered still sees the loss
		// and reconnects.
		if (state != ServerState.INTERNET_LOST){
			state = ServerState.SOCKET_NOT_CONNECTED;
			dispatcher
				.dispatchEvent(NetworkEvent.EventType.ON_SOCKET_DISCONNECTED);
		}
	}	
	
	// ..........................
	// CONNECTION / AUTHENTICATION
	// ..........................

	@Override
	public void connectToServer() {
		DefaultLogger.d(TAG, "connect to server");
		// Guards against a second connect while connecting or already connected.
		if (state == ServerState.SOCKET_NOT_CONNECTED) {
			state = ServerState.CONNECTING;
			server.connect();
		}
	}

	@Override
	public void onConnectedToServer() {
		DefaultLogger.i(TAG, "onConnectedToServer");
		// A connect callback is acted on only if this object started the connection.
		if (state == ServerState.CONNECTING) {
			state = ServerState.UNAUTHENTICATED;
			authenticate();
		}
	}

	protected void authenticate() {
		DefaultLogger.d(TAG, "authenticate");
		// Set before the request is built so callServer, seeing AUTHENTICATING, only queues calls
		// instead of starting another authentication.
		state = ServerState.AUTHENTICATING;

		JSONObject params = new JSONObject();
		JSONObject appDetails = new JSONObject();
		JSONObject userDetails = new JSONObject();
		try {
			appDetails.put("name", config.appName);
			appDetails.put("version", config.appVersion);
			appDetails.put("platform", config.appPlatform);
			appDetails.put("platformVersion",
					config.appPlatformVersion);

			userDetails.put("uuid", config.userId);
			userDetails.put("euuid", config.encodedUserId);
			userDetails.put("locale", config.locale);
			userDetails.put("mcc", config.mobileCountryCode);

			params.put("application", appDetails);
			params.put("user", userDetails);
		} catch (JSONException e) {
			DefaultLogger
					.e(TAG,
							"Could not create authentication JSON : "
									+ e.getLocalizedMessage());
			// No authenticate call is sent when the JSON cannot be built; the error is only
			// logged.
			return;
		}
		
		// The reply arrives as an "onAuthenticated" server call, routed through handleServerCall
		// to onAuthenticated.
		RPCCall call = new RPCCall("authenticate");
		call.setParam("authentication", params);
		server.executeCall(call);
	}

	private void onAuthenticated(String token, JSONObject params) {
		DefaultLogger.d(TAG, "onAuthenticated state=" + state.name());
		// A token that arrives in any other state is ignored.
		if (state == ServerState.AUTHENTICATING) {
			securityToken.setToken(token);
			state = ServerState.READY;
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_AUTHENTICATED);
			event.options = params;
			dispatcher.dispatchEvent(event);
			// Listeners get ON_AUTHENTICATED before the queued calls go out.
			doPendingCalls();
		}
	}

	private void doPendingCalls() {
		DefaultLogger.d(TAG, "doPendingCalls - #=" + pendingCalls.size());
		Iterator<RPCCall> iter = pendingCalls.iterator();
		while (iter.hasNext()) {
			RPCCall method = iter.next();
			server.executeCall(method);
		}
		// Cleared after the loop so each queued call is sent exactly once by this flush.
		pendingCalls.clear();
	}

	// ................................
	// INTERNAL API
	// ................................

	private void callServer(RPCCall call) {
		if (server == null || config == null)
			throw new IllegalStateException(
					"Error in NetworkService : must call initService first");

		DefaultLogger.d(TAG, "callServer - method=" + call.getMethod() + " state=" + state.name());
		
		// Example: a call made while SOCKET_NOT_CONNECTED is queued and connectToServer moves to
		// CONNECTING; the connect callback leads to authenticate, and onAuthenticated sends it. In
		// CONNECTING, AUTHENTICATING or INTERNET_LOST the call is only queued.
		if (state == ServerState.READY) {
			server.executeCall(call);
		} else {
			DefaultLogger.d(TAG, "deferring call " + call.getMethod());
			pendingCalls.add(call);
			if (state == ServerState.UNAUTHENTICATED) {
				authenticate();
			} else if (state == ServerState.SOCKET_NOT_CONNECTED){
				connectToServer();
			}
		}
	}

	/**
	 * Wraps a NetworkError in an ON_ERROR event for every listener.
	 */
	private void onError(NetworkError e) {
		DefaultLogger.d(TAG,"onError : " + e.debugText);
		NetworkEvent event = new NetworkEvent(
				NetworkEvent.EventType.ON_ERROR);
		event.error = e;
		dispatcher.dispatchEvent(event);
	}		
	
	
	// ........................
	// SERVER CALLS
	// ........................

	@Override
	public void getShopDataVersion() {
		DefaultLogger.d(TAG, "getShopDataVersion");
		
		RPCCall call = new RPCCall("getShopVersion");
		// The wrapper is set even before authentication; calls made then wait in pendingCalls
		// until onAuthenticated has set the token.
		call.setParam("token", securityToken);
		callServer(call);
	}
	
	@Override
	public void getShopData() {
		DefaultLogger.d(TAG, "getShopData");
		
		RPCCall call = new RPCCall("getShop");
		call.setParam("token", securityToken);
		callServer(call);
	}

	@Override
	public void createJob(JSONObject jobOptions) {
		DefaultLogger.d(TAG, "createJob");
		
		RPCCall call = new RPCCall("createJob");
		call.setParam("job", jobOptions);
		call.setParam("token", securityToken);
		callServer(call);
	}

	@Override
	public void uploadImage(String jobId, String imagePath) {
		DefaultLogger.d(TAG, "uploadImage");
		
		ImageUploadListenerDelegate listener = new ImageUploadListenerDelegate(
				jobId);
		MultipartRequest req = new MultipartRequest(config.httpUploadUrl,
				listener, listener);
		// Volley's policy here: 5000 ms first timeout, 2 retries, backoff multiplier 2, giving
		// timeouts of 5000, 15000 and 45000 ms.
		req.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
		// Takes the last four characters as the extension: "/sdcard/a.jpg" has length 13,
		// substring(9) gives ".jpg", and the part is named jobId + ".jpg". A path shorter than
		// four characters makes substring throw.
		int fileExtensionLength = imagePath.length() - 4;
		String fileExtension = imagePath.substring(fileExtensionLength);
		req.setFile("fileUploaded", new File(imagePath), jobId + fileExtension);
		// Tagging with jobId lets continueJob and cancelJob remove this upload from the queue
		// through StringRequestFilter.
		req.setTag(jobId);
		req.setCookies(cookies);
		GalsalioCacheManager.basicQueue().add(req);
	}

	@Override
	public void uploadVideo(String jobId, String videoPath) {
		DefaultLogger.d(TAG, "uploadVideo");
		
		VideoUploadListenerDelegate listener = new VideoUploadListenerDelegate(
				jobId);
		MultipartRequest req = new MultipartRequest(config.httpUploadUrl,
				listener, listener);
		req.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));
		int fileExtensionLength = videoPath.length() - 4;
		String fileExtension = videoPath.substring(fileExtensionLength);
		req.setFile("fileUploaded", new File(videoPath), jobId
				+ fileExtension);
		req.setTag(jobId);
		req.setCookies(cookies);
		GalsalioCacheManager.basicQueue().add(req);
	}	
	
	@Override
	public void uploadAudio(String jobId, String audioPath) {
		DefaultLogger.d(TAG, "uploadAudio");
		
		AudioUploadListenerDelegate listener = new AudioUploadListenerDelegate(
				jobId);
		MultipartRequest req = new MultipartRequest(config.httpUploadUrl,
				listener, listener);
		req.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2));		
		// Audio is always named jobId + ".ogg", whatever the source file's extension.
		req.setFile("fileUploaded", new File(audioPath),
				jobId + ".ogg");

		req.setCookies(cookies);
		req.setTag(jobId);
		GalsalioCacheManager.basicQueue().add(req);

	}

	@Override
	public void processJob(String jobId) {
		DefaultLogger.d(TAG, "processJob");
		
		RPCCall call = new RPCCall("processJob");
		call.setParam("jobId", jobId);
		call.setParam("token", securityToken);
		callServer(call);
	}

	@Override
	public void continueJob(String jobId) {
		DefaultLogger.d(TAG, "continueJob");
		
		RPCCall call = new RPCCall("continueJob");
		call.setParam("jobId", jobId);
		call.setParam("token", securityToken);
		callServer(call);
		// Removes this job's uploads that are still in the shared queue; the RPC itself may still
		// be waiting in pendingCalls.
		GalsalioCacheManager.basicQueue()
				.cancelAll(new StringRequestFilter(jobId));
	}

	@Override
	public void cancelJob(String jobId) {
		DefaultLogger.d(TAG, "cancelJob");
		
		RPCCall call = new RPCCall("cancelJob");
		call.setParam("jobId", jobId);
		call.setParam("token", securityToken);
		callServer(call);
		GalsalioCacheManager.basicQueue()
				.cancelAll(new StringRequestFilter(jobId));
	}

	@Override
	public void finishJob(String jobId) {
		DefaultLogger.d(TAG, "finishJob");
		
		RPCCall call = new RPCCall("finishJob");
		call.setParam("jobId", jobId);
		call.setParam("token", securityToken);
		callServer(call);
	}

	@Override
	public void publishVideo(String videoId, String categoryId,
			boolean isPublic) {
		RPCCall call = new RPCCall("publishVideo");
		call.setParam("videoId", videoId);
		call.setParam("categoryId", categoryId);
		call.setParam("publish", isPublic);
		call.setParam("token", securityToken);
		callServer(call);
		
	}

	@Override
	public void updateVideo(String videoId, JSONObject metadata) {
		RPCCall call = new RPCCall("updateVideo");
		call.setParam("videoId", videoId);
		call.setParam("meta", metadata);
		call.setParam("token", securityToken);
		callServer(call);
	}	
	
	// ..................................................
	// SERVER CALLED METHODS
	// ..................................................

	private void dispatchJobEvent(NetworkEvent.EventType type, RPCCall call)
			throws JSONException {
		NetworkEvent event = new NetworkEvent(type);
		dispatchJobEvent(event, call);
	}

	private void dispatchJobEvent(NetworkEvent event, RPCCall call)
			throws JSONException {
		// getString throws JSONException when "jobId" is absent, and that exception propagates out
		// of handleServerCall.
		event.jobId = call.getParams().getString("jobId");
		dispatcher.dispatchEvent(event);
	}

	@Override
	public void handleServerCall(RPCCall call) throws JSONException {
		// Chooses by the server call's method name; each branch reads its own params and
		// dispatches one event, except "onJobLinkReady" with an unknown type, which dispatches
		// none.
		if (call.getMethod().equals("setShopVersion")) {
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_SHOP_VERSION_RECIEVED);
			event.shopVersion = call.getParams().getInt("version");
			dispatcher.dispatchEvent(event);
			
		} else if (call.getMethod().equals("setShop")) {
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_SHOP_DATA_RECIEVED);
			event.shopData = call.getParams().getString("shop");
			dispatcher.dispatchEvent(event);
			
		} else if (call.getMethod().equals("onJobCreated")) {
			
			String httpUrl = null;
			try {
				// getString throws instead of returning null when the key is missing, so the catch
				// leaves httpUrl null and the default stays.
				httpUrl = call.getParams().getString("uploadUrl");
			} catch (JSONException e) {
				DefaultLogger.e(TAG, e);
			}
			
			if (httpUrl == null) {
				DefaultLogger.d(TAG, "No http upload url received - using default");
			} else {
				DefaultLogger.d(TAG, "Received http upload url from server.  Updating config to use new url : " + 
				        httpUrl);
				// Later uploadImage, uploadVideo and uploadAudio calls post to this URL.
				config.httpUploadUrl = httpUrl;				
			}
	        
			dispatchJobEvent(NetworkEvent.EventType.ON_JOB_CREATED, call);
	        
		} else if (call.getMethod().equals("onJobCanceled")) {
			dispatchJobEvent(NetworkEvent.EventType.ON_JOB_CANCELLED, call);

		} else if (call.getMethod().equals("onJobContinued")) {
			dispatchJobEvent(NetworkEvent.EventType.ON_JOB_CONTINUED, call);

		} else if (call.getMethod().equals("onJobFinished")) {
			dispatchJobEvent(NetworkEvent.EventType.ON_JOB_FINISHED, call);

		} else if (call.getMethod().equals("onJobRendered")) {
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_JOB_RENDERED);
			event.videoUrl = call.getParams().getString("videoFile");
			event.linkUrl = call.getParams().getString("videoPage");
			JSONObject viberParamsJSON = call.getParams().getJSONObject(
					"videoInfo");
			// Flattens the videoInfo object into a query-like string via jsonToUrlParameters.
			event.viberParams = jsonToUrlParameters(viberParamsJSON);
			dispatchJobEvent(event, call);

		} else if (call.getMethod().equals("onJobLinkReady")) {
			String type = call.getParams().getString("type");
			if (type.equals("PREVIEW")) {
				NetworkEvent event = new NetworkEvent(
						NetworkEvent.EventType.ON_JOB_LINK_PREVIEW);
				event.videoUrl = call.getParams().getString("link");
				dispatchJobEvent(event, call);

			} else if (type.equals("SHARE")) {
				NetworkEvent event = new NetworkEvent(
						NetworkEvent.EventType.ON_JOB_LINK_SHARE);
				event.linkUrl = call.getParams().getString("link");
				dispatchJobEvent(event, call);

			} else if (type.equals("FINAL")) {
				NetworkEvent event = new NetworkEvent(
						NetworkEvent.EventType.ON_JOB_LINK_FINAL);
				event.videoUrl = call.getParams().getString("link");
				// Thumb and rest come from the call's results, not from its params.
				event.thumbUrl = call.getStringResult("thumb");
				event.linkUrl = call.getStringResult("rest");
				event.jobId = call.getParams().getString("jobId");
				// A missing "alpha" throws here, before the reachability check starts, so no event
				// is sent.
				event.alphaUrl = call.getParams().getString("alpha");
				// dispatch only after checking that the final video is reachable
				CheckRemoteFileExistsTask.CheckRemoteFileListener onRemoteFileExists = new CheckRemoteFileExistsTask.CheckRemoteFileListener() {
					
					@Override
					public void onRemoteFileChecked(String url, boolean exists) {
						// The event is dispatched either way; when the file is missing it carries
						// an error.
						if (!exists){
							event.error = new NetworkError("galsalio_server_group_videofinal", false, "");
						}
						dispatcher.dispatchEvent(event);
					}
				};
				(new CheckRemoteFileExistsTask(onRemoteFileExists)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event.videoUrl);
			}

		} else if (call.getMethod().equals("onVideoUpdated")) {
			// Reuses ON_JOB_RENDERED; here the event's jobId holds the videoId.
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_JOB_RENDERED);
			event.jobId = call.getParams().getString("videoId");
			dispatcher.dispatchEvent(event);

		} else if (call.getMethod().equals("onVideoPublished")) {
			// Also ON_JOB_RENDERED, but only videoPublished is set and jobId stays unset.
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_JOB_RENDERED);
			event.videoPublished = call.getParams().getBoolean("publish");
			dispatcher.dispatchEvent(event);

		} else if (call.getMethod().equals("onAuthenticated")) {
			String token = call.getParams().getString("token");
			// The whole params object becomes the ON_AUTHENTICATED event's options.
			onAuthenticated(token, call.getParams());

		} else if (call.getMethod().equals("onError")) {
			String description = call.getParams().getString("description");			
			int code = call.getParams().getInt("code");
			// The numeric server code is turned into a string, e.g. 401 becomes "401".
			NetworkError error = new NetworkError(Integer.toString(code),true, description);
			onError(error);			

		} else {
			DefaultLogger.e(TAG, "Unhandled Server call "
					+ call.getMethod());
		}
	}

	/**
	 * Example: {"a":1,"b":"x"} gives "a=1&b=x"; an empty object gives "". Order follows keys(),
	 * values are not URL-encoded, and keys whose read throws are skipped.
	 */
	private static String jsonToUrlParameters(JSONObject json) {
		String response = "";
		Iterator<?> iterator = json.keys();
		while (iterator.hasNext()) {
			String key;
			String value;
			try {
				key = (String) iterator.next();
				value = json.get(key).toString();
			} catch (Exception e) {
				continue;
			}
			// Adds "&" only between pairs, never before the first.
			if (response.length() > 0) {
				response += "&";
			}
			response += (key + "=" + value);
		}
		return response;
	}

	// ............................................
	// ASYNC Callbacks
	// ............................................

	private void onImageUploaded(String jobId, boolean success) {
		DefaultLogger.d(TAG, "onImageUploaded " + success + " " + jobId);
		// Success sends ON_IMAGE_UPLOADED with the job id; failure sends ON_ERROR with no job id.
		if (success) {
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_IMAGE_UPLOADED);
			event.jobId = jobId;
			dispatcher.dispatchEvent(event);
		} else {
			NetworkError error = new NetworkError("galsalio_server_group_uploadedimage", false, "Could not upload image");
			onError(error);
		}

	}

	private void onVideoUploaded(String jobId, boolean success) {
		DefaultLogger.d(TAG, "onVideoUploaded " + success + " " + jobId);
		if (success) {
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_VIDEO_UPLOADED);
			event.jobId = jobId;
			dispatcher.dispatchEvent(event);
		} else {
			NetworkError error = new NetworkError("galsalio_server_group_uploadedvideo", false, "Could not upload video");
			onError(error);
		}
	}

	private void onAudioUploaded(String jobId, boolean success) {
		DefaultLogger.d(TAG, "onAudioUploaded " + success + " " + jobId);
		if (success) {
			NetworkEvent event = new NetworkEvent(
					NetworkEvent.EventType.ON_AUDIO_UPLOADED);
			event.jobId = jobId;
			dispatcher.dispatchEvent(event);
		} else {
			NetworkError error = new NetworkError("galsalio_server_group_uploadedaudio", false, "Could not upload audio");
			onError(error);
		}
	}	
	
	// .................................
	// DELEGATE CLASSES
	// .................................

	private class ImageUploadListenerDelegate implements
			Response.Listener<String>, Response.ErrorListener {

		private String jobId;

		protected ImageUploadListenerDelegate(final String jobId) {
			this.jobId = jobId;
		}

		@Override
		public void onResponse(String response) {
			onImageUploaded(jobId, true);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			DefaultLogger.e(
					TAG,
					"Image upload error : "
							+ error.toString()
							+ " code="
							+ ((error.networkResponse == null) ? null
									: error.networkResponse.statusCode));
			onImageUploaded(jobId, false);
			
		}
	}	
	
	/**
	 * Same shape as the image delegate, reporting through onVideoUploaded.
	 */
	private class VideoUploadListenerDelegate implements
			Response.Listener<String>, Response.ErrorListener {

		private String jobId;

		protected VideoUploadListenerDelegate(final String jobId) {
			this.jobId = jobId;
		}

		@Override
		public void onResponse(String response) {
			onVideoUploaded(jobId, true);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			DefaultLogger.e(
					TAG,
					"Video upload error : "
							+ error.toString()
							+ " code="
							+ ((error.networkResponse == null) ? null
									: error.networkResponse.statusCode));
			onVideoUploaded(jobId, false);
			
		}
	}

	/**
	 * Same shape again, reporting through onAudioUploaded.
	 */
	private class AudioUploadListenerDelegate implements
			Response.Listener<String>, Response.ErrorListener {

		private String jobId;

		protected AudioUploadListenerDelegate(final String jobId) {
			this.jobId = jobId;
		}

		@Override
		public void onResponse(String response) {
			onAudioUploaded(jobId, true);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			DefaultLogger.e(
					TAG,
					"Audio upload error : "
							+ error.toString()
							+ " code="
							+ ((error.networkResponse == null) ? null
									: error.networkResponse.statusCode));
			onAudioUploaded(jobId, false);
			
		}
	}	
	
	public ServerState getServerState() {
		return state;
	}

	/**
	 * Emulates a connection loss after a short delay.
	 * For testing only!
	 */
	private void emulateConnectionLoss() {
		// After 500 ms the state becomes INTERNET_LOST with no event, so later calls queue and
		// connectToServer does nothing until onInternetRecovered runs.
		mHandler.postDelayed(mConnectionLossEmulator, 500);
	}

	/**
	 * The no-argument Handler binds to the creating thread's Looper, so constructing this object
	 * on a thread without one throws.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mConnectionLossEmulator = new Runnable() {
		
		@Override
		public void run() {
			DefaultLogger.w(TAG, "Emulating Connection Lost");
			// Only the state changes; the socket itself is left open.
			state = ServerState.INTERNET_LOST;
			
		}
	};

	@Override
	public void onConnectionError(Exception e){
		// Kept so the branch below can test the state from before the reset.
		ServerState lastState = state;
		
		// Reset in every case, including INTERNET_LOST, so a later connectToServer can proceed.
		state = ServerState.SOCKET_NOT_CONNECTED;
		// A connection that was READY is torn down with no error event; in any earlier state
		// listeners get an error, with a TLS handshake failure reported under its own code.
		if (lastState == ServerState.READY) {
			DefaultLogger.d(TAG, "onConnectionError : try disconnecting");
			server.disconnect();
		} else {
			if (e instanceof SSLHandshakeException){
				onError(new NetworkError("galsalio_service_start_cert", false, "Security certificate error"));
			} else {
				onError(new NetworkError("galsalio_service_start", false, "Socket connection error"));
			}
		}		
	}

	/**
	 * Matches queued Volley requests whose tag equals the given job id; a request with no tag does
	 * not match.
	 */
	private static class StringRequestFilter implements RequestQueue.RequestFilter {

		private String tag;

		private StringRequestFilter(String tag) {
			this.tag = tag;
		}

		@Override
		public boolean apply(Request<?> request) {
			return tag.equals(request.getTag());
		}
	}

}
