/*
 * Copies raw resources into a folder that FileUtils.makeDir makes, on a background thread, then
 * reports the paths to an optional listener on the UI thread. Set the listener before calling
 * execute. Files that already exist are left as they are but still reported. An IOException on one
 * item is logged and that item is skipped, so the listener can get fewer paths than items, while
 * success is always true.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RawResourceCopier extends AsyncTask<RawResourceItem, Void, Boolean> {

    private static final String TAG = "RawResourceCopier";

    private Resources resources;
    private OnFinishedListener listener;
    private File destinationFolder;
    /**
     * Created fresh in doInBackground and read in onPostExecute, so it is null until the task has
     * run.
     */
    private List<String> outputPaths;

    public RawResourceCopier(Context context, String destFolder) {
        this.resources = context.getResources();
        this.destinationFolder = FileUtils.makeDir(context, destFolder);
    }

    public void setListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(RawResourceItem... rawResourceItems) {
        outputPaths = new ArrayList<String>();
        for (RawResourceItem item : rawResourceItems) {
            try {
                String outputPath = copyResource(item.id, item.filename);
                if (outputPath != null)
                    outputPaths.add(outputPath);
            } catch (IOException e) {
                // A failed item does not stop the loop; the items after it are still copied.
                DefaultLogger.e(TAG, "Failed to copy asset - " + item.filename + " -> ", e);
            }
        }
         // Always reports true, even when every item failed; callers can compare the size of the
         // path list with the number of items instead.
         return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after the background work, so the listener may touch views.
        if (listener != null)
            listener.onFinished(result, outputPaths);
    }

    private String copyResource(int res, String output) throws IOException {
        // Copies in chunks of 1 KB; a 2500-byte resource is written as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int size;

        // copy only if not exists
        File outFile = new File(destinationFolder, output);
        // An existing file, even one left from an earlier run, is kept and its path returned, so a
        // changed resource does not replace it.
        if (!outFile.exists()) {

            InputStream is = resources.openRawResource(res);
            try {
                OutputStream os = new FileOutputStream(outFile);
                try {
                    while ((size = is.read(buffer)) != -1) {
                        os.write(buffer, 0, size);
                    }
                } finally {
                    // Closing the output here, before the catch runs, lets the delete that follows
                    // succeed on a closed file.
                    os.close();
                }
            } catch (IOException e) {
                // A partial copy would later be skipped as an existing file.
                outFile.delete();
                throw e;
            } finally {
                // The input stream is closed after both a successful copy and a failed one.
                is.close();
            }

            DefaultLogger.i(TAG, "copied "+output);
        } else
            DefaultLogger.w(TAG, "file exists - "+output);

        return outFile.getPath();
    }

    /**
     * Builds the file URI from the name only, without checking that the file was copied.
     */
    public Uri getUri(String file) {
        return Uri.fromFile(new File(destinationFolder, file));
    }

    public interface OnFinishedListener {
        void onFinished(boolean success, List<String> files);
    }

}
