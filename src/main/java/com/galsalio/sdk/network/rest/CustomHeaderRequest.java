/*
 * Lets a request take a map of header names to values.
 */
package com.galsalio.sdk.network.rest;

import java.util.Map;

public interface CustomHeaderRequest {

	public void setHeaders(Map<String, String> headers);
	
}
