package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler: the callbacks of one FFmpeg.execute
 * run, all delivered on the main thread. Subclasses override the ones they need.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /** One line of ffmpeg's output. */
    public void onProgress(String message) {
    }

    /** The whole output, when ffmpeg exits with an error. */
    public void onFailure(String message) {
    }

    /** The whole output, when ffmpeg exits with 0. */
    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
