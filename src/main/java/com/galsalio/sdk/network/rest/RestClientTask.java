/*
 * Runs one RestRequest over HttpURLConnection on a background thread, writes the status code, body
 * and success flag back into that same request object, and passes it to the listener on the UI
 * thread. Cancellation is checked between the steps; a cancelled task returns early and the
 * listener is not called.
 */
package com.galsalio.sdk.network.rest;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class RestClientTask extends AsyncTask<RestRequest, Void, RestRequest> {
    
	private static final String TAG = "Galsalio.Net.RestTask";
    private Callbacks listener;
	
    public static interface Callbacks {
        public void onRequestComplete(RestRequest req);
    }
    
    public void setListener(Callbacks listener) {
    	this.listener = listener;
    }

	@Override
	protected RestRequest doInBackground(RestRequest... params) {
        
		// With no request given, the task returns null, and onPostExecute then passes null to the
		// listener.
		if (params.length == 0) return null;
			
        RestRequest req = params[0];
        processRequest(req);
        
		return req;
	}
	
	private void processRequest(RestRequest req) {
	    
        HttpURLConnection urlConnection = null;
        try {
            Log.d(TAG, String.format("rest api url=%s method=%s hasData=%b type=%s", req.getUrl().toString(), req.method, req.hasPostData(), req.getContentType()));
            
            urlConnection = (HttpURLConnection) req.getUrl().openConnection();

            urlConnection.setRequestMethod(req.method);
            if (isCancelled()) return;
            
            if (req.hasPostData()) {
            	Log.d(TAG, "Adding POST data - " + req.getPostDataStr());
            	
            	byte[] data = req.getPostData();
            	
                // The content type is read after the body was generated on the lines above, so
                // form parameters get the urlencoded type that generation sets.
                urlConnection.setRequestProperty("Content-Type", req.getContentType());
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
                urlConnection.setDoOutput(true);
                // Getting the output stream connects and sends the headers, so every request
                // property must be set before this write.
                urlConnection.getOutputStream().write(data);
            }
            if (isCancelled()) return;
            
            urlConnection.connect(); // NOT required for setDoOutput()
            
            // getResponseCode sends the request if that has not happened yet and blocks until the
            // reply arrives.
            req.code = urlConnection.getResponseCode();
            Log.d(TAG, "response code : " + req.code);
            
            // Any code below 300 counts as success; for other codes the body is not read and
            // response is left unset.
            if (req.code < 300) {
            	if (isCancelled()) return;
                urlConnection.getContent();
                
            	req.response = convertStreamToString(urlConnection.getInputStream());
                if (isCancelled()) return;
                 
                req.success = true;
            	Log.d(TAG, "rest api response = " + req.response); 
            	
            } else {
            	req.success = false;
            }
            
        } catch (Exception e) {
        	// Any failure, from a malformed URL to a read error, is logged and marks the request
        	// failed; code keeps whatever was set before the exception.
        	req.success = false;
        	Log.e(TAG, "rest api failed - " + e.toString());

        } finally {
        	// urlConnection is still null if building the URL or opening the connection threw, so
        	// disconnect is wrapped in its own try.
        	try { urlConnection.disconnect(); } catch(Exception e) {}
        }  
	}
	
    @Override
    protected void onPostExecute(RestRequest req) {
    	// A cancelled task never notifies, so the caller gets no completion for it.
    	if (listener != null && !isCancelled()) {
    		listener.onRequestComplete(req);
    	}
    }

    private String convertStreamToString(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            // Returns null on cancellation, and the caller checks isCancelled right after and
            // returns before using it; lines are joined without line breaks.
            if (isCancelled()) return null;
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }
}
