// Stand-in for ParseTwitterUtils' Twitter session (sign-in service; not rebuilt). No one is signed
// in, so it holds no user and signs nothing.
package com.parse.twitter;

import org.apache.http.client.methods.HttpUriRequest;

public class Twitter {

    private String userId;
    private String screenName;

    public String getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void signRequest(HttpUriRequest request) {
    }
}
