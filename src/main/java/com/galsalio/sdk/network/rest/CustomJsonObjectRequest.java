/*
 * A Volley JsonObjectRequest whose headers can be swapped through setHeaders and whose parser
 * accepts an empty 202 reply.
 */
package com.galsalio.sdk.network.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * JSON body request with custom headers; an empty 202 answer counts as "{}", as in
 * JsonParamsRequest.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest implements ICustomHeaderRequest {

  private Map<String, String> headers;

  public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    // Only a 202 gets this; any other empty reply reaches the JSON parser, which fails on empty
    // text and reports a parse error.
    if (response.statusCode == 202 && (response.data == null || response.data.length == 0)) {
      return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
    return super.parseNetworkResponse(response);
  }

  @Override
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // Set headers replace Volley's defaults rather than merging with them; null restores the
    // defaults.
    return headers == null ? super.getHeaders() : headers;
  }
}
