/*
 * Vocoder that shapes input with a carrier audio file chosen from a list by the level. The list
 * comes either from the constructor or from prepareEffectIfNecessary. That method copies the
 * bundled raw resources under VOCODER_PATH and stores the reported paths if the copy succeeds. The
 * effect counts as ready once a list exists. init loads the selected carrier into a Vocoder,
 * setLevel swaps carriers on the live instance, and a static flag allows one initialized vocoder
 * at a time.
 */
package com.galsalio.sdk.data.fx;

import android.content.Context;

import com.galsalio.android.recorder.Vocoder;
import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.core.R;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.job.EffectType;
import com.galsalio.sdk.utils.MathUtils;
import com.galsalio.sdk.utils.RawResourceCopier;
import com.galsalio.sdk.utils.RawResourceItem;

import java.util.List;

public class VocoderEffect implements IAudioEffect
{
    private static final String TAG = "Galsalio.AudioEffect.Vocoder";

    private Vocoder vocoder;
    private String curLoadedFile;
    /**
     * Static, so it is shared by all instances: while one instance holds an initialized vocoder,
     * init on any other throws until that instance releases.
     */
    private static boolean vocoderInitialized = false;

    private List<String> filenames;
    private float level;

    private RawResourceCopier audioAssetCopier;
    /**
     * Stops a second copy from starting while one runs. It is reset when the copy finishes,
     * whether or not it succeeded, so a failed copy can be retried.
     */
    private boolean isCopyingAssets = false;
    private IAudioEffectReadyListener listener;

    private static final String VOCODER_PATH = "galsalio_audio/vocoder";
    private static final RawResourceItem[] vocoderAssetFiles = new RawResourceItem[] {
        new RawResourceItem(R.raw.vocoder1, "vocoder1.ogg"),
        new RawResourceItem(R.raw.vocoder2, "vocoder2.ogg"),
    };


    public VocoderEffect(List<String> filenames)
    {
        DefaultLogger.d(TAG, "new Vocoder effect");
        this.filenames = filenames;
    }

    /**
     * Leaves filenames null, so the effect is not ready and has no carrier until
     * prepareEffectIfNecessary completes.
     */
    public VocoderEffect()
    {
    }

    @Override
    public synchronized void init(int sampleRate, int numChannels)
    {
        // Returns without creating a vocoder when no carrier resolves, for example before the
        // assets have been copied.
        if (getCarrierFile() == null) {
            DefaultLogger.e(TAG, "error: carrier file is null");
            return;
        }

        if (vocoderInitialized) {
            throw new IllegalStateException("Only one instance of Vocoder allowed.  Must call release first!");
        }

        vocoder = new Vocoder();
        vocoder.init(32768);
        curLoadedFile = getCarrierFile();
        vocoder.loadCarrierFile(curLoadedFile);
        vocoderInitialized = true;
        DefaultLogger.d(TAG, "init file=" + curLoadedFile);
    }

    @Override
    public void flush()
    {
        if (vocoderInitialized && vocoder != null) {
            vocoder.flush();
        }
    }

    @Override
    public synchronized void release()
    {
        DefaultLogger.d(TAG, "release");
        // Only the instance holding a vocoder clears the static flag; release on any other
        // instance changes nothing.
        if (vocoderInitialized && vocoder != null) {
            vocoder.release();
            vocoder = null;
            vocoderInitialized = false;
        }
    }

    @Override
    public int getNumAvailableSamples()
    {
        return vocoder.getNumAvailableSamples();
    }

    @Override
    public int getSamples(short[] buffer)
    {
        int result = vocoder.getSamples(buffer);
        return result;
    }

    @Override
    public void putSamples(short[] samples, int numSamples)
    {
        if (vocoder == null) {
            DefaultLogger.e(TAG, "putSamples - vocoder is null!");
        }
        vocoder.putSamplesUsingCarrierFile(samples, numSamples);
    }

    @Override
    public synchronized void setLevel(float percent)
    {
        this.level = percent;
        if (vocoder != null) {
            String newCarrier = getCarrierFile();
            // A carrier is reloaded only when the level maps to a different entry. A level with no
            // carrier leaves the current one loaded.
            if (newCarrier != null && newCarrier != curLoadedFile) {
                curLoadedFile = newCarrier;
                vocoder.loadCarrierFile(curLoadedFile);
                DefaultLogger.d(TAG, "change carrier file=" + curLoadedFile);
            }
        }
    }

    // maps the level from -1..1 onto an entry of the carrier file list
    protected String getCarrierFile()
    {
        String result = null;

        // A null list or an out-of-range index throws here and is caught, so the method returns
        // null instead.
        try {
            int index = MathUtils.transformToIntRange(this.level, -1f, 1f, 0, filenames.size());
            result = filenames.get(index);
        }
        catch (Exception ex) {
            // ignore
        }

        return result;
    }

    @Override
    public synchronized float getLevel()
    {
        return this.level;
    }

    @Override
    public EffectType getType()
    {
        return EffectType.VOCODER;
    }

    @Override
    public boolean isEffectOff()
    {
        return getCarrierFile() == null;
    }

    @Override
    public boolean effectEquals(IAudioEffectLogic effect)
    {
        boolean result = false;

        try {
            String thisCarrier = getCarrierFile();

            // A non-vocoder argument fails this cast, and a null carrier on this side fails the
            // equals call. Both cases end as false, so two effects without carriers never match.
            VocoderEffect otherAudio = (VocoderEffect) effect;
            String otherCarrier = otherAudio.getCarrierFile();

            result = thisCarrier.equals(otherCarrier);
        }
        catch (Exception ex) {
            // ignore
        }

        return result;
    }

    @Override
    public IAudioEffectLogic cloneEffect()
    {
        // The clone shares the list and level but has no vocoder of its own. It still needs init,
        // which throws while this instance holds the static slot.
        VocoderEffect audio = new VocoderEffect(filenames);
        audio.level = this.level;

        return audio;
    }

    @Override
    public void trackEffect()
    {
        // NO OP
    }

    @Override
    public boolean isEffectReady()
    {
        return (this.filenames != null);
    }

    @Override
    public void prepareEffectIfNecessary(Context context, String videoPath)
    {
        if (!isEffectReady() && !isCopyingAssets) {
            isCopyingAssets = true;
            audioAssetCopier = new RawResourceCopier(context, VOCODER_PATH);
            audioAssetCopier.setListener(new RawResourceCopier.OnFinishedListener() {
                @Override
                public void onFinished(boolean success, List<String> assetPaths)
                {
                    if (success) {
                        filenames = assetPaths;
                        // The listener is notified only on success but is dropped either way, so
                        // after a failed copy it has to be registered again.
                        if (listener != null) {
                            listener.onEffectReady();
                        }
                    }
                    audioAssetCopier = null;
                    listener = null;
                    isCopyingAssets = false;
                }
            });

            audioAssetCopier.execute(vocoderAssetFiles);
        }
    }

    @Override
    public void setEffectReadyListener(IAudioEffectReadyListener listener)
    {
        if (isEffectReady()) {
            // ready -> short circuit listener
            listener.onEffectReady();
        }
        else {
            this.listener = listener;
        }
    }

}
