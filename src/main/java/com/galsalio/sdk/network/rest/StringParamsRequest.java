package com.galsalio.sdk.network.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Request whose answer is the raw response text. Sends form params, or a raw body of a given
 * content type, like JsonParamsRequest; a null params map sends no body.
 */
public class StringParamsRequest extends Request<String> implements ICustomHeaderRequest {

  private final Map<String, String> params;
  private final byte[] content;
  private final String contentType;
  private final Response.Listener<String> mListener;
  private Map<String, String> headers;

  public StringParamsRequest(int method, String url, Map<String, String> params,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.params = params;
    this.content = null;
    this.contentType = null;
    mListener = listener;
  }

  public StringParamsRequest(int method, String url, String contentType, byte[] content,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.params = null;
    this.contentType = contentType;
    this.content = content;
    mListener = listener;
  }

  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    return params;
  }

  @Override
  public String getBodyContentType() {
    return contentType == null ? super.getBodyContentType() : contentType;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    return content == null ? super.getBody() : content;
  }

  @Override
  protected void deliverResponse(String response) {
    if (mListener != null) mListener.onResponse(response);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    String text;
    try {
      text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, getParamsEncoding()));
    } catch (UnsupportedEncodingException e) {
      text = new String(response.data);
    }
    return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return headers == null ? super.getHeaders() : headers;
  }
}
