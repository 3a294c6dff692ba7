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
import android.view.ViewGroup;

import com.galsalio.android.recorder.RecorderManagerTest;
import com.galsalio.android.recorder.VoiceSource;
import com.galsalio.sdk.R;
import com.galsalio.sdk.core.GalsalioContext;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragment;
import com.galsalio.sdk.ui.storypicker.fragments.StoryPickerFragmentTest;
import com.galsalio.zoobecam.ui.SplashRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.galsalio.android.recorder.PlayedAudio;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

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

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aQuickRecordingBecomesAVideo() throws Exception {
        GalsalioContext.clearInstance();
        Intent homeIntent = SplashRunner.runSplash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        VoiceSource mic = new VoiceSource(1000);
        ShadowAudioRecord.setSource(mic);
        StoryPickerFragment picker = StoryPickerFragmentTest.openPicker(homeIntent);

        // the first story that records in the dialog (stories with a mouth go to the camera)
        List<View> cards = new ArrayList<>();
        collect(picker.getView(), R.id.story_character, cards);
        SPRecordDialogFragment dialog = null;
        for (View card : cards) {
            card.performClick();
            idle();
            dialog = find(picker);
            if (dialog != null && dialog.getView().findViewById(R.id.fastToggleBtn).getVisibility() == View.VISIBLE) break;
            if (dialog != null) dialog.dismissAllowingStateLoss();
            dialog = null;
        }
        assertNotNull("a story without a mouth opens the quick record dialog", dialog);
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

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
