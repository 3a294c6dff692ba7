package com.galsalio.sdk.network.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Request whose answer is the raw response text. Sends form params, or a raw body of a given
 * content type, like JsonParamsRequest; a null params map sends no body.
 */
public class StringParamsRequest extends ParamsRequest<String> {

  public StringParamsRequest(int method, String url, Map<String, String> params,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, params, listener, errorListener);
  }

  public StringParamsRequest(int method, String url, String contentType, byte[] content,
      Response.Listener<String> listener, Response.ErrorListener errorListener) {
    super(method, url, contentType, content, listener, errorListener);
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
}
