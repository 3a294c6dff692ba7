/*
 * Checks the fullscreen preview's hand-over. It starts from the position and play state passed in
 * a VideoFreezeState in the intent. When the fullscreen button is pressed, it returns that state
 * as an OK result. It also puts its video surface back on top after the screen is stopped and
 * restarted.
 */
package com.galsalio.sdk.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import com.galsalio.sdk.R;
import com.galsalio.sdk.controller.IVideoController;
import com.galsalio.sdk.controller.VideoFreezeState;
import com.galsalio.sdk.ui.profiles.ParseTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watch a video (J6): fullscreen takes over the card's position and hands it back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreviewActivityFullscreenTest {

    private static final String URL = "http://127.0.0.1:8080/movies/abc.mp4";

    @Test
    public void fullscreenContinuesWhereTheCardWasAndHandsThePositionBack() {
        ParseTestSupport.initApp();
        // The card state holds a local file URI, while the intent's URL extra differs; the
        // assertions expect the player to load the extra and the returned state to carry that URL
        // too.
        VideoFreezeState cardState = new VideoFreezeState("file:///sdcard/Movies/abc.mp4", true);
        cardState.setPosition(1500);
        Intent intent = new Intent().putExtra(PreviewActivityFullscreen.EXTRA_VIDEO_URL, URL);
        cardState.saveToIntent(intent);

        PreviewActivityFullscreen activity = Robolectric.buildActivity(PreviewActivityFullscreen.class, intent).setup().get();
        // In paused looper mode, work posted during setup runs only when the main looper is idled,
        // so this comes before the video URI is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoview);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(URL, video.getVideoURIString());

        // Robolectric never prepares the video by itself; calling the prepared listener by hand is
        // what leads to the seek to 1500 and the start of playback.
        video.getOnPreparedListener().onPrepared(null);
        IVideoController controller = ((com.galsalio.sdk.ui.base.PreviewVideoView) videoView.getParent()).getController();
        assertTrue(controller.isPlaying());
        assertEquals(1500, videoView.getCurrentPosition());
        assertFalse(activity.findViewById(R.id.play_btn).isShown());

        activity.findViewById(R.id.fullscreen_btn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Pressing the button inside fullscreen finishes the screen and sets the state as its
        // result, which getFromIntent reads back.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        VideoFreezeState back = VideoFreezeState.getFromIntent(shadow.getResultIntent());
        assertEquals(URL, back.getUrl());
        assertEquals(1500, back.getPosition());
        assertTrue(back.isPlayOnResume());
    }

    @Test
    public void comingBackToFullscreenBringsTheVideoToTheFrontAgain() {
        ParseTestSupport.initApp();
        Intent intent = new Intent().putExtra(PreviewActivityFullscreen.EXTRA_VIDEO_URL, URL);
        ActivityController<PreviewActivityFullscreen> screen = Robolectric.buildActivity(PreviewActivityFullscreen.class, intent).setup();
        VideoView videoView = (VideoView) screen.get().findViewById(R.id.videoview);
        // isZOrderedOnTop is not public on the view, so it is read through reflection.
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(videoView, "isZOrderedOnTop"));

        // Stopping must lower the surface's z-order; the restart and resume below must raise it
        // again.
        screen.pause().saveInstanceState(new Bundle()).stop();
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(videoView, "isZOrderedOnTop"));
        screen.restart().resume();
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(videoView, "isZOrderedOnTop"));
    }
}
