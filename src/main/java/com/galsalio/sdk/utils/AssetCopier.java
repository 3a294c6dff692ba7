/*
 * Copies named files from the app's assets into a folder in app storage on a background thread,
 * then gives the resulting paths to an optional listener on the UI thread. doInBackground fills
 * outputPaths, and onPostExecute hands that list to the listener, so the listener must be set
 * before execute(). A file already at the destination is not overwritten, but its path is still
 * reported.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AssetCopier extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "AudioAssetCopier";

    public static interface OnFinishedListener {
        public void onFinished(boolean success, List<String> outfiles);
    }

    private AssetManager assetManager;
    private File destinationFolder;
    private OnFinishedListener listener;
    private List<String> outputPaths;

    public AssetCopier(Context ctx, String destinationFolderName) {
        this.destinationFolder = FileUtils.makeDir(ctx, destinationFolderName);
        this.assetManager = ctx.getAssets();
    }

    public void setListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    /** copies a list of filenames from assets folder to an internal app storage folders */
    @Override
    protected Boolean doInBackground(String... filenames) {

        // A new list is made on each run. Paths are added in input order. A file whose copy throws
        // is logged and left out, so the list can be shorter than the input.
        outputPaths = new ArrayList<String>();

        for (String filename : filenames) {
            try {
                String outFilePath = copyFile(filename);
                if (outFilePath != null) {
                    outputPaths.add(outFilePath);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to copy asset - " + filename + " -> " + e.toString());
            }
        }
        // The result is true even when every copy failed, so a failed copy shows only as a missing
        // path in outputPaths.
        return true;
    }

    /** creates an output file & copies a filename from assets folder to an internal app storage folders */
    private String copyFile(String filename) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        // Existence is the only check, so a destination file of any size or content counts as
        // already copied and is reused as is.
        File outFile = new File(destinationFolder, filename);
        if (!outFile.exists()) {
            InputStream in = assetManager.open(filename);
            try {
                OutputStream out = new FileOutputStream(outFile);
                try {
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A partial copy would later be skipped as an existing file.
                outFile.delete();
                throw e;
            } finally {
                in.close();
            }

            Log.i(TAG, "copied " + filename);
        } else {
            Log.w(TAG, "file exists - " + filename);
        }

        // The path is returned both for a fresh copy and for a file that was already there.
        return outFile.getPath();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            // This runs on the UI thread after doInBackground, so outputPaths is fully built by
            // the time the listener sees it.
            listener.onFinished(result, outputPaths);
        }
    }

    /**
     * Builds a file URI from the destination folder and the name alone, without checking that the
     * file exists.
     */
    public Uri getUri(String filename) {
        return Uri.fromFile(new File(destinationFolder, filename));
    }
}
