/*
 * Downloads one FileDownloadRequest on a background thread, either only reading the remote size or
 * writing the file to disk with resume support. doInBackground keeps the request in curRequest,
 * and onProgressUpdate passes that same request along with each progress fraction. onPostExecute
 * then returns the request, with success and totalSize filled in, to the listener on the UI
 * thread. When the local file already exists, a HEAD size check chooses one of three outcomes:
 * finished, failed, or a Range request that appends from the local length. Otherwise a plain GET
 * writes a new file. The listener is held weakly, so once it has been collected the task simply
 * makes no callbacks.
 */
package com.galsalio.sdk.network.download;

import android.os.AsyncTask;

import com.galsalio.sdk.logging.DefaultLogger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<FileDownloadRequest, Float, FileDownloadRequest> {
    private static final String TAG = DefaultLogger.makeLogTag(FileDownloadTask.class);    
    /**
     * Each read copies at most 16384 bytes and is followed by one progress update.
     */
    private static final int BUFFER_SIZE = 1024*16;
    
    /**
     * Written on the worker thread and read on the UI thread in onProgressUpdate.
     */
    private FileDownloadRequest curRequest;
    private WeakReference<IFileDownloadListener> listenerRef;
    
    public FileDownloadTask(IFileDownloadListener listener) {
        if (listener != null)
            listenerRef = new WeakReference<IFileDownloadListener>(listener);        
    }
    
    @Override
    protected FileDownloadRequest doInBackground(FileDownloadRequest... requests) {
        // Only the first request is processed; an empty call ends with a null result.
        if (requests != null && requests.length != 0) {
            curRequest = requests[0];
            processRequest(curRequest);
            return curRequest;
        }
        
        return null;
    }

    /**
     * Returns -1 when the URL is null, the connection fails, or the length is unknown;
     * HttpURLConnection.getContentLength also gives -1 for lengths above Integer.MAX_VALUE.
     */
    private int getFileSize(URL url) {
        HttpURLConnection connection = null;
        int fileLength = -1;
        if (url == null)
            return fileLength;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            fileLength = connection.getContentLength();            
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                connection.disconnect();
            } catch (Exception e) {                
                DefaultLogger.e(TAG, e);
            }
        }
        
        return fileLength;
    }
    
    /**
     * Size-only requests set totalSize but leave success unchanged.
     */
    public void processRequest(FileDownloadRequest request) {
        if (request.fileSizeOnly)
            request.setTotalSize(getFileSize(request.remoteUrl));
        else
            downloadFile(request);
    }    
    
    private void downloadFile(FileDownloadRequest request) {
        if ( request.remoteUrl == null ) {
            DefaultLogger.e(TAG, "remote url is null!");
            request.success = false;
            return;
        }
        
        if ( request.localFile == null ) {
            DefaultLogger.e(TAG, "local file is null!");
            request.success = false;
            return;
        }
        
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;                
        long total = 0;
        // Starts as true, so only the failure branches below need to change it.
        request.success = true;

        try {
            /* check if file is already partly downloaded */            
            if ( request.localFile.exists() ) {
                DefaultLogger.d(TAG, "file exists...");

                /* just get the filesize first, then compare */
                connection = (HttpURLConnection) request.remoteUrl.openConnection();
                connection.setRequestMethod("HEAD");
                // getContentLength connects implicitly, so the HEAD request is sent here without
                // an explicit connect.
                int fileLength = connection.getContentLength();
                connection.disconnect();
                
                request.setTotalSize(fileLength);
                DefaultLogger.i(TAG, "Got remote filesize - " + fileLength + "  local size=" + request.localFile.length());
                // An unknown (-1) or zero remote size ends the request without touching the local
                // file.
                if ( fileLength <= 0 ) {
                    DefaultLogger.e(TAG, "Remote filesize is <=0");
                    request.success = false;
                    return;
                }
                else if ( request.localFile.length() >= fileLength ) {
                    /* nothing to do, file already completely downloaded */
                    DefaultLogger.i(TAG, "File already completely downloaded");
                    // For example, 5000 local bytes against a 5000-byte remote file means no
                    // transfer; a larger local file is also treated as complete.
                    request.success = true;
                    return;
                }
                else {
                    /* do resume download */
                    connection = (HttpURLConnection) request.remoteUrl.openConnection();
                    // total starts at the local length, so progress covers bytes already on disk;
                    // for example, 4000 of 10000 bytes starts at 0.4.
                    total = request.localFile.length();
                    DefaultLogger.i(TAG, "File already exists, skipping " + total + " bytes");
                    // A value such as "bytes=4000-" asks only for the tail from offset 4000; the
                    // server then normally answers 206 with just those bytes.
                    connection.setRequestProperty("Range", "bytes="+total+"-");
                    connection.connect();
                    
                    /* response code HTTP_PARTIAL = 206 */ 
                    DefaultLogger.d(TAG, "response code : " + connection.getResponseCode());
                    if ( connection.getResponseCode() >= 300 ) {
                        // Any reply of 300 or more also deletes the partial file, so the next
                        // attempt starts from scratch.
                        request.localFile.delete();
                        request.success = false;
                        return;
                    }
                    else {
                        String contentRange = connection.getHeaderField("content-range");
                        // Stays -1 when the reply has no content-range header, for example when
                        // the server ignores Range and sends the whole body; the check below then
                        // restarts the download.
                        long startPos = -1;
                        if (contentRange != null) {
                            // Cut off the unit prefix of the header value, something along the lines of "bytes <from>-<to>/<total>".
                            String byteRange = contentRange.substring("bytes=".length());

                            // Take the <from> part, before the '-'.
                            startPos = Long.valueOf(byteRange.split("-")[0]);
                            DefaultLogger.d(TAG, "Download starting at " + startPos);
                        }


                        // Appending only makes sense if the server starts exactly at the local
                        // length, so on a mismatch the partial file is dropped and a fresh GET
                        // writes from byte zero with total reset.
                        if ( startPos != total ) {
                            DefaultLogger.w(TAG, "Skipping bytes failed ... starting again from scratch");
                            connection.disconnect();
                            request.localFile.delete();
                            total = 0;

                            connection = (HttpURLConnection) request.remoteUrl.openConnection();
                            connection.connect();
                            output = new FileOutputStream(request.localFile, false);
                        }
                        else
                            output = new FileOutputStream(request.localFile, true);     //append
                    }
                }
            }
            else {
                DefaultLogger.d(TAG, "file does not exist");
                connection = (HttpURLConnection) request.remoteUrl.openConnection();
                connection.connect();

                int fileLength = connection.getContentLength();
                // totalSize is recorded before the response code is checked, so it is set even
                // when the download fails.
                request.setTotalSize(fileLength);

                int responseCode = connection.getResponseCode();
                DefaultLogger.d(TAG, "response code : " + responseCode);

                if (responseCode >= 300) {
                    DefaultLogger.e(TAG, "Download failed - " + request.remoteUrl);
                    request.success = false;
                    return;
                }

                // Creates any missing parent directories so the FileOutputStream can open the
                // file.
                request.localFile.getParentFile().mkdirs();                
                output = new FileOutputStream(request.localFile);
            }

            // download the file
            input = new BufferedInputStream(connection.getInputStream());

            byte data[] = new byte[BUFFER_SIZE];
            int count;
            // Progress is total divided by totalSize; for example, 8192 of 16384 bytes gives 0.5,
            // a fraction rather than a percentage.
            float flen = (float) request.getTotalSize();
            while (true)
            {
                // Checked before each read, so a cancel stops within one buffer and leaves the
                // bytes written so far for a later resume.
                if ( isCancelled() ) {
                    request.success = false;
                    DefaultLogger.w(TAG, "Video download cancelled!");
                    break;
                }
                count = input.read(data);
                // read returns -1 at the end of the stream.
                if (count <= 0)
                    break;
                output.write(data, 0, count);
                total += count;
                // publishing the progress....
                publishProgress((float) total / flen);
            }

            output.flush();
        }
        catch (IOException e) {
            // Only the flag is cleared; whatever was written stays on disk and can be resumed on a
            // later run.
            request.success = false;
            DefaultLogger.e(TAG, "Video download failed", e);
            e.printStackTrace();
        }
        finally {
            // The finally block also runs after the early returns above, so a connection opened in
            // a failed branch is released too.
            try {
                if (connection != null)
                    connection.disconnect();
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (Exception e) {
                DefaultLogger.e(TAG, e);
            }
        }
    }
    
    @Override
    protected void onProgressUpdate(Float... receivedKBs) {
        // called from within doInBackground() -> publishProgress()
        float percentDone = receivedKBs[0].floatValue();
        IFileDownloadListener listener = getListener();
        if (listener != null)
            listener.onDownloadProgress(curRequest, percentDone);
    }
    
    @Override
    protected void onPostExecute(FileDownloadRequest result) {
        DefaultLogger.d(TAG, "onPostExecute success=" + result.success + "  listener?=" + (getListener()!=null));
        IFileDownloadListener listener = getListener();
        if (listener != null) {
            listener.onDownloadComplete(result);
        }       
    }
    
    /**
     * Null when no listener was given or it has been garbage-collected.
     */
    private IFileDownloadListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }
}
