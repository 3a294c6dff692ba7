/*
 * Lets an already built request take extra HTTP headers.
 */
package com.galsalio.sdk.network.rest;

import java.util.Map;

public interface ICustomHeaderRequest {

  void setHeaders(Map<String, String> headers);
}
