package com.galsalio.sdk.network.ws;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * WebSocket client of the job server. The socket work is done by Java-WebSocket; each connect()
 * opens a new connection, so the same client can connect again after a disconnect. Callbacks
 * arrive on the connection's own thread.
 */
public class WebSocketClient {

	private static final int CONNECT_TIMEOUT_MS = 10000;

	/**
	 * Receives the connection's events. onDisconnect is called only for a connection that was
	 * open; a connection that could not be opened reports onError alone.
	 */
	public interface Handler {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final URI mUri;
	private final Handler mHandler;
	private final Map<String, String> mExtraHeaders;
	private Connection mConnection;

	public WebSocketClient(URI uri, Handler handler, Map<String, String> extraHeaders) {
		mUri = uri;
		mHandler = handler;
		mExtraHeaders = extraHeaders;
	}

	public synchronized void connect() {
		// A connection that is open or still opening is kept; a failed one is replaced at once,
		// even before the library has marked it closed.
		if (mConnection != null && !mConnection.ended && !mConnection.isClosed() && !mConnection.isClosing()) {
			return;
		}
		mConnection = new Connection();
		mConnection.connect();
	}

	public synchronized void disconnect() throws IOException {
		if (mConnection != null) {
			mConnection.close();
		}
	}

	public synchronized void send(String text) {
		try {
			if (mConnection == null) throw new WebsocketNotConnectedException();
			mConnection.send(text);
		} catch (WebsocketNotConnectedException e) {
			mHandler.onError(new IOException("Cannot send, socket not connected"));
		}
	}

	public synchronized boolean isConnected() {
		return mConnection != null && mConnection.isOpen();
	}

	private class Connection extends org.java_websocket.client.WebSocketClient {

		private volatile boolean opened, ended;

		Connection() {
			super(mUri, new Draft_6455(), mExtraHeaders, CONNECT_TIMEOUT_MS);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			opened = true;
			mHandler.onConnect();
		}

		@Override
		public void onMessage(String message) {
			mHandler.onMessage(message);
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			byte[] data = new byte[bytes.remaining()];
			bytes.get(data);
			mHandler.onMessage(data);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			ended = true;
			if (opened) {
				mHandler.onDisconnect(code, reason);
			}
		}

		@Override
		public void onError(Exception ex) {
			if (!opened) ended = true;
			mHandler.onError(ex);
		}
	}
}
