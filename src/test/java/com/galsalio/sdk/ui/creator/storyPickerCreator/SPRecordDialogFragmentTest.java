package com.galsalio.sdk.ui.creator.storyPickerCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galsalio.android.recorder.RecorderManagerTest;
import com.galsalio.android.recorder.VoiceSource;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.CharStory;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.SplashRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.galsalio.android.recorder.PlayedAudio;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;


/**
 * Quick record from the story picker (J13): tap a story, record in the dialog, and the fast flow
 * hands the job to the render and opens the finished video.
 */
// Same sandbox settings in every test that loads the app's audio libraries: a JNI library binds
// to the first class loader that loads it, and Robolectric makes one class loader per setting.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayedAudio.class)
public class SPRecordDialogFragmentTest {

    @After
    public void tearDown() {
        StoryPickerFragmentTest.closePicker();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aQuickRecordingBecomesAVideo() throws Exception {
        GalsalioContext.clearInstance();
        SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        VoiceSource mic = new VoiceSource(1000);
        ShadowAudioRecord.setSource(mic);
        // a story without a mouth records in the dialog (the others go to the camera)
        CharStory story = null;
        for (CharStory s : GalsalioContext.getInstance().getContentModel().getAllStories()) {
            if (story == null && !s.isMouth() && !s.nodeAnimation) story = s;
        }
        assertNotNull("the content has a story without a mouth", story);
        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker();
        StoryPickerFragmentTest.tapStory(picker, story.getId());
        idle();
        SPRecordDialogFragment dialog = find(picker);
        assertNotNull("the record dialog opens", dialog);
        View root = dialog.getView();

        View record = root.findViewById(R.id.record_btn);
        record.performClick();
        RecorderManagerTest.waitFor(() -> root.findViewById(R.id.countdown).getVisibility() == View.VISIBLE);
        int start = mic.position();
        RecorderManagerTest.waitFor(() -> mic.position() > start + 2 * VoiceSource.RATE);
        record.performClick();

        // the fast flow renders with no voice effect, then opens the saved video at home
        long end = System.currentTimeMillis() + 60000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            SplashRunner.idle();
            next = shadowOf(picker.getActivity()).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the video is opened", next);
        assertNotNull(next.getExtras().get("EXTRA_AUTO_PLAY_VIDEO"));
        assertEquals(EffectType.NONE, GalsalioContext.getInstance().getJob().getFxType());
        assertNull(GalsalioContext.getInstance().getJob().getAudio());
    }

    private static SPRecordDialogFragment find(StoryPickerFragment picker) {
        for (Fragment f : picker.getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof SPRecordDialogFragment && f.getView() != null) return (SPRecordDialogFragment) f;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
