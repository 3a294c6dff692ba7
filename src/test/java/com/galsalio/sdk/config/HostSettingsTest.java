/*
 * Checks that the hosts the code looks up by setting name lead to endpoints that answer: the like
 * push of a video and the e-mail subscription from the voting screen. setUp clears the
 * GalsalioContext singleton and runs Galsalio2Init again, so each test reads the settings afresh.
 * The local await idles the paused main looper between checks, so callbacks posted to it can run.
 */
package com.galsalio.sdk.config;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.galsalio.sdk.R;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.ui.shop.VotingActivity;
import com.galsalio.sdk.ui.shop.views.VotingGridItemView;
import com.galsalio.zoobecam.config.Galsalio2Init;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hosts the code names reach the app's server through their settings (galsalio_configuration.xml). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HostSettingsTest {

    @Before
    public void setUp() {
        GalsalioContext.clearInstance();
        Galsalio2Init.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void likePushGoesToThePushRelay() throws Exception {
        VideoData video = new VideoData("v-push", null);
        // The reference stays null until the listener runs, so await can tell "no answer yet"
        // apart from a failed push.
        final AtomicReference<Boolean> sent = new AtomicReference<>();
        new VideoRestAPI(GalsalioContext.config().generateNetworkConfig()).pushLikeEvent(video, "dave",
                new VideoRestAPI.IOnVideoUpdateListener() {
                    public void onVideoUpdated(String videoId, boolean success) { sent.set(success); }
                });
        await(() -> sent.get() != null);
        assertTrue("the relay answered the like push", sent.get());
    }

    /** The e-mail given on the voting screen is subscribed at the MailChimp stand-in. */
    @Test
    public void votingScreenSubscribesTheEmail() throws Exception {
        final List<String> done = new ArrayList<>();
        // Records the URL of every request the basic queue finishes; the test then waits for the
        // subscribe URL among them.
        GalsalioCacheManager.basicQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) { done.add(request.getUrl()); }
        });
        VotingActivity voting = Robolectric.buildActivity(VotingActivity.class).setup().get();
        final List<VotingGridItemView> items = new ArrayList<>();
        final View table = voting.findViewById(R.id.voting_table);
        // The candidates load asynchronously, so each poll walks the view tree again until at
        // least one grid item is found.
        await(() -> { candidates(table, items); return !items.isEmpty(); });
        // nanoTime makes the address new on every run, so the first subscribe cannot be refused as
        // a repeat.
        String email = "fan" + System.nanoTime() + "@example.org";
        // A candidate is chosen before the send button is pressed.
        items.get(0).performClick();
        ((EditText) voting.findViewById(R.id.email)).setText(email);
        voting.findViewById(R.id.send_btn).performClick();
        await(() -> done.stream().anyMatch(u -> u.endsWith("/2.0/lists/subscribe")));

        String url = GalsalioContext.config().getHostUrl("mailchimpUrl") + "/2.0/lists/subscribe";
        // The same address is subscribed a second time, directly; the reply name
        // List_AlreadySubscribed proves the first subscription from the screen was stored.
        JSONObject again = post(url, new JSONObject().put("apikey", "k").put("id", voting.getString(R.string.galsalio_voting_mailchimp_id)).put("email", email));
        assertEquals("List_AlreadySubscribed", again.getString("name"));
    }

    /**
     * Depth-first walk that collects each VotingGridItemView inside v.
     */
    private static void candidates(View v, List<VotingGridItemView> out) {
        if (v instanceof VotingGridItemView) out.add((VotingGridItemView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) candidates(((ViewGroup) v).getChildAt(i), out);
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        // HttpURLConnection throws from getInputStream for status 400 and above, so those replies
        // are read from the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\A" delimiter makes the whole body a single token, which is then parsed as JSON.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) { return new JSONObject(s.next()); }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds; the final assert then fails the test if
        // the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
