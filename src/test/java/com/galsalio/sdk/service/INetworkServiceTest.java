/*
 * Runs the network service end to end against the local app server. setUp initializes the app,
 * creates INetworkService with Robolectric, and starts it through NetworkBroadcastInterface with
 * the network configuration that the app init produced. Robolectric only records started-service
 * intents, so EventRecorder's host step passes each one to onStartCommand while it waits, and
 * events come back to the listener on the main looper. The tests cover authentication and shop
 * loading, a full job from recording to saved links, and event forwarding from the bound
 * NetworkService.
 */
package com.galsalio.sdk.service;

import android.app.Application;
import android.content.Intent;

import com.galsalio.sdk.content.JobManager;
import com.galsalio.sdk.content.db.ContentJSONParser;
import com.galsalio.sdk.controller.JobController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.ContentJSONModel;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.models.job.JobState;
import com.galsalio.sdk.network.EventRecorder;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.zoobecam.config.Galsalio2Init;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static com.galsalio.sdk.network.event.NetworkEvent.EventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network service against the app server stand-in (stubs/server, 127.0.0.1:8080): the app's
 * start configures it, NetworkBroadcastInterface drives it, and the intents it sends are delivered
 * to INetworkService as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class INetworkServiceTest {

    private Application app;
    private INetworkService service;
    private NetworkBroadcastInterface net;
    private EventRecorder recorder;
    /**
     * Goes up with each delivered intent, so every onStartCommand call gets a new start id, as
     * Android gives.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before the service starts, because it sets the configuration that
        // generateNetworkConfig reads at the end of setUp.
        Galsalio2Init.init(app);
        service = Robolectric.setupService(INetworkService.class);
        // The host step runs on every await round, so intents sent by later calls are delivered
        // too.
        recorder = new EventRecorder(this::deliverStartedServices);
        net = new NetworkBroadcastInterface(app);
        net.addListener(recorder);
        net.startService(app, GalsalioContext.getInstance().getConfiguration().generateNetworkConfig());
    }

    @After
    public void tearDown() {
        net.removeListener(recorder);
        service.onDestroy();
    }

    private void deliverStartedServices() {
        Intent intent;
        // Hands over all queued start intents in order; getNextStartedService removes each one it
        // returns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private ContentJSONModel loadShop() throws Exception {
        net.getShopData();
        // The shop data from ON_SHOP_DATA_RECIEVED is parsed by the app's content parser into the
        // model that the tests walk through.
        return ContentJSONParser.parse(recorder.await(ON_SHOP_DATA_RECIEVED, 15).shopData, app);
    }

    @Test
    public void authenticatesAndLoadsTheShop() throws Exception {
        net.getShopDataVersion();
        // The authenticated event's options carry a non-empty token.
        assertFalse(recorder.await(ON_AUTHENTICATED, 15).options.getString("token").isEmpty());
        assertTrue(recorder.await(ON_SHOP_VERSION_RECIEVED, 15).shopVersion >= 1);

        ContentJSONModel shop = loadShop();
        assertFalse(shop.bundles.isEmpty());
        assertFalse(shop.categories.isEmpty());
        assertFalse(shop.bundles.get(0).getStories().isEmpty());
    }

    @Test
    public void rendersARecordedJobAndSavesItsLinks() throws Exception {
        // The job uses the first bundle and story of the served shop, the story's default stage,
        // and the bundled recording copied into app storage.
        CharBundle bundle = loadShop().bundles.get(0);
        CharStory story = bundle.getStories().get(0);
        JobCreator job = new JobCreator();
        job.setBundle(bundle);
        job.setStory(story);
        job.setBackground(story.getDefaultStage());
        job.setAudio(new AudioData(recording().getPath(), null, 1500));

        JobController controller = new JobController();
        // The controller gets its own NetworkBroadcastInterface, and the test expects its events
        // to reach the recorder registered on the test's interface.
        controller.init(app, new NetworkBroadcastInterface(app));
        controller.process(job);

        // Events come in the job's order: created, audio uploaded, a preview link containing the
        // job id, a final link with no error, then finished. Later steps get longer timeouts.
        String jobId = recorder.await(ON_JOB_CREATED, 15).jobId;
        recorder.await(ON_AUDIO_UPLOADED, 30);
        assertTrue(recorder.await(ON_JOB_LINK_PREVIEW, 60).videoUrl.contains(jobId));
        NetworkEvent fin = recorder.await(ON_JOB_LINK_FINAL, 90);
        assertNull(fin.error);
        recorder.await(ON_JOB_FINISHED, 30);
        assertTrue(JobManager.getCurrentJobState().isFinishedSuccessfully());

        VideoData video = null;
        // The database row may lag behind the events, so this polls up to 100 times, each poll
        // running the looper for 50 ms, until the video is DONE.
        for (int i = 0; i < 100 && (video == null || video.jobStatus != JobState.DONE); i++) {
            recorder.arrives(ON_ERROR, 50);
            video = VideoDatabaseHelper.getVideoSync(app, jobId);
        }
        assertEquals(JobState.DONE, video.jobStatus);
        // The saved row holds the final link from the event and a preview URL containing the job
        // id.
        assertEquals(fin.videoUrl, video.getRemoteFinalVideoUrl());
        assertTrue(video.getPreviewUrl().contains(jobId));
        controller.destroy();
    }

    @Test
    public void theBoundServiceForwardsItsEventsToTheBroadcastListeners() {
        // An event given to the bound NetworkService reaches the listeners of
        // NetworkBroadcastInterface, with shopVersion 77 unchanged.
        NetworkService bound = Robolectric.setupService(NetworkService.class);
        NetworkEvent event = new NetworkEvent(ON_SHOP_VERSION_RECIEVED);
        event.shopVersion = 77;
        bound.onNetworkEvent(event.type, event);

        assertEquals(77, recorder.await(ON_SHOP_VERSION_RECIEVED, 5).shopVersion);
        bound.onDestroy();
    }

    private File recording() throws Exception {
        File file = new File(app.getFilesDir(), "recording.ogg");
        // The recording resource is copied into the files directory, replacing any earlier copy,
        // so the job reads a real file path.
        try (InputStream in = getClass().getResourceAsStream("recording.ogg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
