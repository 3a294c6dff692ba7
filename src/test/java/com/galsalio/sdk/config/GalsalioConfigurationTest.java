/*
 * Checks how start-up turns the environment list and the settings resources into the config handed
 * to the network layer. One test goes through EnvReader and AppInit.initConfig with the production
 * environment; the other builds a bare GalsalioConfiguration to check the debug flag and the
 * country code.
 */
package com.galsalio.sdk.config;

import android.content.Context;

import com.galsalio.sdk.core.AppInit;
import com.galsalio.sdk.core.EnvData;
import com.galsalio.sdk.core.EnvReader;
import com.galsalio.sdk.network.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalsalioConfigurationTest {

    /** The start-up path: environment and settings resources into the network layer's config. */
    @Test
    public void initConfigFromResourcesGivesTheNetworkConfig() {
        Context ctx = RuntimeEnvironment.getApplication();
        EnvReader reader = new EnvReader();
        reader.readEnvironments(ctx);
        EnvData env = reader.getProductionEnvironment();

        GalsalioConfiguration config = AppInit.initConfig(ctx, "1.14.16.3", env);
        NetworkConfig net = config.generateNetworkConfig();

        assertEquals(env.websocketUrl, net.websocketUrl);
        assertEquals(env.httpServiceUrl, net.httpUploadUrl);
        assertEquals(env.baseServerUrl + "/app", net.restApiUrl);
        // The REST URL is the base server URL plus "/app", and in the test resources that base
        // points at the loopback address.
        assertTrue(net.restApiUrl.startsWith("http://127.0.0.1:"));
        assertEquals(env.appName, net.appName);
        assertEquals("1.14.16", net.appVersion);
        assertEquals("local-rest-api-key", net.restApiKey);
        assertEquals("local-pns-api-key", net.pnsApiKey);
        assertTrue(config.inProduction);
        assertFalse(net.isDebug);
        // no key that could verify a purchase ships with the app
        assertEquals("", config.getIabKey());

        assertEquals(config.getVUID(), net.userId);
        assertNotEquals(net.userId, net.encodedUserId);
        // The encoded id must differ from the plain user id and equal encryptParseUserId of it.
        assertEquals(net.encodedUserId, config.encryptParseUserId(net.userId));
        // the user id stays through the next launch, and another device of the same build has its own
        assertEquals(net.userId, AppInit.initConfig(ctx, "1.14.16.3", env).generateNetworkConfig().userId);
        // Clearing the configuration's shared preferences makes the next initConfig produce a
        // different user id, so the id lives in those preferences.
        config.getSharedPrefs(ctx).edit().clear().commit();
        assertNotEquals(net.userId, AppInit.initConfig(ctx, "1.14.16.3", env).generateNetworkConfig().userId);
    }

    @Test
    public void notInProductionMeansDebugAndMccIsSentWhenSet() {
        GalsalioConfiguration config = new GalsalioConfiguration();
        config.inProduction = false;
        // Before setMCC, the country code is the empty string; after setMCC(310) it is the decimal
        // string "310".
        assertEquals("", config.generateNetworkConfig().mobileCountryCode);
        config.setMCC(310);
        NetworkConfig net = config.generateNetworkConfig();
        // inProduction set to false gives isDebug true.
        assertTrue(net.isDebug);
        assertEquals("310", net.mobileCountryCode);
    }
}
