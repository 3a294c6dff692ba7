/*
 * Runs one HTTP request on a background thread with a fresh DefaultHttpClient, then hands the
 * response body as text to the listener on the UI thread. An IOException or a response without an
 * entity yields null, so the listener must accept null content.
 */
package com.galsalio.sdk.network.http;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * AsyncTask executing an HTTP request and returning the response body as a string
 */
public class HttpUriRequestTask extends AsyncTask<HttpUriRequest, Void, String> {

  public interface OnHttpResponseListener {

    void onHttpResponse(String content);
  }

  private OnHttpResponseListener listener;

  public HttpUriRequestTask(OnHttpResponseListener listener) {
    this.listener = listener;
  }

  @Override
  protected String doInBackground(HttpUriRequest... params) {
    HttpClient httpclient = new DefaultHttpClient();

    String response = null;
    try {
      // Only the first request passed to execute() is sent; any further ones are ignored.
      HttpResponse execute = httpclient.execute(params[0]);
      if(execute != null && execute.getEntity() != null) {
        response = EntityUtils.toString(execute.getEntity());
      }
    } catch (IOException e) {

    } finally {
      // Shutting down the connection manager in finally releases this task's own client on both
      // success and failure.
      httpclient.getConnectionManager().shutdown();
    }

    return response;
  }

  @Override
  protected void onPostExecute(String result) {
    if(listener != null) {
      listener.onHttpResponse(result);
    }
  }
}
