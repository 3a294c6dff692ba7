/*
 * Holds the URL, method and body of one REST call and, after the call runs, its result fields.
 * Query parameters go straight into the URI builder, while form parameters collect in a map and
 * are encoded lazily into a urlencoded body, cached in content until another form parameter is
 * added.
 */
package com.galsalio.sdk.network.rest;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RestRequest {

    private String content;
    private String contentType = "";
    private Uri.Builder uri;
    private Map<String, String> postParameters;
    /**
     * Result fields written by RestClientTask: success and code come from the reply, and response
     * is set only for codes below 300.
     */
    public boolean success = false;
    public String response;
    public String method = "GET";
    public int code;

    public RestRequest(Uri uri) {
        this.uri = uri.buildUpon();
        this.postParameters = new HashMap<String, String>();
    }

    public RestRequest(String endpoint, String... paths) {
        this.uri = Uri.parse(endpoint).buildUpon();
        for (String path : paths) {
            this.uri.appendPath(path);
        }
        this.postParameters = new HashMap<String, String>();
    }

    /** Add to query parameters if GET, form parameters if POST */
    public void addParameter(String key, String value) {
        // The target is chosen by the method at call time, so setPost must come before adding
        // parameters meant for the body.
        if (isPost())
            addPostParameter(key, value);
        else
            addUrlParameter(key, value);
    }

    /** Add to query parameters if GET, form parameters if POST */
    public void addParameter(String key, int value) {
        addParameter(key, Integer.toString(value));
    }

    public void addUrlParameter(String key, String value) {
        uri.appendQueryParameter(key, value);
    }

    public void addPostParameter(String key, String value) {
        // A repeated key replaces the earlier value.
        postParameters.put(key, value);
        // This also drops any content given to setContent, so the body is then regenerated from
        // the parameters alone.
        content = null;                 // clear cached data
    }

    public void setContent(String contentType, String content) {
        this.contentType = contentType;
        this.content = content;
    }

    public void setContent(JSONObject json) {
        this.contentType = "application/json";
        this.content = json.toString();
    }

    public URL getUrl() throws MalformedURLException {
        return new URL(uri.build().toString());
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPost() {
        this.method = "POST";
    }

    private boolean isPost() {
        return "POST".equals(method);
    }

    public boolean hasPostData() {
        // True for explicit content even with no parameters, and for parameters that are not yet
        // encoded.
        return content != null || !postParameters.isEmpty();
    }

    public String getPostDataStr() throws UnsupportedEncodingException {
        // Generation runs only when nothing is cached, so content from setContent is returned as
        // is unless a post parameter is added after it.
        if (content == null && !postParameters.isEmpty()) {
            generatePostContent();
        }
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    private void generatePostContent() throws UnsupportedEncodingException {
        StringBuilder pairs = new StringBuilder();
        // HashMap iteration order is unspecified, so pair order can differ from insertion order;
        // a="x y" and b="1" give a=x+y&b=1 or b=1&a=x+y.
        for (Map.Entry<String, String> param : postParameters.entrySet()) {
            if (pairs.length() != 0) {
                pairs.append('&');
            }
            pairs.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            pairs.append('=');
            pairs.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        content = pairs.toString();
        // This overwrites any type given to setContent.
        contentType = "application/x-www-form-urlencoded";
    }

    public byte[] getPostData() throws UnsupportedEncodingException {
        // Needs hasPostData to be true; with neither content nor parameters, getPostDataStr
        // returns null and this call throws.
        byte[] data = getPostDataStr().getBytes("UTF-8");
        return data;
    }
}
