package com.galsalio.sdk.network.ws;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunications
		implements com.galsalio.sdk.network.ws.WebSocketClient.Handler {
	private static final String TAG = DefaultLogger.makeLogTag(ServerCommunications.class);

	WebSocketClient mClient;
	private Map<String, String> mCookies;

	private ServerCallbacks listener;
	private HandlerThread socketThread;
	private int connectionRetries = 0;
	private String websocketUrl;
	
	/**
	 * Callback interface for communication with server/service
	 * 
	 */
	public interface ServerCallbacks {
		public void onConnectedToServer();

		public void onConnectionError(Exception e);

		public void onDisconnectedFromServer();
		
		void handleServerCall(RPCCall call) throws JSONException;
	}

	/**
	 * 
	 * @param listener
	 */
	public ServerCommunications(ServerCallbacks listener, String websocketUrl) {
		this.listener = listener;
		this.websocketUrl = websocketUrl;
		
		initSocket();
	}
	
	/**
	 * 
	 * @param listener
	 * @param cookies
	 */
	public ServerCommunications(ServerCallbacks listener, String websocketUrl, Map<String, String> cookies) {
		this.listener = listener;
		this.websocketUrl = websocketUrl;
		mCookies = cookies;
		
		initSocket();
	}

	/**
	 * Makes sure that runnable is running on separate worker thread
	 * 
	 * @param runner 
	 */
	private synchronized void runRunnable(Runnable runner) {
		// The worker thread is created lazily and dropped in onDisconnect, so a later call starts
		// a new one; synchronized keeps two callers from creating two threads.
		if(socketThread == null){
			socketThread = new HandlerThread("SocketThread");
			socketThread.start();
		}
		
		DefaultLogger.d(TAG,"runrunable looper="+ (socketThread == null ? "ERR" : socketThread.getLooper())+"  runner="+(runner != null));
		// A HandlerThread runs posts one at a time in order, so connect, send and disconnect stay
		// sequential and off the main thread.
		new Handler(socketThread.getLooper()).post(runner);
	}

	/**
	 * 
	 * 
	 * @return
	 */
	private boolean isConnected() {
		if (mClient == null)
			return false;

		return mClient.isConnected();
	}

	/**
	 * Connect to websocket server
	 */
	public void connect() {
		DefaultLogger.i(TAG, "====>Connecting To Galsalio Server...");

		if (isConnected()) { 
			DefaultLogger.w(TAG, "already connected!?"); 
		}
		// A fresh connect resets the retry count that onError checks.
		connectionRetries = 0;
		doConnect();
	}

	/**
	 * Initializes websocket client
	 */
	private void initSocket() {
		if (mClient == null) {
			DefaultLogger.w(TAG, "Websocket Client not initialized - initializing now!");
			
			try {
				URI uri = new URI(websocketUrl);
				mClient = new WebSocketClient(uri, this, mCookies);
				DefaultLogger.d(TAG,"initialized websocket url="+websocketUrl);
				
			} catch (URISyntaxException e) {
				DefaultLogger.e(TAG, e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Calls connect in worker thread
	 */
	private void doConnect() {
	    runRunnable(new Runnable(){
			public void run() {
				// initSocket does nothing once mClient exists, and builds the client here if the
				// constructor could not.
				initSocket();
				mClient.connect();
			}
		});
	}

	/**
	 * Calls service's callback in main thread
	 */
	@Override
	public void onConnect() {
		DefaultLogger.i(TAG, "====>Connected To Galsalio Server");
		
		// Listener callbacks are always posted to the main thread, while socket work runs on
		// SocketThread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConnectedToServer();
			}
		});
	}

	/**
	 * Called if there is a communication error
	 */
	@Override
	public void onError(final Exception e) {
		DefaultLogger.e(TAG, "onError:" + e);
		e.printStackTrace();
		
		if(e instanceof ConnectException && connectionRetries < 1){
			// a failed connect is retried once before the error is reported
			DefaultLogger.i(TAG, "ConnectionError: retrying connection");
			connectionRetries++;
			doConnect();
			
		}else{
			// Other errors, and a ConnectException after the one retry, go to the listener on the
			// main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onConnectionError(e);
				}
			});
		}
		
	}

	/**
	 * Calls disconnect on worker thread
	 */
	public void disconnect() {
		DefaultLogger.d(TAG, "disconnect");
		
		// When not connected the listener is told directly here; the disconnect is still posted to
		// the worker.
		if (!isConnected()) {
			DefaultLogger.w(TAG, "socket already disconnected!");
			
			listener.onDisconnectedFromServer();
		}
		
		runRunnable(new Runnable(){
			@Override
			public void run() {
				if (mClient != null) {
					try {
						mClient.disconnect();
					} catch (IOException e) {
						DefaultLogger.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		});
	}

	/**
	 * Notifies the listener of disconnection.
	 */
	@Override
	public synchronized void onDisconnect(int code, String reason) {
		DefaultLogger.d(TAG, "onDisconnect : " + reason);
		
		// Clearing the thread here makes the next runRunnable build a new one; synchronized with
		// runRunnable so the check and reset cannot interleave. The quit is posted behind the
		// runnables already queued, so a connect or call posted before it still runs.
		if(socketThread != null){
			final HandlerThread oldThread = socketThread;
			new Handler(oldThread.getLooper()).post(new Runnable() {
				@Override
				public void run() {
					oldThread.quit();
				}
			});
			socketThread = null;
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDisconnectedFromServer();
			}
		});
	}

	/**
	 * Executes rpc call on websocket server in worker thread
	 * 
	 * @param call
	 */
	public void executeCall(final RPCCall call) {
		runRunnable(new Runnable(){
			@Override
			public void run() {
				if (mClient == null) {
					DefaultLogger.e(TAG, "Websocket Client not initialized!");
				}else{
					DefaultLogger.d(TAG, "sending call : " + call.toString());
					mClient.send(call.toString());
				}
			}
		});
	}
	
	
	@Override
	public void onMessage(final String message) {
		DefaultLogger.d(TAG, "onMessage : " + message);
		
		// server message, notifies service and calls methods in main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A message without a method string or a params object throws JSONException, which
				// is only printed, and the listener is not called.
				try {
					RPCCall call = parseRPC(message);
					DefaultLogger.d(TAG, "ServerCall : "+call.getMethod());
					listener.handleServerCall(call);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 
	 * @param request
	 * @return
	 * @throws JSONException
	 */
	private static RPCCall parseRPC(String request) throws JSONException {
		JSONObject requestJson = new JSONObject(request);
		String method = requestJson.getString("method");

		// params must be a JSON object; a request with array params fails to parse.
		JSONObject params = requestJson.getJSONObject("params");
		RPCCall call = new RPCCall(method, params);
		return call;
	}
	
	@Override
	public void onMessage(byte[] data) {
		// Binary frames are only logged and otherwise ignored.
		DefaultLogger.d(TAG, "onMessage");
	}
}
