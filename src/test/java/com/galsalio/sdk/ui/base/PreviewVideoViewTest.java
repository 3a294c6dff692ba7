/*
 * Checks that a transparent clip played over a solid colour background is rendered by ffmpeg into
 * a stream the view's controller plays. The test builds a one-second 64x48 test clip named abc.mp4
 * in the cache dir with the system ffmpeg binary. It then points a preview view at a URL ending in
 * abc.mp4, marks the view transparent, gives it a colour background and plays. The controller's
 * stream must end in abc_transparent.ts and be non-empty once the FFmpeg command stops. Playing
 * must also start the download service for video "abc".
 */
package com.galsalio.sdk.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

import com.galsalio.sdk.service.VideoDownloadService;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watch a clip on a plain background (J6): ffmpeg puts the cached clip on the background colour
 * as a stream the player follows, and the alpha copy is then asked for.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreviewVideoViewTest {

    @Test
    public void aClipOnAPlainBackgroundIsRenderedOntoItsColour() throws Exception {
        ParseTestSupport.initApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File clip = new File(activity.getCacheDir(), "abc.mp4");
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=s=64x48:d=1",
                "-pix_fmt", "yuv420p", clip.getAbsolutePath()).redirectErrorStream(true).start();
        // The process output is drained so ffmpeg cannot stall on a full pipe before waitFor
        // returns; exit code 0 means the clip was written.
        p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, p.waitFor());

        PreviewVideoView view = VideoViewHelper.addVideoViewToHolder(new FrameLayout(activity), activity);
        view.setVideoURL("http://127.0.0.1:8080/movies/abc.mp4");
        view.setIsTransparent(true);
        view.setParentBackground(new ColorDrawable(0xFF336699));
        view.playTransparentVideo();

        String stream = view.getController().getFreezeState().getUrl();
        // The stream is named after the clip: "abc.mp4" becomes "abc_transparent.ts".
        assertTrue(stream, stream.endsWith("abc_transparent.ts"));
        // The stream is only complete once the FFmpeg command has stopped running, so its length
        // is checked after this wait.
        ParseTestSupport.await(() -> !FFmpeg.getInstance(activity).isFFmpegCommandRunning());
        assertTrue(new File(stream).length() > 0);
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(VideoDownloadService.ACTION_DOWNLOAD_TRANSPARENT_VIDEO, download.getAction());
        // The id in the extra is "abc", the base name of the file in the view's URL.
        assertEquals("abc", download.getStringExtra("EXTRA_VIDEO_ID"));
    }
}
