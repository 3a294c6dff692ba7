/*
 * Robolectric tests of the GalsalioKeyboard input method. setUp inserts one saved video row into
 * the app's video table. The helper hosts an EditText in a plain activity and starts the keyboard
 * on its input connection under a chosen editor package name. It then opens the user's videos and
 * taps the send button of that video's item. The tests check where the send went: into the editor
 * text for an ordinary app, or to the Dummy share activity for WhatsApp.
 */
package com.galsalio.zoobecam.keyboard;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.db.GalsalioTable;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;
import com.galsalio.sdk.ui.video.adapters.BaseVideoListAdapter;
import com.galsalio.zoobecam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The video keyboard (J34): a saved video tapped in "my videos" lands in the editor as its link. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalsalioKeyboardTest {

    /**
     * Share link stored in the inserted row; for an ordinary app the editor should end up holding
     * exactly this text.
     */
    private static final String LINK = "http://127.0.0.1:8080/v/kbvideo1";
    private Application app;
    private EditText editor;
    private GalsalioKeyboard keyboard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the shared context so that state from an earlier test does not carry over into
        // the keyboard.
        GalsalioContext.clearInstance();
        ContentValues row = new ContentValues();
        // The values describe a saved, unpublished user video, the kind this test expects to find
        // in the user's own list.
        row.put(GalsalioTable.Video.KEY_VIDEO_ID, "kbvideo1");
        row.put(GalsalioTable.Video.KEY_VIDEO_TYPE, "USER");
        row.put(GalsalioTable.Video.KEY_SAVE_STATE, "YES");
        row.put(GalsalioTable.Video.KEY_IS_PUBLISHED, 0);
        row.put(GalsalioTable.Video.KEY_TITLE, "My video");
        row.put(GalsalioTable.Video.KEY_VIDEO_SHARE, LINK);
        row.put(GalsalioTable.Video.KEY_CREATION_DATE, System.currentTimeMillis());
        app.getContentResolver().insert(GalsalioTable.Video.getContentUri(app), row);
    }

    /** Opens the keyboard on an editor of the app named packageName, in "my videos", and taps the video's send. */
    private void sendSavedVideoFrom(String packageName) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(host);
        screen.setOrientation(LinearLayout.VERTICAL);
        editor = new EditText(host);
        editor.setText("hello");
        screen.addView(editor);
        EditorInfo info = new EditorInfo();
        // The connection is created before packageName is set, but the same info object is later
        // passed to startInput, so the keyboard still sees the package name.
        InputConnection connection = editor.onCreateInputConnection(info);
        info.packageName = packageName;

        keyboard = Robolectric.buildService(GalsalioKeyboard.class).create().get();
        View input = keyboard.onCreateInputView();
        screen.addView(input);
        host.setContentView(screen);
        ((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(connection, info);
        // Called after startInput, in the order the system uses when it shows the keyboard over an
        // editor.
        keyboard.onWindowShown();

        // Switches the keyboard to the list of the user's videos.
        input.findViewById(R.id.zoobes).performClick();
        RecyclerView grid = (RecyclerView) input.findViewById(R.id.zoobies_list);
        // The list fills asynchronously, so this lambda is polled. Once the adapter knows the
        // video, its position is non-negative and the grid scrolls there. The wait ends when a
        // keyboard item child is attached.
        ParseTestSupport.await(() -> {
            int video = ((BaseVideoListAdapter) grid.getAdapter()).getPositionFromId("kbvideo1");
            if (video >= 0) grid.scrollToPosition(video);
            return savedVideoIn(grid) != null;
        });
        savedVideoIn(grid).send.performClick();
        // Runs the main looper work the send posted, which would otherwise stay queued because the
        // looper is paused.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached child that is a keyboard item, or null; only attached children
     * are seen, which is why the wait above scrolls to the video first.
     */
    private static GalsalioKeyboardItem savedVideoIn(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof GalsalioKeyboardItem) return (GalsalioKeyboardItem) grid.getChildAt(i);
        }
        return null;
    }

    @Test
    public void tappedVideoReplacesTheEditorTextWithItsLink() {
        sendSavedVideoFrom("com.example.notes");

        // For an ordinary app the link replaces "hello" entirely, and no activity is started.
        assertEquals(LINK, editor.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inWhatsAppTheVideoIsHandedToTheShareScreen() {
        // The WhatsApp route hands the video to a screen that writes a file, so the storage
        // permission is granted before the send.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sendSavedVideoFrom("com.whatsapp");

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Dummy.class.getName(), share.getComponent().getClassName());
        // The mask checks only that the new-task flag is set, whatever other flags the intent
        // carries; the flag is needed because the start comes from outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The video reaches the share screen through the static Dummy.videoData, and the editor
        // keeps "hello" because no link is typed on this route.
        assertEquals("kbvideo1", Dummy.videoData.getId());
        assertEquals("hello", editor.getText().toString());
    }
}
