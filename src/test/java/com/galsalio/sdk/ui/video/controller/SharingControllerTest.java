/*
 * Checks that sharing picks the delivery by what the target app accepts. An app registered for
 * plain text gets the video's share link as text, with no download needed. An app registered for
 * MP4 gets the local video file as a stream. The apps exist only as intent filters added to
 * Robolectric's package manager, and the video is built from a one-row cursor.
 */
package com.galsalio.sdk.ui.video.controller;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.net.Uri;

import com.galsalio.sdk.models.VideoData;
import com.galsalio.sdk.share.ShareApp;
import com.galsalio.sdk.share.SharingAppInfo;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share a video to an app (J9): a link app gets the link, a file app gets the downloaded file. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SharingControllerTest {

    /**
     * Registers an activity under the package that answers ACTION_SEND for one MIME type, so
     * sharing lookups find it. A malformed MIME type is rethrown as an IllegalArgumentException.
     */
    public static void installApp(String pkg, String mimeType) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void theChosenAppGetsTheLinkOrTheFile() throws Exception {
        ParseTestSupport.initApp();
        // The plain-text app is the link target, and the MP4 app below is the file target.
        installApp("kik.android", "text/plain");
        installApp("com.whatsapp", "video/mp4");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "abc.mp4");
        // The file has to exist on disk, since its URI is what the file share sends.
        file.createNewFile();
        MatrixCursor row = new MatrixCursor(new String[]{"hash", "shareUrl", "localUri", "title"});
        row.addRow(new Object[]{"abc", "http://story.clipshare.example/abc", Uri.fromFile(file).toString(), "Hello"});
        // The cursor must sit on the row before VideoData reads its columns.
        row.moveToFirst();
        VideoData video = new VideoData(row);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        SharingAppInfo kik = SharingController.getSharingApp(activity, video, ShareApp.KIK);
        assertTrue(kik.canSendLink);
        // A link-only share needs no downloaded file.
        assertFalse(SharingController.shareRequiresVideoDownloaded(kik));
        new SharingController(activity).doShare(video, kik, "");
        Intent sent = shadow.getNextStartedActivity();
        assertEquals("kik.android", sent.getPackage());
        // Only the end of the text is checked: the share page carrying the video's meta link. The
        // actual text is the failure message.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(".clipshare.example/#/?url=http://story.clipshare.example/meta/abc"));

        SharingAppInfo whatsapp = SharingController.getSharingApp(activity, video, ShareApp.WHATSAPP);
        assertTrue(whatsapp.canSendFile);
        assertTrue(SharingController.shareRequiresVideoDownloaded(whatsapp));
        new SharingController(activity).doShare(video, whatsapp, "");
        sent = shadow.getNextStartedActivity();
        // The file share names a full component, so the package is read from the component rather
        // than from getPackage.
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        // The stream extra is the file URI taken from the cursor's localUri column.
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
