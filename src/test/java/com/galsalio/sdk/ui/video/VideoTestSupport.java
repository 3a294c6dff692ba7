package com.galsalio.sdk.ui.video;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.content.VideoRestAPI;
import com.galsalio.sdk.controller.JobController;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.CharBundle;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.models.job.AudioData;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.sdk.models.job.JobState;
import com.galsalio.sdk.service.NetworkBroadcastInterface;
import com.galsalio.sdk.models.video.VideoListItem;
import com.galsalio.sdk.tabnav.HomeActivity;
import com.galsalio.sdk.ui.recycler.ItemViewHolder;
import com.galsalio.sdk.ui.video.events.VideoEventBus;
import com.galsalio.sdk.ui.video.views.VideoListItemView;
import com.galsalio.zoobecam.ui.SplashRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared start for the video tests: the app started from its launcher against the server stand-in,
 * a video rendered there through the app's own job controller, a look at the server's copy, and a
 * wait that runs the host (main looper, started services) meanwhile.
 */
public class VideoTestSupport {

    /** Runs the start from the launcher and returns the home intent it ends with. */
    public static Intent start() throws Exception {
        GalsalioContext.clearInstance();
        Field bus = VideoEventBus.class.getDeclaredField("bus"); // a new process starts with no screens on the video bus
        bus.setAccessible(true);
        bus.set(null, null);
        return SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static HomeActivity home(Intent homeIntent, int tab) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                homeIntent.putExtra(HomeActivity.EXTRA_NAVIGATE_TO_TAB, tab)).setup().get();
        SplashRunner.idle();
        return home;
    }

    /** The screen's first fragment of the type. */
    public static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " on the screen");
    }

    /** Answers the age gate that the Discover tab shows once. */
    public static void answerAgeGate(HomeActivity home, int age) {
        await(() -> home.getSupportFragmentManager().findFragmentByTag("AgeGateDialog") != null);
        Dialog gate = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AgeGateDialog")).getDialog();
        ((TextView) gate.findViewById(R.id.age_picker)).setText(String.valueOf(age));
        gate.findViewById(R.id.okBtn).performClick();
        SplashRunner.idle();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            SplashRunner.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // timers run as on a device
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Renders the first story of the first bundle with a short recording, as the creator does
     * (the app's job, the job controller, the network service the start runs), and returns the
     * finished video from the app's database.
     */
    public static VideoData render() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CharBundle bundle = GalsalioContext.getInstance().getContentModel().bundles.get(0);
        CharStory story = bundle.getStories().get(0);
        JobCreator job = GalsalioContext.getInstance().getJob();
        job.setBundle(bundle);
        job.setStory(story);
        job.setBackground(story.getDefaultStage());
        File rec = new File(app.getFilesDir(), "recording.ogg");
        try (InputStream in = com.galsalio.sdk.service.INetworkService.class.getResourceAsStream("recording.ogg")) {
            Files.copy(in, rec.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        job.setAudio(new AudioData(rec.getPath(), null, 1500));
        JobController controller = new JobController();
        controller.init(app, new NetworkBroadcastInterface(app));
        controller.process(job);
        final VideoData[] video = new VideoData[1];
        await(() -> {
            String id = controller.getCurrentJobId();
            video[0] = id == null ? null : VideoDatabaseHelper.getVideoSync(app, id);
            return video[0] != null && video[0].jobStatus == JobState.DONE;
        });
        controller.destroy();
        return video[0];
    }

    /** Publishes a video on the server in a category under a user, with tags (comma separated), as the app's REST client does. */
    public static void publish(VideoData video, String category, String user, String tags) {
        VideoRestAPI api = new VideoRestAPI(GalsalioContext.config().generateNetworkConfig());
        final int[] answers = new int[1];
        api.publishVideo(video, category, user, (id, ok) -> answers[0]++);
        await(() -> answers[0] == 1);
        String encUser = video.getUserName() == null ? null : GalsalioContext.config().encryptParseUserId(video.getUserName());
        api.update(video, encUser, null, tags, (id, ok) -> answers[0]++);
        await(() -> answers[0] == 2);
    }

    /**
     * A video that someone else published from another device: rendered and published here, then
     * dropped from this device's database. Returns its id.
     */
    public static String communityVideo(String category, String user, String tags) throws Exception {
        VideoData video = render();
        publish(video, category, user, tags);
        final boolean[] deleted = new boolean[1];
        VideoDatabaseHelper.deleteVideo(RuntimeEnvironment.getApplication(), video.getId(), ok -> deleted[0] = true);
        await(() -> deleted[0]);
        return video.getId();
    }

    /** The server's copy of a published video, null when it is not published. */
    public static JSONObject serverVideo(String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/app/videos/details?videoIds=" + id).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            JSONArray content = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("content");
            return content.length() == 0 ? null : content.getJSONObject(0);
        }
    }

    /** The card that shows a video in a list on the screen, or null. */
    public static VideoListItemView card(View root, String videoId) {
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                Object item = holder instanceof ItemViewHolder ? ((ItemViewHolder<?>) holder).item : null;
                if (item instanceof VideoListItem && ((VideoListItem) item).video != null
                        && videoId.equals(((VideoListItem) item).video.getId())) return (VideoListItemView) list.getChildAt(i);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                VideoListItemView found = card(((ViewGroup) root).getChildAt(i), videoId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
