/*
 * Converts an audio file through an effect on a background HandlerThread and reports the outcome
 * to a BasicAudioPlayer on the main thread. convertAudio records the output Uri and a clone of the
 * effect, then posts an AudioConverterTask. The task decodes, feeds samples through the effect,
 * encodes the result and posts its outcome back. Only the task still held in mConverterTask may
 * deliver onConversionDone, so cancelConversion or a newer convertAudio silences older tasks.
 * destroy stops the thread, and a later convertAudio starts a new one.
 */
package com.galsalio.android.recorder;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galsalio.android.recorder.fx.IAudioEffectLogic;
import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;

/**
 * Utility class for converting Audio files using an AudioEffectLogic 
 */
public class AudioConverter
{
    public static final String TAG = DefaultLogger.makeLogTag(AudioConverter.class);

    /**
     * The most recent task. It is null when idle or cancelled, and it is compared by identity on
     * the main thread to decide whether a finished task may report.
     */
    private AudioConverterTask mConverterTask;
    private BasicAudioPlayer mListener;
    private HandlerThread mThread;
    
    /**
     * Set when a conversion starts, not when it ends; cancellation, failure and clearConvertedFile
     * reset it to null.
     */
    private Uri mConvertedUri = null;
    private IAudioEffectLogic mConvertedEffect;

    public void setListener(BasicAudioPlayer listener)
    {
        mListener = listener;
    }

    /**
     * Start a background thread to convert the audio from the given input file
     * and store the result in the given output file
     */
    public void convertAudio(Uri fileIn, Uri fileOut, IAudioEffectLogic effect)
    {
        if (mThread == null)
        {
            // Created on first use and reused for later conversions, so queued tasks run one after
            // another on a single looper.
            mThread = new HandlerThread("converter", -1);
            mThread.start();
        }
        // Stored before any work starts, so getConvertedUri already returns it while converting.
        mConvertedUri = fileOut;
        String inputFilename = fileIn.getPath();
        String outputFilename = fileOut.getPath();
        
        // keep a copy of the effect settings used for this conversion
        mConvertedEffect = effect.cloneEffect();
        // The task works on the effect object passed in, while the clone keeps the settings for
        // getConvertedEffect. A previous task is not cancelled here; it still runs first on the
        // looper, but its callback is dropped because mConverterTask now refers to the new task.
        mConverterTask = new AudioConverterTask(inputFilename,outputFilename,effect);
        
        Handler convertHandler = new Handler(mThread.getLooper());
        convertHandler.post(mConverterTask);
    }
    
    /**
     * If a converter task is running, it will be cancelled
     */
    public void cancelConversion()
    {
        if (mConverterTask != null)
        {
            DefaultLogger.d(TAG,"cancelling audio conversion");
            mConverterTask.cancel();
            // Clearing the field makes the identity check in run() discard a result that was
            // already posted to the main thread.
            mConverterTask = null;
            
            mConvertedUri = null;
        }
    }

    private void onConversionDone(boolean success)
    {
        DefaultLogger.d(TAG,"audio conversion done - success=" + success);
        mConverterTask = null;
        // On failure the listener gets a null Uri, and BasicAudioPlayer will not reuse the partial
        // output, since it needs a non-null getConvertedUri.
        if (!success)
        {
           mConvertedUri = null; 
        }
        mListener.onConversionDone(success, mConvertedUri);
    }

    /**
     * Check if the converter is doing background work
     */
    public boolean isConverting()
    {
        // True from convertAudio until the result is delivered or cancelled, including while the
        // task is still queued.
        return mConverterTask != null;
    }
    
    /**
     * Return the Uri of the latest converted file, or null
     */
    public Uri getConvertedUri()
    {
        return mConvertedUri;
    }

    /**
     * The effect settings used for the latest conversion
     */
    public IAudioEffectLogic getConvertedEffect()
    {
        return mConvertedEffect;
    }

    /**
     * Set the conversion data to null, so the converted audio is not going to be used
     */
    public void clearConvertedFile()
    {
        mConvertedUri = null;
    }
    
