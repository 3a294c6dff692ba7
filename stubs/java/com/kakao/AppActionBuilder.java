package com.kakao;

/** Stand-in for KakaoLink's AppActionBuilder: the URL an app button opens. */
public class AppActionBuilder {

    private String url;

    public AppActionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public String build() {
        return url;
    }
}
