/*
 * Robolectric tests that call Galsalio2Init.init on the test application and then read back what
 * it left in the shared GalsalioContext: the network config, the nav controller and the server
 * error code map. The main looper is paused, so anything init posts to it runs only when a test
 * idles it, which the error code test does before it builds any messages.
 */
package com.galsalio.zoobecam.config;

import android.content.Context;
import android.os.Looper;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.errors.ErrorMessage;
import com.galsalio.sdk.network.NetworkConfig;
import com.galsalio.sdk.network.event.NetworkError;
import com.galsalio.zoobecam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the start sets up: the server of environment.xml, the app's navigation and the error codes. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Galsalio2InitTest {

    @Test
    public void initPointsTheAppAtTheProductionEnvironment() {
        Galsalio2Init.init(RuntimeEnvironment.getApplication());

        // The URLs are generated from the config that init installed, so they reflect what init
        // set.
        NetworkConfig net = GalsalioContext.config().generateNetworkConfig();
        assertEquals("ws://127.0.0.1:8080/ws", net.websocketUrl);
        assertEquals("http://127.0.0.1:8080/upload", net.httpUploadUrl);
        assertTrue(GalsalioContext.getInstance().getNavController() instanceof GalsalioNavController);
    }

    @Test
    public void serverErrorCodesShowTheirMessages() {
        Context ctx = RuntimeEnvironment.getApplication();
        Galsalio2Init.init(ctx);
        shadowOf(Looper.getMainLooper()).idle(); // the error code map loads on the main looper

        // A 401 maps to the galsalio_service_start code, and its message is that code's string
        // resource followed by the code in parentheses, e.g. the service start text plus " (401)".
        ErrorMessage unauthenticated = new ErrorMessage(new NetworkError("401", true, "Not authenticated"));
        assertEquals("galsalio_service_start", unauthenticated.getErrorCode(ctx));
        assertEquals(ctx.getString(R.string.galsalio_service_start_errormsg_text) + " (401)", unauthenticated.getMessage(ctx));

        // A code with no entry in the map, here 999, falls back to the general error text, still
        // followed by " (999)".
        ErrorMessage unknown = new ErrorMessage(new NetworkError("999", true, "?"));
        assertEquals(ctx.getString(R.string.galsalio_general_errormsg_text) + " (999)", unknown.getMessage(ctx));
    }
}
