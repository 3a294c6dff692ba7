/*
 * Builds Cookie request headers from either a name-to-value map or an Apache HttpClient cookie
 * store, the store variant reusing the map variant's joined value, and extracts an HTTP status
 * code from a Volley error.
 */
package com.galsalio.sdk.network.util;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {
	
	/**
	 * Helper function to build custom headers with cookies
	 * @param cookies
	 * @return
	 */
	public static Map<String,String> cookiesToHeader(Map<String,String> cookies){
		Map<String,String> dataHeader = new HashMap<String,String>(1);
		List<String> cookiesArray = new ArrayList<String>();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			cookiesArray.add(entry.getKey() + "=" + entry.getValue());
		}
		// Pairs become name=value joined by "; " in the map's iteration order, so {a=1, b=2} gives
		// "a=1; b=2"; an empty map still yields a Cookie header with an empty value.
		dataHeader.put("Cookie", TextUtils.join("; ", cookiesArray));
		return dataHeader;
	}
	
	public static org.apache.http.Header cookiesToHeader(org.apache.http.client.CookieStore store) {
		Map<String,String> cookies = new HashMap<String,String>();
		// Cookies sharing a name collapse to the last one the store returns.
		for (org.apache.http.cookie.Cookie c : store.getCookies()) cookies.put(c.getName(), c.getValue());
		return new org.apache.http.message.BasicHeader("Cookie", cookiesToHeader(cookies).get("Cookie"));
	}

	public static int statusCode(VolleyError error) {
		// Gives -1 when there is no error or it carries no network response.
		return error != null && error.networkResponse != null ? error.networkResponse.statusCode : -1;
	}

}
