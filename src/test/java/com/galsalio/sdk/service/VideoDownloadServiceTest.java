package com.galsalio.sdk.service;

import android.Manifest;
import android.app.Activity;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.VideoDatabaseHelper;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.sdk.ui.video.adapters.VideoListItemController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static com.galsalio.sdk.ui.video.VideoTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save a video to the gallery (J8): "Download" on a card, through the download service and the saver. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoDownloadServiceTest {

    @Test
    public void downloadFromACardSavesTheServersFileInTheGallery() throws Exception {
        ParseTestSupport.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        new VideoListItemController(screen).downloadVideo(video);

        await(() -> VideoDatabaseHelper.getVideoSync(screen, video.getId()).getLocalUriStr() != null);
        VideoData saved = VideoDatabaseHelper.getVideoSync(screen, video.getId());
        File file = GalsalioContext.config().generateLocalVideoFile(screen, video.getId());
        assertEquals(file.getAbsolutePath(), saved.getLocalUriStr());
        assertTrue(saved.isSaved());
        byte[] served;
        try (InputStream in = new URL(saved.getRemoteFinalVideoUrl()).openStream()) {
            served = in.readAllBytes();
        }
        byte[] local = Files.readAllBytes(file.toPath());
        assertTrue(local.length > 8 && new String(local, 4, 4, "ISO-8859-1").equals("ftyp"));
        assertArrayEquals(served, local);
    }
}
