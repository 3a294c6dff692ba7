/*
 * Writes audio samples as space-separated numbers to one of two text log files, chosen by the in
 * flag of logSamples. start must run before logging, because each SampleLogger drops writes while
 * its writer is null. stop closes both files, and a later start truncates them because append is
 * false.
 */
package com.galsalio.sdk.utils;

import android.content.Context;

import com.galsalio.android.recorder.IAudioDebugger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class IAudioDebuggerImpl implements IAudioDebugger {

	private SampleLogger inlog;
	private SampleLogger outlog;

	public IAudioDebuggerImpl(Context ctx) {
		inlog = new SampleLogger(new File("sdcard/audioin.log"));
		outlog = new SampleLogger(new File("sdcard/audioout.log"));
	}

	public void start() {
		inlog.start(false);
		outlog.start(false);
	}

	public void stop() {
		inlog.stop();
		outlog.stop();
	}

	@Override
	public void logSamples(short[] samples, boolean in) {
		logSamples(samples, samples.length, in);
	}

	@Override
	public void logSamples(short[] samples, int size, boolean in) {
		SampleLogger sl = in ? inlog : outlog;
		sl.writeSamples(samples, size);
	}

	/**
	 * Helper class for logging sample data
	 *
	 */
	private static class SampleLogger {

		private File logFile;
		/**
		 * Cap on samples written per start. For example, with 88000 already written, a 512-sample
		 * call is cut to 200, reaching 88200, and later calls write zero samples.
		 */
		public int maxSamples = 88200;
		public int numSamplesWritten;

		private BufferedWriter buf;

		public SampleLogger(File logFile) {
			this.logFile = logFile;
		}

		public void start(boolean append) {
			numSamplesWritten = 0;
			try {
	        	if (!logFile.exists()) {
	        		logFile.createNewFile();
	        	}
				// If creating or opening the file fails, the error is only printed and buf keeps
				// its previous value, so writes are dropped while it is null.
				buf = new BufferedWriter(new FileWriter(logFile, append));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void stop() {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			buf = null;
		}

		public void write(String s) {
			if (buf != null) {
		        try {
					buf.append(s);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void writeSamples(short[] samples, int size) {
			if (buf != null) {
				if (numSamplesWritten <= maxSamples) {
					if (numSamplesWritten + size > maxSamples) {
						size = maxSamples - numSamplesWritten;
					}
					StringBuilder sb = new StringBuilder();
					for (int i=0; i<size;i++) {
						sb.append(samples[i]).append(" ");
					}
					write(sb.toString());
                    numSamplesWritten += size;
				}
			}
		}
	}
}
