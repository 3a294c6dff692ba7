/*
 * Checks in the background whether a remote URL answers a HEAD request with a code below 300,
 * retrying up to numRetries times with a timeoutMs pause after each failed attempt. doInBackground
 * stores the URL in remoteUrl and returns the outcome. onPostExecute then hands both to the
 * listener on the UI thread, unless the task was cancelled.
 */
package com.galsalio.sdk.network.download;

import android.os.AsyncTask;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckRemoteFileExistsTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = DefaultLogger.makeLogTag(CheckRemoteFileExistsTask.class);
    
    /**
     * With the defaults of 4 attempts and 1000 ms pauses, a file that never appears gives false
     * after about 4 seconds; the three-argument constructor replaces both values.
     */
    private int numRetries = 4;
    private int timeoutMs = 1000;      
    /**
     * Set on the worker thread in doInBackground and read later by onPostExecute, so the listener
     * learns which URL was checked.
     */
    private String remoteUrl;    
    
    public interface CheckRemoteFileListener {
        public void onRemoteFileChecked(String url, boolean exists);
    }
    private CheckRemoteFileListener listener;
    
    public CheckRemoteFileExistsTask(CheckRemoteFileListener listener) {
        this.listener = listener;
    }
    
    public CheckRemoteFileExistsTask(CheckRemoteFileListener listener, int nRetry, int timeout) {
        super();
        this.numRetries = nRetry;
        this.timeoutMs  = timeout;
        this.listener   = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {         
        // Only the first argument is used, so execute must be given at least one URL.
        remoteUrl = params[0];
        
        // A numRetries of zero or less skips the loop and returns false without any request.
        for (int retry=0; retry<numRetries; retry++) {
            /* check task canceled by caller */
            if ( isCancelled() )
                return false;
            
            /* try to smoke tests the remote */
            boolean result = checkFileExists(remoteUrl);
            if ( result ) {
                return true;
            } else {
                // The pause follows every failed attempt, the last one included.
                DefaultLogger.w(TAG, "Remote file does not exist yet! - attempt " + retry);
                try {
                    Thread.sleep(timeoutMs);
                } catch (InterruptedException e) {
                    // An interrupt ends the retries early and falls through to the false result.
                    DefaultLogger.e(TAG, e);
                    break;
                }
            }
        }
        
        // retry limit reached!
        DefaultLogger.e(TAG, "Remote file not found!");
        return false;
    }
    
    private boolean checkFileExists(String remoteUrl) {        
        HttpURLConnection connection = null;
        try {
            URL url = new URL(remoteUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setUseCaches(false);
            
            connection.connect();
            int responseCode = connection.getResponseCode();
            DefaultLogger.d(TAG, "response code = " + responseCode);
           
            // Codes of 300 and above count as missing, and so does any IOException below, such as
            // an unreachable host.
            return responseCode < 300;  // 2xx response is OK        
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if ( connection != null ) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    DefaultLogger.e(TAG, e);
                }
            }
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // A cancelled task gives the listener no callback at all.
        if ( isCancelled() )
            return;
        
        if (listener != null)
            listener.onRemoteFileChecked(remoteUrl, result);
    }
}