    /**
     * Called when done with the converter 
     */
    public void destroy()
    {
        if (mConverterTask != null)
        {
            // This only sets the flag; quit() drops queued tasks, and join() waits for a running
            // convert() to reach its next cancel check and return.
            mConverterTask.cancel();
        }
        if (mThread != null)
        {
            // the looper must stop before the thread can end
            mThread.quit();
            try 
            {
                mThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Cleared so that a later convertAudio starts a fresh thread.
            mThread = null;
        }
    }

    private class AudioConverterTask implements Runnable
    {
        /**
         * Volatile because cancel() is called on the main thread while convert() reads the flag on
         * the converter thread.
         */
        private volatile boolean mCancelled = false;
        private String mOutputFilename;
        private String mInputFilename;
        private IAudioEffectLogic mAudioEffect;

        public AudioConverterTask(String inputFile, String outputFile, IAudioEffectLogic audioEffect)
        {
            mAudioEffect = audioEffect;
            mInputFilename = inputFile;
            mOutputFilename = outputFile;
        }

        protected boolean isCancelled()
        {
            return mCancelled;
        }

        /**
         * Cancel the background work. The conversion stops, and the
         * onConversionDone() callback is not called.
         */
        public void cancel()
        {
            mCancelled = true;
        }

        public void run()
        {
            final boolean success = convert();
            // A cancelled task posts nothing, even if convert() finished.
            if (!mCancelled)
            {
                // callback must be done on main thread
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                mainThreadHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // This runs on the main thread, where mConverterTask is changed, so the
                        // check cannot race with cancelConversion or convertAudio.
                        if (mConverterTask == AudioConverterTask.this)
                        {
                            onConversionDone(success);
                        }
                    }
                });
            }
        }

        /**
         * Runs on the converter thread; returns true if the whole file was converted
         */
        private boolean convert()
        {
            boolean success = false;
            Decoder aacDecoder = null;
            Encoder aacEncoder = null;
            // Both buffers hold 16384 samples.
            short[] data = new short[16 * 1024];
            short[] converted = new short[16 * 1024];
            int total_converted = 0;
            int total_read = 0;
            long start = System.currentTimeMillis();
            try
            {
                aacDecoder = new Decoder(mInputFilename);

                // The sample rate sets up the effect and also turns sample counts into seconds for
                // the logs.
                int sampleRate = aacDecoder.getInfo().sampleRate;
                DefaultLogger.d(TAG,"converter file info : samplerate=" + sampleRate 
                        + "  channels=" + aacDecoder.getInfo().channels
                        + "  quality=" + aacDecoder.getInfo().quality);
                
                aacEncoder = new Encoder(mOutputFilename, aacDecoder.getInfo());
                DefaultLogger.d(TAG,"encoder initialzed");

                // This must come before the first putSamples.
                mAudioEffect.init(sampleRate, aacDecoder.getInfo().channels);
                
                int bytesread = aacDecoder.read(data);
                // A read result of zero or below ends the loop.
                while (bytesread > 0)
                {
                    // Returning from inside try still runs finally, so a cancelled conversion also
                    // closes the decoder and encoder and releases the effect.
                    if (isCancelled()) return false;
                    
                    total_read += bytesread;

                    mAudioEffect.putSamples(data, bytesread);

                    // Only rounds with at least 16384 samples are drained here; smaller remainders
                    // stay in the effect until the next read or the final drain.
                    while (mAudioEffect.getNumAvailableSamples() >= 16 * 1024)
                    {
                        int availableSamples = mAudioEffect.getSamples(converted);
                        if (isCancelled()) return false;

                        aacEncoder.encode(converted, 0, availableSamples);
                        total_converted += availableSamples;

                        // For example, 88200 samples at 44100 Hz log "2.00 seconds"; the channel
                        // count is not part of the division.
                        DefaultLogger.i(TAG,String.format("%.2f", (float) total_converted / (float) sampleRate) 
                                + " seconds converted - " + availableSamples + " samples");
                    }
                
                    if (isCancelled()) return false;
                    bytesread = aacDecoder.read(data);
                }
                
                // encode the samples still held by the effect
                while (mAudioEffect.getNumAvailableSamples() > 0)
                {
                    int availableSamples = mAudioEffect.getSamples(converted);
                    total_converted += availableSamples;
                    DefaultLogger.i(TAG,String.format("%.2f", (float) total_converted / (float) sampleRate) 
                            + " seconds converted - " + availableSamples + " samples");
                    aacEncoder.encode(converted, 0, availableSamples);
                    
                    if (isCancelled()) return false;
                }

                // flush the effect and append a little low-level noise at the end
                mAudioEffect.flush();
                
                // Fills the first 512 samples (16384 / 32) with small random values between -100
                // and 99.
                for (int i = 0; i < converted.length / 32; i++)
                {
                    converted[i] = (short) (Math.random() * 200 - 100);
                }
                // Writes eight blocks of 256 samples (16384 / 64), 2048 in all, each taken from
                // the start of that noise.
                for (int i = 0; i < 8; i++)
                {
                    aacEncoder.encode(converted, 0, converted.length / 64);
                }
                // Reached only when nothing threw and no cancel check returned, so any IOException
                // leaves the result false.
                success = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                DefaultLogger.d(TAG, "cleaning up");
                
                if (aacDecoder != null)
                {
                    try
                    {
                        aacDecoder.close();
                        if (aacEncoder != null)
                        {
                            aacEncoder.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    // Errors are swallowed so a failing release cannot replace the returned
                    // result.
                    mAudioEffect.release();
                }
                catch (Exception e)
                {
                    // ignore
                }
                // Logs the milliseconds elapsed since convert() began.
                DefaultLogger.d(TAG,"done converting " + (System.currentTimeMillis() - start));
            }
            return success;
        }
    }
}
