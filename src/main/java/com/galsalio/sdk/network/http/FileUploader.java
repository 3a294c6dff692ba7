/*
 * Uploads one image or audio file to an HTTP endpoint in the background as a multipart POST, then
 * reports the outcome through a callback on the UI thread. doInBackground takes a file path and a
 * job id and turns the file into bytes: images are re-encoded as JPEG and audio is read raw. It
 * builds one POST with those bytes in the "fileUploaded" part, plus any cookies as a header, and
 * sends it up to three times until the server answers 202. The request is kept in a field so
 * cancelUpload, called from another thread, can abort it, and onPostExecute passes the type,
 * result and job id to the callbacks.
 */
package com.galsalio.sdk.network.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galsalio.sdk.logging.Log;
import com.galsalio.sdk.network.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUploader extends AsyncTask<String, Integer, Boolean>
{
    private final static String TAG = "Galsalio.Net.FileUploader";
    private String httpUrl;
    private FileUploaderCallbacks callbacks;
    private FileType type;
    private String jobId;
    private CookieStore mCookieStore;
    /**
     * Set in doInBackground and read by cancelUpload on another thread; it is null until the
     * request has been built, so a cancel before then only sets the cancelled flag.
     */
    private HttpPost mPostRequest = null;

    public FileUploader(FileUploaderCallbacks callbacks, FileType type, String httpUrl)
    {
        this.callbacks = callbacks;
        this.type = type;
        this.httpUrl = httpUrl;
    }

    /**
     * The cookie store is only read when the request is built, where its cookies become one
     * header; without it the POST is sent with no cookies.
     */
    public FileUploader(FileUploaderCallbacks callbacks, FileType type, String httpUrl, CookieStore cookieStore)
    {
        this(callbacks, type, httpUrl);
        mCookieStore = cookieStore;
    }
    
    /**
     * Aborting the live request makes a blocked execute in doUpload fail with an IOException.
     * cancel(false) sets the cancelled flag without interrupting the thread, and the loop checks
     * that flag after each attempt and returns false. Because the task is cancelled, AsyncTask
     * skips onPostExecute, so no callback fires.
     */
    public void cancelUpload() {
        if (mPostRequest != null) {
            try {
                Log.i(TAG, "Aborting upload ...");
                mPostRequest.abort();
            } catch (Exception e) {
                Log.w(TAG, "Unable to abort upload!");
            }
        }
        cancel(false);
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        // params must hold the file path at index 0 and the job id at index 1; the job id also
        // names the uploaded file, e.g. job "42" becomes "42.jpg" or "42.ogg".
        String filePath = params[0];
        jobId = params[1];
        byte[] data = null;
        String fileName = null;
        boolean ok = true;
        boolean success = false;
        if (type == FileType.IMAGE) {
            try {
                // decodeFile returns null for a missing or undecodable file, so compress below
                // throws NullPointerException, which is how that case reaches the catch; any
                // decodable image is re-encoded as JPEG at quality 75.
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                data = bos.toByteArray();
                fileName = jobId + ".jpg";
            }
            catch (NullPointerException e) {
                Log.e(TAG, "bitmap is null, too bad!");
                ok = false;
            }
        }
        else if (type == FileType.AUDIO) {
            try {
                data = readFile(filePath);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't read the file");
                ok = false;
            }
            // The name is set even when reading failed, but ok is then false, so nothing is sent.
            fileName = jobId + ".ogg";
        }
        else {
            Log.e(TAG, "Unsupported File Type, Go Play Somewhere else :-)");
            ok = false;
        }
     
        // bail if cancelled during setup
        if (isCancelled()) return false;            
            
        // With ok false the upload is skipped and success stays false, so the callback reports
        // failure.
        if (ok) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // One request object, whose entity is built once from the in-memory bytes, is
                // reused by every retry.
                mPostRequest = new HttpPost(httpUrl);
                ByteArrayBody bab = new ByteArrayBody(data, fileName);
                Log.d(TAG, "posting data" + " filename=" + fileName + "  length=" + data.length);
                Log.d(TAG, "Upload destination url=" + httpUrl);
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("fileUploaded", bab);
                mPostRequest.setEntity(reqEntity);
                if (mCookieStore != null) {
                    mPostRequest.addHeader(NetworkUtils.cookiesToHeader(mCookieStore));
                }                    
                    
                // Up to three attempts: after the first failure it retries at once, after the
                // second it waits two seconds, and after the third the loop ends with success
                // false.
                int retry = 3;
                for (int i = 0; i < retry; i++)
                {
                    if (isCancelled()) return false;

                    Log.d(TAG, "doUpload start");
                    success = doUpload(httpclient, mPostRequest);
                    Log.d(TAG, "doUpload result=" + success + " cancelled=" + isCancelled());
                
                    // Checked again after the call because cancelUpload may have aborted the
                    // request mid-flight; a cancelled task returns false even if this attempt
                    // succeeded.
                    if (isCancelled()) return false;
                    
                    if (success)
                    {
                        break;
                    }
                    else
                    {
                        // Reports the zero-based index of the failed attempt, which
                        // onProgressUpdate only logs.
                        publishProgress(i);
                        if (i == 1) {
                            try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }
                }
            } finally {
                // Shutting down the connection manager releases its connections on every exit,
                // including the early returns on cancellation.
                httpclient.getConnectionManager().shutdown();
            }
        }
        return success;
    }

    protected byte[] readFile(String file) throws IOException
    {
        return readFile(new File(file));
    }

    protected byte[] readFile(File file) throws IOException
    {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try
        {
            // Get and check length
            long longlength = f.length();
            // Casting to int and comparing with the long catches files of 2^31 bytes or more,
            // which cannot fit in one byte array.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully blocks until the whole array is filled, or throws EOFException if the file
            // ends first; the finally block closes the file either way.
            f.readFully(data);
            return data;
        }
        finally
        {
            f.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... trial)
    {
        Log.d(TAG, "Retrying Upload: Trial-" + trial[0]);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread only when the task was not cancelled; result is false for
        // unsupported types, unreadable files and exhausted retries.
        callbacks.onFileUploaded(type, result, jobId);
    }

    private boolean doUpload(HttpClient httpclient, HttpPost httppost)
    {
        boolean resp = false;
        StringBuilder s = new StringBuilder();
        try
        {
            HttpResponse response = httpclient.execute(httppost);
            Log.d(TAG, "Upload Response: code=" + response.getStatusLine().getStatusCode() + " status=" + response.getStatusLine().toString());
            // Only status 202 counts as success; any other code, including 200, makes the caller
            // retry.
            resp = (response.getStatusLine().getStatusCode() == 202) ? true : false;
            // If reading the body throws, resp keeps the value already taken from the status code,
            // so a 202 still reports success.
            BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line = null;
            while ((line = r.readLine()) != null)
            {
                s = s.append(line);
            }
        }
        catch (ClientProtocolException e)
        {
            // Network and protocol errors are logged and returned as false, which the caller
            // treats as a failed attempt.
            Log.e(TAG, "Upload Failure - " + e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Upload Failure - " + e);
        }
        return resp;
    }

    public static enum FileType
    {
        IMAGE, AUDIO
    }

    public interface FileUploaderCallbacks
    {
        void onFileUploaded(FileType type, boolean status, String jobId);
    }
}
