package com.kakao;

/** Stand-in for KakaoLink's KakaoParameterException: a message part is missing. */
public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
