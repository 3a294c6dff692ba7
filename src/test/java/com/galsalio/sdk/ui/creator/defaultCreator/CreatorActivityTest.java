/*
 * Drives CreatorActivity under Robolectric with a paused main looper, so posted work runs only
 * when a test calls idle() or idleFor(). setUp resets the GalsalioContext singleton, runs the
 * splash, makes the first story without node animation the job's story, grants permissions and
 * routes the AudioRecord shadow to a synthetic VoiceSource before the activity is built. The voice
 * test records through the record button and decodes the job's audio file. It then plays that
 * audio back through each effect and measures what PlayedAudio captured against the raw recording.
 * The gallery test answers the chooser and crop intents by hand and checks the bitmap the job ends
 * up using as its background. Work on other threads is waited for by polling with
 * RecorderManagerTest.waitFor.
 */
package com.galsalio.sdk.ui.creator.defaultCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.galsalio.android.recorder.PlayedAudio;
import com.galsalio.android.recorder.RecorderManagerTest;
import com.galsalio.android.recorder.VoiceSource;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.job.JobCreator;
import com.galsalio.zoobecam.ui.SplashRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The creator (J14, J15): record a voice and hear it back through the effects, and take a
 * background from the gallery, crop it and place it.
 */
// Same sandbox settings in every test that loads the app's audio libraries: a JNI library binds
// to the first class loader that loads it, and Robolectric makes one class loader per setting.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayedAudio.class)
public class CreatorActivityTest {

