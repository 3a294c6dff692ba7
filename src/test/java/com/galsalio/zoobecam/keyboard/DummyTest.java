/*
 * Robolectric test of the Dummy share activity. It resets the Parse test state, grants storage
 * permission, renders a video and registers an app that accepts video/mp4. It then sets the static
 * fields Dummy reads and builds the activity. Once Dummy finishes, the test checks the intent it
 * started and the downloaded file.
 */
package com.galsalio.zoobecam.keyboard;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.video.VideoTestSupport;
import com.galsalio.sdk.ui.video.controller.SharingControllerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keyboard's share screen (J34): a video not yet on the device is downloaded, then its file goes to the app. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DummyTest {

    @Test
    public void downloadsTheVideoThenHandsItsFileToWhatsApp() throws Exception {
        ParseTestSupport.reset();
        // Granted on the shadow application so that a check for external storage write permission
        // passes while the file is written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoTestSupport.start();
        VideoData video = VideoTestSupport.render();
        // Registers an app for package com.whatsapp that takes video/mp4, so the share intent has
        // a target to resolve to.
        SharingControllerTest.installApp("com.whatsapp", "video/mp4");
        // The video, the target app and the source go in as static fields on Dummy rather than as
        // intent extras.
        Dummy.videoData = video;
        Dummy.shareApp = ShareApp.WHATSAPP;
        Dummy.source = "whatsapp";

        Dummy dummy = Robolectric.buildActivity(Dummy.class).setup().get();
        // Polls until Dummy finishes, which the assertions below expect to happen only after the
        // download and the hand-off.
        VideoTestSupport.await(dummy::isFinishing);

        Intent sent = shadowOf(dummy).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        // The shared stream URI must be exactly the path the config derives from the video id, and
        // the file must hold more than 8 bytes, so an empty or stub file fails the test.
        File file = GalsalioContext.config().generateLocalVideoFile(dummy, video.getId());
        assertEquals(file.getAbsolutePath(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 8);
    }
}
