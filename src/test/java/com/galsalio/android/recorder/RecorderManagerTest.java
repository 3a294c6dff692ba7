/*
 * Drives the recorder's singleton manager through start, stop, pause and resume while a synthetic
 * one-second voice feeds the microphone, and checks both the order of the callbacks and the
 * decoded Ogg file. Each setUp installs a fresh VoiceSource, gets the manager through getInstance
 * with the shared listener and resumes it. Each tearDown pauses it and waits for "capture
 * stopped", so capture from one test has ended before the next begins. The listener appends event
 * strings and level values to lists, and the tests poll those lists through waitFor, which idles
 * the paused main looper where the callbacks are delivered.
 */
package com.galsalio.android.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The recorder's state machine with the recorder thread, the microphone (ShadowAudioRecord) and
 * the Ogg Vorbis encoder all real.
 */
// Same sandbox settings in every test that loads the app's audio libraries: a JNI library binds
// to the first class loader that loads it, and Robolectric makes one class loader per setting.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayedAudio.class)
public class RecorderManagerTest {

    /**
     * Callback names in order of arrival; "stopped" carries the file path, so a test can wait for
     * the stop of one particular file.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The listener refers to levels, which is declared below it, but it reads that field only when
     * a callback runs, and by then every field has been set.
     */
    private final Recorder.OnRecordListener listener = new Recorder.OnRecordListener() {
        @Override public void onRecordStarted() { events.add("started"); }
        @Override public void onRecordPositionUpdate(int seconds) { }
        @Override public void onLevelMeterUpdate(double level) { levels.add(level); }
        @Override public void onRecordStopped(String filename) { events.add("stopped " + filename); }
        @Override public void onAudioCaptureStopped() { events.add("capture stopped"); }
        @Override public void onRecordError(int errorCode) { events.add("error " + errorCode); }
    };
    /**
     * Level-meter readings in order of arrival; the tests treat more than four of them as proof
     * that capture has run for several buffers.
     */
    private final List<Double> levels = new ArrayList<>();
    private RecorderManager manager;
    private File dir;

    @Before
    public void setUp() {
        // A new source for each test restarts the voice at sample 0: 22050 samples of voice (one
        // second), then zeros.
        ShadowAudioRecord.setSource(new VoiceSource(1));
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // resume is paired with the pause in tearDown, which waits for the matching "capture
        // stopped".
        manager = RecorderManager.getInstance(listener);
        manager.resume();
    }

    @After
    public void tearDown() {
        manager.pause();
        waitFor(() -> events.contains("capture stopped"));
    }

    @Test
    public void recordingKeepsTheCapturedVoiceThenAQuietTail() throws Exception {
        String file = new File(dir, "voice.ogg").getPath();
        manager.startRecorder(file, 30);
        waitFor(() -> events.contains("started"));
        // Stopping only after several level updates gives the recording some of the voice, since
        // each source read sleeps 20 ms.
        waitFor(() -> levels.size() > 4);
        manager.stopRecorder();
        waitFor(() -> events.contains("stopped " + file));

        short[] pcm = VoiceSource.decode(file);
        // at least the one second of voice, and 8 buffers of quiet noise at the end
        assertTrue(pcm.length > VoiceSource.RATE);
        // The reference loudness is the RMS of the first second of the same voice, computed
        // directly; the first half second of the file must come within 20 percent of it.
        double voice = VoiceSource.rms(VoiceSource.voice(VoiceSource.RATE, VoiceSource.RATE), 0, VoiceSource.RATE);
        assertEquals(voice, VoiceSource.rms(pcm, 0, VoiceSource.RATE / 2), voice * 0.2);
        // The source gives zeros after one second, so the last 2000 samples (about 91 ms at 22050
        // Hz) must be close to silent; 200 leaves room for the quiet noise the encoder writes.
        assertTrue(VoiceSource.rms(pcm, pcm.length - 2000, pcm.length) < 200);
        for (double level : levels) {
            assertTrue(level >= 0 && level <= 1);
        }
        // Capture begins inside the voice, so the first reported level must be clearly above zero.
        assertTrue(levels.get(0) > 0.05);
    }

    @Test
    public void aStopWhileStartingIsCarriedOutOnceStarted() {
        String file = new File(dir, "short.ogg").getPath();
        manager.startRecorder(file, 30);
        // stopRecorder is called straight after startRecorder, without waiting; the test expects
        // "started" to come first anyway and the file to hold data.
        manager.stopRecorder();
        waitFor(() -> events.contains("stopped " + file));
        assertEquals("started", events.get(0));
        assertTrue(new File(file).length() > 0);
    }

    @Test
    public void afterAPauseWhileRecordingResumeRecordsAgain() {
        manager.startRecorder(new File(dir, "paused.ogg").getPath(), 30);
        waitFor(() -> events.contains("started"));
        manager.pause();
        waitFor(() -> events.contains("capture stopped"));
        assertFalse(manager.isRecording());

        // Events are cleared so the next waits only see the second session.
        events.clear();
        manager.resume();
        String file = new File(dir, "again.ogg").getPath();
        manager.startRecorder(file, 30);
        waitFor(() -> events.contains("started"));
        manager.stopRecorder();
        waitFor(() -> events.contains("stopped " + file));
    }

    @Test
    public void aStartWithNoRecorderCreatedKeepsRecordingUntilStopped() {
        // The pause happens before any start, so startRecorder runs while no recorder exists.
        manager.pause();
        waitFor(() -> events.contains("capture stopped"));
        events.clear();

        String file = new File(dir, "cold.ogg").getPath();
        manager.startRecorder(file, 30);
        waitFor(() -> events.contains("started"));
        // Levels are cleared so the wait counts only updates after "started", and the recording
        // must still be running once they arrive.
        levels.clear();
        waitFor(() -> levels.size() > 4);
        assertFalse(events.contains("stopped " + file));
        manager.stopRecorder();
        waitFor(() -> events.contains("stopped " + file));
    }

    /** Runs the main looper (where the recorder reports) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds. Each pass checks the condition, fails once past the
        // deadline, runs the tasks posted to the main looper, then sleeps 5 ms so the recorder
        // thread can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // In PAUSED looper mode, posted callbacks run only when the looper is idled, so
            // without this the listener lists would never change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
