/*
 * Writes audio samples as space-separated decimal text to two log files, one for input and one for
 * output, chosen on each call by the isInput flag. start() truncates both files and resets their
 * counters, and stop() closes them. Samples logged outside that window are dropped, because each
 * logger writes only while its writer is open. Each logger also stops writing after maxSamples
 * samples per start.
 */
package com.galsalio.sdk.utils;

import android.content.Context;

import com.galsalio.android.recorder.AudioDebugger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AudioDebuggerImpl implements AudioDebugger {

    public AudioDebuggerImpl(Context ctx) {
    }

    private SampleLogger inlog = new SampleLogger(new File("sdcard/audioin.log"));
    private SampleLogger outlog = new SampleLogger(new File("sdcard/audioout.log"));

    public void start() {
        inlog.start(false);
        outlog.start(false);
    }

    public void stop() {
        inlog.stop();
        outlog.stop();
    }

    @Override
    public void logSamples(short[] samples, boolean isInput) {
        // Logs the whole array.
        logSamples(samples, samples.length, isInput);
    }

    @Override
    public void logSamples(short[] samples, int numSamples, boolean isInput) {
        SampleLogger logger = isInput ? inlog : outlog;
        // numSamples must not exceed samples.length, or the loop in writeSamples throws
        // ArrayIndexOutOfBoundsException.
        logger.writeSamples(samples, numSamples);
    }

    private static class SampleLogger {

        private File logFile;
        private BufferedWriter buf;
        public int maxSamples = 44100 * 2;
        public int numSamplesWritten;

        public SampleLogger(File logFile) {
            this.logFile = logFile;
        }

        /**
         * With append false, FileWriter truncates the file. An IOException is only printed and buf
         * is left unchanged.
         */
        public void start(boolean append) {
            numSamplesWritten = 0;
            try {
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                buf = new BufferedWriter(new FileWriter(logFile, append));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void stop() {
            if (buf == null) {
                return;
            }
            try {
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            buf = null;
        }

        public void write(String text) {
            if (buf != null) {
                try {
                    buf.append(text);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void writeSamples(short[] samples, int numSamples) {
            // Example: with 88000 samples written, a call with 512 is cut to 200, which brings the
            // count to 88200. The next call still passes the <= test but is cut to 0 and writes an
            // empty string.
            if (buf != null && numSamplesWritten <= maxSamples) {
                if (numSamplesWritten + numSamples > maxSamples) {
                    numSamples = maxSamples - numSamplesWritten;
                }
                StringBuilder strSamples = new StringBuilder();
                for (int i = 0; i < numSamples; i++) {
                    strSamples.append(samples[i]).append(" ");
                }
                write(strSamples.toString());
                numSamplesWritten += numSamples;
            }
        }
    }
}
