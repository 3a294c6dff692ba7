package com.galsalio.sdk.ui.creator.storyPickerCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galsalio.android.recorder.RecorderManagerTest;
import com.galsalio.android.recorder.VoiceSource;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.GalsalioSplashActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick record from the story picker (J13): tap a story, record in the dialog, and the fast flow
 * hands the job to the render and opens the finished video.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SPRecordDialogFragmentTest {

    @Test
    public void aQuickRecordingBecomesAVideo() throws Exception {
        GalsalioContext.clearInstance();
        Intent homeIntent = GalsalioSplashActivityTest.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        VoiceSource mic = new VoiceSource(1000);
        ShadowAudioRecord.setSource(mic);

        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker(homeIntent);
        List<View> cards = new ArrayList<>();
        StoryPickerFragmentTest.collect(picker.getView(), R.id.story_character, cards);
        View first = null;
        for (View c : cards) {
            if (c.getTag() instanceof Integer && (first == null || (Integer) c.getTag() < (Integer) first.getTag())) first = c;
        }
        first.performClick();
        idle();
        SPRecordDialogFragment dialog = null;
        for (Fragment f : picker.getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof SPRecordDialogFragment) dialog = (SPRecordDialogFragment) f;
        }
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
            idle();
            next = shadowOf(picker.getActivity()).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the video is opened", next);
        assertNotNull(next.getStringExtra("EXTRA_AUTO_PLAY_VIDEO"));
        assertEquals(EffectType.NONE, GalsalioContext.getInstance().getJob().getFxType());
        assertNull(GalsalioContext.getInstance().getJob().getAudio());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
