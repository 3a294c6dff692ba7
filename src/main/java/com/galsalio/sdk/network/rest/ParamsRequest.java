/*
 * Picks the request body by which constructor ran: with params, content and type stay null, so
 * Volley's own body encodes getParams; with a raw body, params stay null and that body and type go
 * out as given.
 */
package com.galsalio.sdk.network.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * Accepts form params or a raw body of a given content type (e.g. json POST data), with custom
 * headers; subclasses parse the answer.
 */
public abstract class ParamsRequest<T> extends Request<T> implements ICustomHeaderRequest {

  private final Map<String, String> params;
  private final byte[] content;
  private final String contentType;
  /**
   * Protected so a subclass, such as StringParamsRequest, can hand its parsed answer to it in
   * deliverResponse.
   */
  protected final Response.Listener<T> mListener;
  private Map<String, String> headers;

  public ParamsRequest(int method, String url,
      Map<String, String> params,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.params = params;
    this.content = null;
    this.contentType = null;
    mListener = listener;
  }

  public ParamsRequest(int method, String url,
      String contentType, byte[] content,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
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
    // Null content means the params constructor ran, so Volley's form encoding of getParams
    // applies.
    return content == null ? super.getBody() : content;
  }

  @Override
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // A map given to setHeaders replaces Volley's headers outright rather than adding to them;
    // until then Volley's own are returned.
    return headers == null ? super.getHeaders() : headers;
  }
}
