/*
 * Volley request that sends either form parameters or a raw body with its own content type, and
 * parses the reply into a JSONObject. Before normal delivery, each error is logged with the
 * request URL and HTTP status. Parse failures, including running out of memory while decoding,
 * come back as a ParseError response rather than as a thrown error.
 */
package com.galsalio.sdk.network.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galsalio.sdk.logging.DefaultLogger;
import com.galsalio.sdk.network.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts form params or json POST data
 */
public class JsonParamsRequest extends ParamsRequest<JSONObject> {

  public JsonParamsRequest(int method, String url,
      Map<String, String> params,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, params, listener, errorListener);
  }

  public JsonParamsRequest(int method, String url,
      String contentType, byte[] content,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, contentType, content, listener, errorListener);
  }

  @Override
  protected void deliverResponse(JSONObject response) {
    // Passes the parsed object straight to the listener given at construction.
    mListener.onResponse(response);
  }

  @Override
  public void deliverError(VolleyError error) {
    // Logs under the request builder's tag, so the lines for sending a request and for its failure
    // share one tag.
    DefaultLogger.e("Galsalio.Net.RestRequestBuilder",
        "Request error - " + getUrl() + " :: status=" + NetworkUtils.statusCode(error), error);
    super.deliverError(error);
  }

  /**
   * Parses the response body as json; an empty 202 response is treated as an empty object.
   */
  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    Response result = null;
    try {
      // A 202 Accepted with an empty body would fail JSON parsing. Substituting {} gives listeners
      // an empty object instead of an error.
      if (response.statusCode == 202 && response.data.length == 0) {
        byte[] b = "{}".getBytes("UTF8");
        String jsonString =
            new String(b, HttpHeaderParser.parseCharset(response.headers, getParamsEncoding()));
        result = Response.success(
            new JSONObject(jsonString),
            HttpHeaderParser.parseCacheHeaders(response));
      } else {
        String jsonString =
            new String(response.data, HttpHeaderParser.parseCharset(response.headers,
                getParamsEncoding()));
        result = Response.success(
            new JSONObject(jsonString),
            HttpHeaderParser.parseCacheHeaders(response));
      }
    } catch (UnsupportedEncodingException e) {
      result = Response.error(new ParseError(e));
    } catch (JSONException je) {
      result = Response.error(new ParseError(je));
    } catch (OutOfMemoryError oome) {
      result = Response.error(new ParseError(oome));
    }
    return result;
  }
}
