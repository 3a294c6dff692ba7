/*
 * Produces the frame bitmaps of one animation for a SpriteLoadListener, downloading them first
 * when needed. loadSprites ignores a repeat of the current sprite url and otherwise cancels the
 * current load. If the last frame file already exists, it decodes the frames from disk in
 * BitmapLoadTask. If not, it asks the shared AnimationDownloadReceiver to start a download and
 * waits for the callback for its url, which then starts the decode. The static urlToFile and
 * isDownloaded define the file naming that AnimationDownloadService also uses when writing frames.
 */
package com.galsalio.sdk.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.models.StoryCharAnimation;
import com.galsalio.sdk.utils.FileUtils;
import com.galsalio.sdk.utils.SecurityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpriteBitmapLoader implements AnimationDownloadReceiver.AnimationDownloadListener {

    private static final String TAG = "Galsalio.SpriteBitmapLoader";

    public interface SpriteLoadListener {
        void onSpritesLoaded(StoryCharAnimation anim, List<Bitmap> bitmaps);
    }

    private Context context;
    /**
     * The same list is reused by every load: doInBackground clears and refills it, and this same
     * instance is handed to the listener, so a later load changes a list the listener already
     * received.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private BitmapLoadTask fileLoadTask;
    private StoryCharAnimation animation;

    /**
     * While downloading, this loader sets itself as the receiver's listener and clears that once
     * the callback for its url arrives.
     */
    private AnimationDownloadReceiver spriteLoader;

    private SpriteLoadListener listener;

    public SpriteBitmapLoader(Context context, AnimationDownloadReceiver spriteLoader, SpriteLoadListener listener) {
        this.spriteLoader = spriteLoader;
        this.context = context;
        this.listener = listener;
    }

    public void loadSprites(StoryCharAnimation anim) {
        DefaultLogger.d(TAG, "loadSprites - new:" + (anim != null) + " / cur:" + (animation != null));
        if (anim == null) {
            return;
        }

        if (this.animation != null) {
            // A matching url counts as a repeat even if the frame count differs, and the load
            // already in progress keeps going.
            if (TextUtils.equals(anim.getSpriteUrl(), this.animation.getSpriteUrl())) {
                return;
            }

            cancelLoad();
        }

        animation = anim;
        if (isDownloaded(context, animation)) {
            DefaultLogger.i(TAG, "sprite already downloaded");
            loadAnimation();
        }
        else {
            downloadSprites();
        }
    }

    private void downloadSprites() {
        DefaultLogger.d(TAG, "downloadSprites - " + animation.getSpriteUrl());
        spriteLoader.setListener(this);
        spriteLoader.loadAnimation(animation);
    }

    @Override
    public void onSpriteDownloaded(String url) {
        DefaultLogger.d(TAG, "onSpriteDownloaded - " + url);
        // The url check filters out broadcasts for other sheets the service has queued.
        if (animation != null && animation.getSpriteUrl().equals(url)) {
            spriteLoader.setListener(null);
            loadAnimation();
        }
    }

    @Override
    public void onSpriteDownloadError(String url) {
        DefaultLogger.e(TAG, "onSpriteDownloadError - " + url);
        if (animation != null && animation.getSpriteUrl().equals(url)) {
            spriteLoader.setListener(null);
            // Decoding still runs on error, so the listener is called back anyway; frames missing
            // from disk are skipped, so it may get a shorter or empty list.
            loadAnimation();
        }
    }

    private void loadAnimation() {
        DefaultLogger.d(TAG, "loadAnimation - " + animation);
        if (animation != null) {
            fileLoadTask = new BitmapLoadTask();
            fileLoadTask.execute(animation);
        }
    }

    private void onAnimationLoaded(List<Bitmap> bitmaps) {
        DefaultLogger.d(TAG, "onAnimationLoaded");
        fileLoadTask = null;

        if (listener != null) {
            listener.onSpritesLoaded(animation, bitmaps);
        }
    }

    public void cancelLoad() {
        if (fileLoadTask != null) {
            DefaultLogger.d(TAG, "cancelLoad");
            // cancel(false) does not interrupt the task. doInBackground checks isCancelled after
            // each frame and returns null, and a cancelled AsyncTask runs onCancelled instead of
            // onPostExecute, so the listener is not notified.
            fileLoadTask.cancel(false);
            fileLoadTask = null;
        }

        animation = null;
    }

    private class BitmapLoadTask extends AsyncTask<StoryCharAnimation, Void, List<Bitmap>> {
        @Override
        protected List<Bitmap> doInBackground(StoryCharAnimation... params) {
            StoryCharAnimation animation = params[0];
            bitmaps.clear();

            String url = animation.getSpriteUrl();

            for (int i=0; i<animation.getNumFrames(); i++) {
                File f = urlToFile(context, url, i);
                String path = f.getAbsolutePath();
                Bitmap bitmap = null;

                // Missing or undecodable frames are left out rather than added as null, so the
                // list can hold fewer bitmaps than getNumFrames.
                if (!f.exists()) {
                    DefaultLogger.w(TAG, "path does not exist!");
                }

                else {
                    try {
                        bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap == null) {
                            DefaultLogger.w(TAG, "bitmap is null!");
                        }
                    }

                    catch (OutOfMemoryError e) {
                        // OutOfMemoryError is caught per frame, so decoding carries on with the
                        // remaining frames.
                        DefaultLogger.w(TAG, "out of memory reading bitmap");
                    }
                }

                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }

                if (isCancelled()) {
                    bitmaps.clear();
                    return null;
                }
            }

            return bitmaps;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            onAnimationLoaded(result);
        }
    }


    public static boolean isDownloaded(Context context, StoryCharAnimation anim) {
        return isDownloaded(context, anim.getSpriteUrl(), anim.getNumFrames());
    }

    public static boolean isDownloaded(Context context, String spriteUrl, int numFrames) {
        // Only the last frame is checked, since the service writes frames in order and deletes
        // them all on failure; for numFrames=4 this checks frame 3.
        File f = urlToFile(context, spriteUrl, numFrames-1);
        return f.exists();
    }

    public static File urlToFile (Context context, String url, int frame) {
        // Each frame gets its own name, built from the SecurityUtils.sha1 of the url, a semicolon
        // and the frame number (for example "url;2"), with the file placed under "sprites" by
        // FileUtils.makeFile.
        String fileName = SecurityUtils.sha1(url + ";" + Integer.toString(frame)) + ".png";
        return FileUtils.makeFile(context, "sprites", fileName);
    }

}
