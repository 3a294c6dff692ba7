/*
 * Gathers the SDK configuration, device details and the log file into one temporary file off the
 * UI thread. Back on the UI thread it opens a chooser for an email with that file attached,
 * addressed to the given recipient. Cancellation is checked before the file is written and again
 * before sending, so a cancelled task opens no chooser.
 */
package com.galsalio.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ShareCompat;

import com.galsalio.sdk.core.GalsalioContext;

import java.io.File;

public class SendLogTask extends AsyncTask<Void, Void, File> {

    /**
     * A public default recipient; the task sends to the email passed to its constructor.
     */
    public static String DEFAULT_EMAIL = "logs@support.example";
    /**
     * The chooser's result comes back to the given activity's onActivityResult under this code.
     */
    private final static int REQUEST_SEND_LOGS = 41;
    private Activity activity;
    private String email;

    public SendLogTask(Activity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    protected File doInBackground(Void... voids) {
        // read file
        String logs = FileUtils.readLogFile();
        // get configs
        StringBuilder str = new StringBuilder();
        str.append(GalsalioContext.config().toString());
        str.append("\n");
        str.append(SystemUtils.getDeviceInfo(activity));
        str.append("\n\n");
        str.append(logs);
        str.append('\n');
        // save to temp file
        File file = null;
        if (!isCancelled()) {
            // Uses the external cache when an SD card is available and the internal cache
            // otherwise.
            File logDir = FileUtils.checkSdCardIsAvailable() ? this.activity.getExternalCacheDir() : this.activity.getCacheDir();
            // The file name is fixed, so each run overwrites the previous report.
            file = new File(logDir, "temp.log");

            FileUtils.writeFile(file, str.toString());
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        // A null file means the task was cancelled before anything was written.
        if (file!=null && !isCancelled()) {
            doSend(file);
        }
    }

    private void doSend(File file) {
        String[] to = new String[1];
        to[0] = this.email;

        String title = "Android logs";

        // The message/rfc822 type limits the chooser to apps that handle email, and the attachment
        // is passed as a file URI.
        Intent i = ShareCompat.IntentBuilder.from(activity)
                .setEmailTo(to)
                .setSubject(title)
                .setText("Logs attached")
                .setType("message/rfc822")
                .addStream(Uri.fromFile(file))
                .createChooserIntent();

        activity.startActivityForResult(i, REQUEST_SEND_LOGS);
    }

}
