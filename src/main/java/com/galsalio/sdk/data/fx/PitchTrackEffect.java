/*
 * Pitch-tracking effect whose bender needs a pitch contour computed from an audio file.
 * prepareEffectIfNecessary starts a background analysis that fills pitches and info. When the
 * result is posted back, the effect becomes ready and any waiting listener is notified once. init
 * then builds a PitchBender from that contour and picks the speed function from the level: 0
 * selects PitchDoomFunction, and any other level selects the exaggerate function. Requests for
 * another file during an analysis are coalesced into a single rerun afterwards.
 */
package com.galsalio.sdk.data.fx;

import android.content.Context;
import android.os.AsyncTask;

import com.galsalio.android.recorder.PitchTracker;
import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.android.recorder.fx.PitchBender;
import com.galsalio.android.recorder.fx.PitchBenderExaggerate;
import com.galsalio.android.recorder.fx.PitchDoomFunction;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.EffectType;

public class PitchTrackEffect implements IAudioEffect
{
    public static final String TAG = "Galsalio.Effect.PitchTrack";

    private PitchBender pitchBender;
    private float[] pitches;
    private float level;
    private PitchBenderExaggerate exaggerateFunction;
    /**
     * Passed to the tracker during analysis and read back for window, step and sample-rate
     * logging. It is then handed to the bender together with pitches.
     */
    private PitchTracker.PitchTrackerInfo info = new PitchTracker.PitchTrackerInfo();
    private IAudioEffectReadyListener listener;
    /**
     * True from the start of one analysis until its result is posted back; it stops a second task
     * from starting.
     */
    private boolean isConverting;
    /**
     * The latest path asked for. On completion it is compared with convertingAudioFile to detect a
     * change made mid-analysis.
     */
    private String requestedAudioFile;
    private String convertingAudioFile;



    @Override
    public EffectType getType()
    {
        return EffectType.PITCH_TRACK;
    }

    @Override
    public synchronized void init(int sampleRate, int numChannels)
    {
        // Without pitches nothing is built and the sample methods have no bender, so analysis must
        // finish before init.
        if (pitches != null) {
            pitchBender = new PitchBender(pitches, info);
            exaggerateFunction = new PitchBenderExaggerate(level);
            if (level == 0) {
                pitchBender.setSpeedFunction(new PitchDoomFunction());
            }
            else {
                pitchBender.setSpeedFunction(exaggerateFunction);
            }
        }
    }

    @Override
    public void flush()
    {
        if (pitchBender != null) {
            pitchBender.flush();
        }
    }

    @Override
    public synchronized void release()
    {
    }

    @Override
    public int getNumAvailableSamples()
    {
        return pitchBender.getNumAvailableSamples();
    }

    @Override
    public int getSamples(short[] buffer)
    {
        // Asks the bender to fill the whole buffer rather than a caller-given count.
        int retVal = pitchBender.getSamples(buffer, buffer.length);
        return retVal;
    }

    @Override
    public void putSamples(short[] samples, int numSamples)
    {
        pitchBender.putSamples(samples, numSamples);
    }

    @Override
    public synchronized void setLevel(float percent)
    {
        this.level = percent;
        // Before init the level is only stored; init reads it to choose the speed function.
        if (exaggerateFunction != null) {
            exaggerateFunction.setLevel(percent);
        }

        if (pitchBender != null) {
            if (percent == 0) {
                pitchBender.setSpeedFunction(new PitchDoomFunction());
            }
            else {
                pitchBender.setSpeedFunction(exaggerateFunction);
            }
        }
    }

    @Override
    public float getLevel()
    {
        return this.level;
    }

    @Override
    public boolean isEffectOff()
    {
        return false;
    }

    @Override
    public boolean effectEquals(IAudioEffectLogic effect)
    {
        boolean result = (effect instanceof PitchTrackEffect)
                && (Float.compare(this.getLevel(), effect.getLevel()) == 0);

        return result;
    }

    @Override
    public IAudioEffectLogic cloneEffect()
    {
        PitchTrackEffect audio = new PitchTrackEffect();
        audio.level = this.level;
        audio.pitches = this.pitches; // copy ref only
        audio.info = this.info; // copy ref only
        return audio;
    }

    @Override
    public void trackEffect()
    {
        // NO OP
    }

    @Override
    public void prepareEffectIfNecessary(Context context, String videoPath)
    {
        DefaultLogger.d(TAG, "prepareEffectIfNecessary audio=" + videoPath);
        startPitchAnalysis(videoPath);
    }

    @Override
    public boolean isEffectReady()
    {
        // pitches is assigned in the background before onPostExecute clears isConverting, so
        // readiness flips only after completion handling has run.
        return (this.pitches != null && !this.isConverting);
    }

    @Override
    public void setEffectReadyListener(IAudioEffectReadyListener listener)
    {
        if (isEffectReady()) {
            // ready -> short circuit listener
            listener.onEffectReady();
        }
        else {
            // Only one pending listener is kept; registering another before readiness replaces the
            // first.
            this.listener = listener;
        }
    }

    private void startPitchAnalysis(String audioPath)
    {
        requestedAudioFile = audioPath;
        if (!isConverting) {
            isConverting = true;
            // Clearing pitches keeps isEffectReady false for the whole run. If a run is already
            // active, only requestedAudioFile changes. For example, asking for A, then B, then C
            // during A's analysis leads to one rerun, for C, after A finishes.
            pitches = null;
            convertingAudioFile = audioPath;
            new PitchAnalysisTask().execute(audioPath);
        }
    }

    private void onPitchAnalysisComplete()
    {
        isConverting = false;
        if (!convertingAudioFile.equals(requestedAudioFile)) {
            // changed filename while converting
            // start again with the new file
            startPitchAnalysis(requestedAudioFile);
        }
        else { // the convert completed for correct file
            if (this.listener != null) {
                listener.onEffectReady();
                // Cleared so a registered listener fires at most once.
                listener = null;
            }
        }
    }

    private class PitchAnalysisTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            String audioPath = params[0];
            DefaultLogger.d(TAG, "PitchAnanalysisTask start");

            PitchTracker tracker = new PitchTracker();
            pitches = tracker.pitchAnalysis(audioPath, 60f, 400f, 93f, 4, 1.1f, info);

            StringBuilder sb = new StringBuilder();
            DefaultLogger.d(TAG,
                    String.format("PitchAnalysisTask done : count=%d windowSize=%d stepSize=%d sampleRate=%d",
                    pitches.length, info.windowSize, info.stepSize, info.sampleRate));
            // Splits the pitch log into chunks of just over 2000 characters so each log line stays
            // bounded.
            for (float p : pitches) {
                sb.append(String.format("%.2f,  ", p));
                if (sb.length() > 2000) {
                    DefaultLogger.d(TAG, "pitches... = " + sb);
                    sb = new StringBuilder();
                }
            }
            DefaultLogger.d(TAG, "pitches = " + sb);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // AsyncTask runs onPostExecute on the main thread, so completion handling, reruns and
            // listener callbacks happen there.
            PitchTrackEffect.this.onPitchAnalysisComplete();
        }

    }
}
