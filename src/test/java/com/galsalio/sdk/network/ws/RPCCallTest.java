/*
 * Checks how RPCCall builds its JSON-RPC text: a StringWrapper parameter is read each time
 * toString runs, so a token set after setParam still appears in the output.
 */
package com.galsalio.sdk.network.ws;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RPCCallTest {

    @Test
    public void aCallIsFramedWithTheTokenKnownWhenItIsSent() throws Exception {
        StringWrapper token = new StringWrapper();
        RPCCall call = new RPCCall("processJob");
        call.setParam("jobId", "j1");
        call.setParam("token", token);
        // Before setToken is called, the token key is left out of params.
        assertFalse(new JSONObject(call.toString()).getJSONObject("params").has("token"));

        token.setToken("t1");
        JSONObject json = new JSONObject(call.toString());
        // The text carries id "001", jsonrpc "2.0", the method name and a params object holding
        // both values.
        assertEquals("001", json.getString("id"));
        assertEquals("2.0", json.getString("jsonrpc"));
        assertEquals("processJob", json.getString("method"));
        assertEquals("j1", json.getJSONObject("params").getString("jobId"));
        assertEquals("t1", json.getJSONObject("params").getString("token"));
    }
}
