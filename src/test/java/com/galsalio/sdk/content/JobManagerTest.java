/*
 * Drives JobManager directly by passing network events to onNetworkEvent, and records the server
 * calls it makes through a ServerInterface that only logs them. The first test checks the order of
 * the job steps and the restart after a socket drop; the second checks that a link share for an
 * older job leaves that job's stored row alone. Both reset the shared job state from
 * JobManager.getCurrentJobState before sending events, since that state is reached through a
 * static call and carries over between tests.
 */
package com.galsalio.sdk.content;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.galsalio.sdk.content.util.JobStateManager;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.models.UserBackground;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.network.ServerInterface;
import com.galsalio.sdk.network.ServerInterfaceImpl;
import com.galsalio.sdk.network.event.INetworkEventListener;
import com.galsalio.sdk.network.event.NetworkEvent;
import com.galsalio.sdk.network.event.NetworkEvent.EventType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest {

    @Test
    public void stepsGoOneAtATimeAndASocketDropStartsTheJobAgain() {
        RecordingServer server = new RecordingServer();
        JobManager manager = new JobManager(RuntimeEnvironment.getApplication(), server);
        JobCreator job = new JobCreator();
        job.setBackground(new UserBackground("/data/bg.jpg", false));
        job.setAudio(new AudioData("/data/rec.ogg", null, 1000));
        JobStateManager state = JobManager.getCurrentJobState();
        state.reset();
        state.setJobData(job);

        // Trace: connected gives createJob; created gives uploadImage; the first audio event gives
        // nothing; image uploaded gives uploadAudio; the second audio event gives processJob; the
        // socket drop gives createJob again.
        event(manager, EventType.ON_INTERNET_CONNECTED, null);
        event(manager, EventType.ON_JOB_CREATED, "j1");
        event(manager, EventType.ON_AUDIO_UPLOADED, "j1"); // sends nothing while the image is pending
        event(manager, EventType.ON_IMAGE_UPLOADED, "j1");
        event(manager, EventType.ON_AUDIO_UPLOADED, "j1");
        event(manager, EventType.ON_SOCKET_DISCONNECTED, null);

        assertEquals(Arrays.asList("createJob", "uploadImage j1 /data/bg.jpg", "uploadAudio j1 /data/rec.ogg",
                "processJob j1", "createJob"), server.calls);
    }

    @Test
    public void aLateLinkOfAnEarlierJobLeavesThatJobsStoredStateAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread, so any database work the event starts is finished
        // before the query below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentValues row = new ContentValues();
        row.put(GalsalioTable.Video.KEY_VIDEO_ID, "j0");
        // A stored row for job j0 in the FAILED state.
        row.put(GalsalioTable.Video.KEY_STATE, "FAILED");
        app.getContentResolver().insert(GalsalioTable.Video.getContentUri(app), row);
        JobManager manager = new JobManager(app, new RecordingServer());
        JobStateManager state = JobManager.getCurrentJobState();
        state.reset();
        // The current job is j1 and already finished, while the link event below names j0.
        state.jobId = "j1";
        state.onFinished = true;

        event(manager, EventType.ON_JOB_LINK_SHARE, "j0");

        Cursor c = app.getContentResolver().query(GalsalioTable.Video.buildVideoUri("j0", app),
                new String[] { GalsalioTable.Video.KEY_STATE }, null, null, null);
        c.moveToFirst();
        // The row of j0 must keep its FAILED state.
        assertEquals("FAILED", c.getString(0));
        c.close();
    }

    /**
     * Builds the event with its job id; connection-level events pass null.
     */
    private static void event(JobManager manager, EventType type, String jobId) {
        NetworkEvent event = new NetworkEvent(type);
        event.jobId = jobId;
        manager.onNetworkEvent(type, event);
    }

    private static class RecordingServer implements ServerInterface {
        final List<String> calls = new ArrayList<>();

        public void addListener(INetworkEventListener listener) {}
        public void removeListener(INetworkEventListener listener) {}
        public void uploadImage(String jobId, String path) { calls.add("uploadImage " + jobId + " " + path); }
        public void uploadAudio(String jobId, String path) { calls.add("uploadAudio " + jobId + " " + path); }
        public void uploadVideo(String jobId, String path) { calls.add("uploadVideo " + jobId + " " + path); }
        public void connectToServer() {}
        public void createJob(JSONObject job) { calls.add("createJob"); }
        public void continueJob(String jobId) {}
        public void processJob(String jobId) { calls.add("processJob " + jobId); }
        public void finishJob(String jobId) {}
        public void updateVideo(String jobId, JSONObject videoObj) {}
        public void publishVideo(String jobId, String resourceName, boolean sendTweet) {}
        public void cancelJob(String jobId) {}
        public void getShopData() {}
        public void getShopDataVersion() {}
        /**
         * Always reports READY, whatever events the test has sent.
         */
        public ServerInterfaceImpl.ServerState getServerState() { return ServerInterfaceImpl.ServerState.READY; }
    }
}