    /**
     * Used as samples per second: 2 * RATE is compared with mic positions and decoded lengths as
     * two seconds of sound.
     */
    private static final int RATE = VoiceSource.RATE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One source is both fed to the AudioRecord shadow and read by the tests, so mic.position()
     * tracks how much the recorder has taken.
     */
    private final VoiceSource mic = new VoiceSource(1000);
    private ActivityController<CreatorActivity> controller;
    private CreatorActivity creator;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton first means no job or content from an earlier test survives; the
        // splash then loads content again.
        GalsalioContext.clearInstance();
        SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Takes the first story whose nodeAnimation is false; if there is none, the job keeps
        // whatever story the splash left.
        for (CharStory story : GalsalioContext.getInstance().getContentModel().getAllStories()) {
            if (!story.nodeAnimation) {
                GalsalioContext.getInstance().getJob().setStory(story);
                break;
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Must come before buildActivity so the recorder opened by the activity reads this source.
        ShadowAudioRecord.setSource(mic);
        // setup() runs create, start and resume; the idle() after it drains the tasks those steps
        // posted to the paused looper.
        controller = Robolectric.buildActivity(CreatorActivity.class, new Intent(app, CreatorActivity.class)).setup();
        creator = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // The wait below is wall-clock time, not looper time, because the recorder runs on its own
        // thread.
        controller.pause().stop().destroy();
        // let the recorder thread see the stop
        long end = System.currentTimeMillis() + 300;
        RecorderManagerTest.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void recordMyVoiceAndHearItBackThroughEachEffect() throws Exception {
        View record = creator.findViewById(R.id.record_btn);
        record.performClick();
        // The countdown becoming visible is taken as the sign that recording has begun.
        RecorderManagerTest.waitFor(() -> creator.findViewById(R.id.countdown).getVisibility() == View.VISIBLE);
        int start = mic.position();
        // More than two seconds of input past this point is what lets the length check after the
        // stop pass.
        RecorderManagerTest.waitFor(() -> mic.position() > start + 2 * RATE);
        record.performClick();
        JobCreator job = GalsalioContext.getInstance().getJob();
        // The job's audio is set asynchronously after the second click, so it is polled for.
        RecorderManagerTest.waitFor(() -> job.getAudio() != null);
        short[] voice = VoiceSource.decode(job.getAudio().filename);
        assertTrue(voice.length > 2 * RATE);
        // 8 * RATE / 2 is four seconds of samples, so end marks where the voiced part stops and
        // the analysis windows below stay out of the silence.
        int end = voice.length - 8 * RATE / 2; // the recorder's quiet tail is 8 buffers of half a second
        double voicePitch = median(VoiceSource.pitches(voice, 0, end));

        // the voice effects: the pitch shift starts at its middle level; "low" is an octave down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // screen changes pause after a tap
        creator.findViewById(R.id.fxBtnView).performClick();
        idle();
        creator.findViewById(R.id.fx_btn_low).performClick();
        short[] low = play();
        // The median pitch of the low playback must sit one unit under the recording's, within 0.1
        // either way.
        assertEquals(voicePitch - 1, median(VoiceSource.pitches(low, 0, end)), 0.1);

        // the other effects come from the effect chooser, opened by a sequence of level presses
        chooseEffect(R.id.fx_vocoder_robot);
        short[] robot = play();
        // The window leaves a quarter second off each edge of the voiced part to skip onsets.
        double loud = VoiceSource.rms(robot, RATE / 4, end - RATE / 4);
        assertTrue("the carrier sounds while the voice does: " + loud, loud > 300);
        // From one second after the voice ends to the end of the buffer, loudness must fall below
        // a tenth of the voiced level.
        assertTrue(VoiceSource.rms(robot, end + RATE, robot.length) < loud / 10);

        chooseEffect(R.id.fx_track_monotone);
        short[] flat = play();
        double spread = VoiceSource.pitchSpread(voice, 0, end);
        // Checks that the recording varies in pitch enough for the flattening check after it to
        // mean anything.
        assertTrue(spread > 0.2);
        assertTrue(VoiceSource.pitchSpread(flat, 0, end) < spread / 3);
    }

    @Test
    public void aGalleryPictureIsCroppedAndPlacedAsTheBackground() throws Exception {
        // the picture: left half red, right half blue
        Bitmap picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // Fills the bitmap blue, then the loops paint columns 0 to 639 red, leaving 640 to 1279
        // blue.
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 720; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back exactly and the quality value has no
            // effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        creator.findViewById(R.id.bgBtnView).performClick();
        idle();
        ArrayList<View> gallery = new ArrayList<>();
        // The gallery button is found by its content description.
        creator.getWindow().getDecorView().findViewsWithText(gallery,
                app.getString(R.string.zoobeaccess_creator_gallery), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        gallery.get(0).performClick();
        // The gallery tap starts a chooser for a result; the test replies to it itself with the
        // file's URI.
        Intent chooser = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(creator).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();

        // Robolectric does not launch the started activity, so CropActivity is built here from the
        // exact intent the creator sent.
        Intent cropIntent = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        View save = crop.findViewById(R.id.save);
        // Save is enabled only once the crop screen is ready.
        RecorderManagerTest.waitFor(save::isEnabled);

        // drag the picture to the right by a fifth of the view
        View image = crop.findViewById(R.id.crop_image_view);
        // For a 1000 px wide view, x0 is 300 and x1 is 500, a drag of 200 px, with the middle move
        // at 400.
        float y = image.getHeight() / 2f, x0 = image.getWidth() * 0.3f, x1 = image.getWidth() * 0.5f;
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t and are 50 ms apart, forming one gesture.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y, 0));
        save.performClick();
        // Waits for the crop screen to finish, which happens after save completes.
        RecorderManagerTest.waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The crop result is returned under the crop request's intent, as a real return would be.
        shadowOf(creator).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        idle();
        String background = GalsalioContext.getInstance().getJob().getBackground().getFilename();
        // The job's background must be the very file whose path the crop returned.
        assertEquals(shadowOf(crop).getResultIntent().getData().getPath(), background);
        Bitmap cropped = BitmapFactory.decodeFile(background);
        assertEquals(640, cropped.getWidth());
        assertEquals(360, cropped.getHeight());
        // the red half now reaches past the middle of the background
        int pixel = cropped.getPixel(cropped.getWidth() * 6 / 10, cropped.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }

    /** Presses the level buttons in the order that opens the effect chooser, then picks one. */
    private void chooseEffect(int effectId) {
        // Nine level presses in this exact order; the chooser opens only after the full sequence.
        int[] presses = {R.id.fx_btn_high, R.id.fx_btn_off, R.id.fx_btn_high, R.id.fx_btn_off, R.id.fx_btn_high,
                R.id.fx_btn_low, R.id.fx_btn_high, R.id.fx_btn_off, R.id.fx_btn_low};
        for (int id : presses) {
            creator.findViewById(id).performClick();
        }
        idle();
        // Looked up by the tag "fx"; if the presses did not open it, this is null and the next
        // line fails.
        DialogFragment chooser = (DialogFragment) creator.getSupportFragmentManager().findFragmentByTag("fx");
        ((RadioGroup) chooser.getDialog().findViewById(R.id.fx_selector)).check(effectId);
        chooser.getDialog().findViewById(R.id.btn_done).performClick();
        idle();
    }

    /** Plays the recording with the play button and returns what the speaker got. */
    private short[] play() {
        // This first take empties anything played before, so the second take holds only this
        // playback.
        PlayedAudio.take();
        View playButton = creator.findViewById(R.id.play_btn);
        playButton.performClick();
        // The play button stays selected while playing, so deselection marks the end of playback.
        RecorderManagerTest.waitFor(() -> !playButton.isSelected());
        return PlayedAudio.take();
    }

    private static double median(double[] sorted) {
        return sorted[sorted.length / 2];
    }

    /**
     * Runs only the tasks due now and does not move the looper clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
