/*
 * Shares worker and process under the instance lock; worker marks the one run whose callbacks may
 * still reach its handler. Each output line posts progress, then success or failure and onFinish
 * follow. Every post first checks that its thread is still worker, so a killed run delivers
 * nothing.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for FFmpegAndroid's FFmpeg (which unpacks and runs a bundled ARM binary): runs the
 * machine's ffmpeg (/usr/bin/ffmpeg, or the system property "ffmpeg.binary") with a
 * ProcessBuilder, one command at a time, and reports to the handler on the main thread.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Process process;
    private Thread worker;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String binary() {
        return System.getProperty("ffmpeg.binary", "/usr/bin/ffmpeg");
    }

    /**
     * Unlike the library, which installs its binary in the background, this only checks the
     * machine's file and calls the handler at once on the caller's thread.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!new File(binary()).canExecute()) {
            throw new FFmpegNotSupportedException("no ffmpeg at " + binary());
        }
        handler.onStart();
        handler.onSuccess();
        handler.onFinish();
    }

    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final List<String> command = new ArrayList<String>();
        command.add(binary());
        command.addAll(Arrays.asList(cmd));
        handler.onStart();
        final Thread thread = new Thread("ffmpeg") {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int exit;
                try {
                    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
                    synchronized (FFmpeg.this) {
                        if (worker != this) {
                            p.destroy();
                            return;
                        }
                        process = p;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        post(this, handler, 0, line);
                    }
                    exit = p.waitFor();
                } catch (Exception e) {
                    output.append(e.toString());
                    exit = -1;
                }
                post(this, handler, exit == 0 ? 1 : 2, output.toString());
            }
        };
        worker = thread;
        thread.start();
    }

    /** kind 0 = progress, 1 = success, 2 = failure; nothing is delivered once the run was killed. */
    private void post(final Thread from, final ExecuteBinaryResponseHandler handler, final int kind, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FFmpeg.this) {
                    if (worker != from) {
                        return;
                    }
                    if (kind != 0) {
                        worker = null;
                        process = null;
                    }
                }
                if (kind == 0) {
                    handler.onProgress(message);
                } else {
                    if (kind == 1) {
                        handler.onSuccess(message);
                    } else {
                        handler.onFailure(message);
                    }
                    handler.onFinish();
                }
            }
        });
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return worker != null;
    }

    public synchronized boolean killRunningProcesses() {
        boolean killed = worker != null;
        if (process != null) {
            process.destroy();
        }
        worker = null;
        process = null;
        return killed;
    }
}
