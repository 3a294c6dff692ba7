/*
 * Fluent builder that gathers a URL, query or form parameters, a body, headers and a tag, then
 * builds a Volley request with a fixed retry policy and can enqueue it on the shared basic queue.
 * The body kind lives in bodyType, and whichever of addPostParameter, setJsonBody or setCustomBody
 * ran last decides which request class is built. build() rejects a JSON body, while
 * buildJsonRequest() accepts every kind. send() is for text replies and sendForJson() for JSON
 * replies.
 */
package com.galsalio.sdk.network.rest;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galsalio.sdk.cache.GalsalioCacheManager;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RestRequestBuilder {

  /**
   * Body kinds stored in bodyType. NONE means no body setter was called, so the form map passed on
   * is still null.
   */
  private static final int NONE = 0;
  private static final int PARAMS = 1;
  private static final int JSON = 2;
  private static final int CUSTOM = 3;

  public static final String TAG = "Galsalio.Net.RestRequestBuilder";

  private Uri.Builder uri;
  private int method;
  private Object tag;
  private Map<String, String> postParams;
  private int bodyType = NONE;
  private Map<String, String> headers;
  private String contentType;
  private byte[] content;
  private JSONObject postJson;

  /**
   * No-op listeners that send() uses when the caller passes none; the reply and any error are
   * discarded.
   */
  private Response.ErrorListener dummyErrorListener = new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
    }
  };
  private Response.Listener<String> dummyStringListener = new Response.Listener<String>() {

    @Override
    public void onResponse(String response) {
    }
  };
  private Response.Listener<JSONObject> dummyJsonListener = new Response.Listener<JSONObject>() {

    @Override
    public void onResponse(JSONObject response) {
    }
  };

  /**
   * @param basePath full request url
   * @param method GET, POST, PUT, etc
   */
  public RestRequestBuilder(String basePath, int method) {
    uri = Uri.parse(basePath).buildUpon();
    this.method = method;
  }

  /**
   * @param basePath base url of the server
   * @param path servlet and action separated by '/'
   * @param method GET, POST, PUT, etc
   */
  public RestRequestBuilder(String basePath, String path, int method) {
    uri = Uri.parse(basePath).buildUpon();

    // append servlet and action separately
    String[] split = path.split("/");
    // Each segment is appended on its own because appendPath encodes a slash. For example,
    // "user/login" becomes the two segments user and login.
    for (String s : split) {
      uri.appendPath(s);
    }
    this.method = method;
  }

  public RestRequestBuilder(String basePath, String path) {
    this(basePath, path, Request.Method.GET);
  }

  public RestRequestBuilder(String basePath, String path, boolean isPost) {
    this(basePath, path, isPost ? Request.Method.POST : Request.Method.GET);
  }

  public RestRequestBuilder addParameter(String key, int val) {
    return this.addParameter(key, Integer.toString(val));
  }

  /**
   * Routing depends on the method: for POST the pair goes into the form body, for any other method
   * into the query string. For example, addParameter("id", 5) on a GET appends id=5 to the URL.
   */
  public RestRequestBuilder addParameter(String key, String val) {
    if (method == Request.Method.POST) {
      return addPostParameter(key, val);
    } else {
      return addGetParameter(key, val);
    }
  }

  public RestRequestBuilder addGetParameter(String key, String val) {
    uri.appendQueryParameter(key, val);
    return this;
  }

  public RestRequestBuilder setTag(Object tag) {
    this.tag = tag;
    return this;
  }

  public RestRequestBuilder addPostParameter(String key, String val) {
    if (postParams == null) {
      postParams = new HashMap<String, String>();
    }

    // Switches bodyType to PARAMS even if a JSON or custom body was set earlier.
    bodyType = PARAMS;
    postParams.put(key, val);
    return this;
  }

  public RestRequestBuilder setJsonBody(JSONObject body) {
    bodyType = JSON;
    postJson = body;
    return this;
  }

  public RestRequestBuilder setCustomBody(String contentType, byte[] content) {
    bodyType = CUSTOM;
    this.contentType = contentType;
    this.content = content;
    return this;
  }

  public RestRequestBuilder addHeader(String key, String val) {
    if (headers == null) {
      headers = new HashMap<String, String>();
    }
    headers.put(key, val);
    return this;
  }

  public Request<String> build(Response.Listener<String> listener,
      Response.ErrorListener errorListener) {
    // A JSON body needs the JSONObject request type, so the text path refuses it.
    if (bodyType == JSON) {
      throw new IllegalArgumentException("Use buildJsonRequest() to send json");
    } else {
      Request<String> r;
      if (bodyType == CUSTOM) {
        r =
            new StringParamsRequest(method, uri.toString(), contentType, content, listener,
                errorListener);
      } else {
        r = new StringParamsRequest(method, uri.toString(), postParams, listener, errorListener);
      }
      if (tag != null) {
        r.setTag(tag);
      }
      // Headers are applied through ICustomHeaderRequest, so the built request class has to
      // implement it.
      if(headers != null) {
        ((ICustomHeaderRequest)r).setHeaders(headers);
      }
      // 5000 ms timeout, one retry and backoff multiplier 1. Volley adds timeout times multiplier
      // before retrying, so the retry waits 10000 ms.
      r.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
      return r;
    }
  }

  public Request<JSONObject> buildJsonRequest(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    Request<JSONObject> r;

    // JSON bodies go to CustomJsonObjectRequest. Custom bodies and form params both go to
    // JsonParamsRequest.
    if (bodyType == JSON) { // Create a request with json
      r =
          new CustomJsonObjectRequest(method, uri.toString(), postJson, listener,
              errorListener);
    } else if (bodyType == CUSTOM) {
      r = new JsonParamsRequest(method, uri.toString(), contentType, content, listener, errorListener);
    } else { // Create a request with form params in the body
      r =
          new JsonParamsRequest(method, uri.toString(), postParams, listener, errorListener);
    }
    if (tag != null) {
      r.setTag(tag);
    }
    if(headers != null) {
      ((ICustomHeaderRequest)r).setHeaders(headers);
    }
    r.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
    return r;
  }

  public void sendForJson(Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    DefaultLogger.d(TAG, "Sending request - " + toString());
    GalsalioCacheManager.basicQueue().add(
        buildJsonRequest(listener, errorListener));
  }

  public void send(Response.Listener<String> listener, Response.ErrorListener errorListener) {
    DefaultLogger.d(TAG, "Sending request - " + uri.toString() + " post=" + getPostParamsAsStr());
    GalsalioCacheManager.basicQueue().add(build(listener, errorListener));
  }

  public void send() {
    // The choice depends on whether postJson was ever set, not on bodyType. buildJsonRequest then
    // still follows bodyType.
    if (postJson != null) {
      sendForJson(dummyJsonListener, dummyErrorListener);
    } else {
      send(dummyStringListener, dummyErrorListener);
    }
  }

  @Override
  public String toString() {
    if (uri == null) {
      return "";
    }

    if (method == Request.Method.POST) {
      return uri.toString() + " post=" + getPostParamsAsStr();
    } else {
      return uri.toString();
    }
  }

  public String getPostParamsAsStr() {
    if (postParams == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : postParams.entrySet()) {
      // Each pair is written as &key=value, and the first & is deleted afterwards. Values are not
      // URL-encoded, and HashMap order is unspecified, so {a=1, b=2} may print as b=2&a=1.
      sb.append("&" + e.getKey() + "=" + e.getValue());
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(0);
    }
    return sb.toString();
  }
}
