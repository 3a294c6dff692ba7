/*
 * Tests saving a rendered video in two ways. The first goes through a card controller's download,
 * which must leave a database row that points at the local file derived from the video id, is
 * marked saved and is tagged with the last known GPS fix. The second sends a service intent that
 * must copy a clip's alpha version into the cache dir. Both tests reset the Parse test state,
 * start the video test support, render a video and poll with await until the asynchronous work
 * lands. Each then compares the local bytes with what the server serves at the URL recorded in the
 * row.
 */
package com.galsalio.sdk.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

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

/** Save a video to the gallery (J8): "Download" on a card, through the download service and the saver, tagged with the place. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoDownloadServiceTest {

    @Test
    public void downloadFromACardSavesTheServersFileInTheGallery() throws Exception {
        ParseTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so the download can write storage and read
        // location without a prompt; the shadow location manager then serves the fix at 48.2,
        // 16.37.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        new VideoListItemController(screen).downloadVideo(video);

        // Polling for a nonzero latitude waits until the asynchronous save has tagged the row, so
        // the assertions below read a finished row.
        await(() -> VideoDatabaseHelper.getVideoSync(screen, video.getId()).getContentValues().getAsFloat("lat") != 0);
        VideoData saved = VideoDatabaseHelper.getVideoSync(screen, video.getId());
        File file = GalsalioContext.config().generateLocalVideoFile(screen, video.getId());
        // The row's local URI must equal the absolute path of the file the config derives from the
        // video id, so the saver wrote to exactly that place.
        assertEquals(file.getAbsolutePath(), saved.getLocalUriStr());
        assertTrue(saved.isSaved());
        // The longitude comes back as a float, so it is compared within 1e-4 rather than exactly.
        assertEquals(16.37f, saved.getContentValues().getAsFloat("long"), 1e-4);
        byte[] served;
        try (InputStream in = new URL(saved.getRemoteFinalVideoUrl()).openStream()) {
            served = in.readAllBytes();
        }
        byte[] local = Files.readAllBytes(file.toPath());
        // In an MP4 file, bytes 4 to 7 hold the type of the first box, "ftyp", so this checks the
        // format before the byte-for-byte comparison; the length guard keeps the four-byte read
        // inside the array.
        assertTrue(local.length > 8 && new String(local, 4, 4, "ISO-8859-1").equals("ftyp"));
        assertArrayEquals(served, local);
    }

    @Test
    public void aTransparentClipGetsItsAlphaCopyInTheCache() throws Exception {
        ParseTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        VideoTestSupport.start();
        // The job's alpha-streaming flag is set before rendering, and the job is then finished;
        // the await below waits until the row carries a non-empty alpha URL.
        GalsalioContext.getInstance().getJob().setmIsAlphaStreamingRequired(1);
        VideoData video = VideoTestSupport.render();
        new NetworkBroadcastInterface(app).finishJob();
        await(() -> !TextUtils.isEmpty(VideoDatabaseHelper.getVideoSync(app, video.getId()).getAlphaUrl()));
        byte[] served;
        // The served alpha bytes are fetched first so that the cache file can be checked against
        // their length and content.
        try (InputStream in = new URL(VideoDatabaseHelper.getVideoSync(app, video.getId()).getAlphaUrl()).openStream()) {
            served = in.readAllBytes();
        }

        // what a clip on a plain background asks for once it has played (PreviewVideoView)
        app.startService(new Intent(app, VideoDownloadService.class)
                .setAction(VideoDownloadService.ACTION_DOWNLOAD_TRANSPARENT_VIDEO)
                .putExtra(VideoDownloadService.EXTRA_VIDEO_ID, video.getId()));

        // The expected cache file is the video id plus "_alpha.mp4" in the app cache dir, so an id
        // of "abc" gives "abc_alpha.mp4".
        File alpha = new File(app.getCacheDir(), video.getId() + "_alpha.mp4");
        // Waiting for the full length rather than for the file to exist avoids comparing a partly
        // written file.
        await(() -> alpha.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(alpha.toPath()));
    }
}
