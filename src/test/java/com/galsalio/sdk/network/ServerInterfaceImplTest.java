/*
 * Checks how ServerInterfaceImpl connects, reconnects and reports failures, using the websocket
 * and HTTP URLs of the production environment read from the app's environment configuration. Each
 * test builds one server through start, which registers the shared EventRecorder, then waits with
 * recorder.await for events delivered on the main looper; tearDown destroys the server.
 * Connectivity is simulated by setting Robolectric's active network info and sending the
 * connectivity broadcast to a registered ConnectivityReceiver.
 */
package com.galsalio.sdk.network;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galsalio.sdk.core.EnvData;
import com.galsalio.sdk.core.EnvReader;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.receivers.ConnectivityReceiver;
import com.galsalio.sdk.network.ws.RPCCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;

import static com.galsalio.sdk.network.event.NetworkEvent.EventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection rules of the server interface, against the app server stand-in named by
 * res/xml/environment.xml (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServerInterfaceImplTest {

    /**
     * Built with no host step, so waiting only runs the main looper.
     */
    private final EventRecorder recorder = new EventRecorder(null);
    private Application app;
    private EnvData env;
    private ServerInterfaceImpl server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EnvReader reader = new EnvReader();
        reader.readEnvironments(app);
        // The production entry supplies both the websocket URL and the HTTP service URL that start
        // uses.
        env = reader.getProductionEnvironment();
    }

    @After
    public void tearDown() {
        if (server != null) server.destroy();
    }

    /**
     * Replaces the server field; each test calls start once, so tearDown destroys that one
     * instance.
     */
    private ServerInterfaceImpl start(String websocketUrl) {
        server = new ServerInterfaceImpl(new NetworkConfig(websocketUrl, env.httpServiceUrl));
        server.addListener(recorder);
        return server;
    }

    @Test
    public void aRefusedConnectionEndsInASocketError() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves a
        // port that refuses connections.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start("ws://127.0.0.1:" + port + "/ws").getShopDataVersion();

        // The failed connect comes as ON_ERROR with the socket connection code, and the state
        // stays SOCKET_NOT_CONNECTED.
        assertEquals(NetworkError.ERROR_SOCKET_CONNECTION, recorder.await(ON_ERROR, 20).error.code);
        assertEquals(ServerInterfaceImpl.ServerState.SOCKET_NOT_CONNECTED, server.getServerState());
    }

    @Test
    public void aClosedSocketIsOpenedAndAuthenticatedAgainByTheNextCall() {
        // The first call opens the socket and authenticates before the shop version arrives.
        start(env.websocketUrl).getShopDataVersion();
        recorder.await(ON_AUTHENTICATED, 15);
        recorder.await(ON_SHOP_VERSION_RECIEVED, 15);

        // destroy closes the socket, reported as ON_SOCKET_DISCONNECTED, but the same object still
        // takes calls.
        server.destroy();
        recorder.await(ON_SOCKET_DISCONNECTED, 15);

        // A call on the closed socket connects and authenticates again before it is answered, and
        // the state ends as READY.
        server.getShopDataVersion();
        recorder.await(ON_AUTHENTICATED, 15);
        assertTrue(recorder.await(ON_SHOP_VERSION_RECIEVED, 15).shopVersion >= 1);
        assertEquals(ServerInterfaceImpl.ServerState.READY, server.getServerState());
    }

    @Test
    public void callsWaitWhileTheInternetIsLostAndGoOutWhenItIsBack() {
        ConnectivityReceiver receiver = new ConnectivityReceiver(start(env.websocketUrl));
        app.registerReceiver(receiver, ConnectivityReceiver.getIntentFilter());

        // Once internet loss is reported, a call is held: no authentication happens within one
        // second.
        setNetwork(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        recorder.await(ON_INTERNET_LOST, 5);
        server.getShopDataVersion();
        assertFalse(recorder.arrives(ON_AUTHENTICATED, 1000));

        // When the network comes back, the held call goes out and its shop version arrives.
        setNetwork(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        recorder.await(ON_INTERNET_CONNECTED, 5);
        assertTrue(recorder.await(ON_SHOP_VERSION_RECIEVED, 15).shopVersion >= 1);
        app.unregisterReceiver(receiver);
    }

    private void setNetwork(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network becomes Wi-Fi with the given states, and the broadcast makes the
        // registered receiver react to it.
        shadowOf(cm).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aFinalLinkThatCannotBeFetchedArrivesWithAnError() throws Exception {
        JSONObject params = new JSONObject().put("jobId", "j1").put("type", "FINAL").put("alpha", "null")
                .put("link", env.baseServerUrl + "/media/movies/none.mp4");
        // handleServerCall gets an onJobLinkReady call directly, with a FINAL link that the test
        // expects cannot be fetched.
        start(env.websocketUrl).handleServerCall(new RPCCall("onJobLinkReady", params));

        // The failure is reported on ON_JOB_LINK_FINAL itself, with the job id and the HD link
        // error code.
        NetworkEvent fin = recorder.await(ON_JOB_LINK_FINAL, 15);
        assertEquals("j1", fin.jobId);
        assertEquals(NetworkError.ERROR_HD_LINK_FAIL, fin.error.code);
    }
}
