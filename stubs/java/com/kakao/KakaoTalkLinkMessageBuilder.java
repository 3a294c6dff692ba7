/*
 * Collects message parts into one JSON object (text, image, link, button); each add checks its
 * required strings, a repeated add replaces that part, and build returns the JSON text or fails
 * when empty.
 */
package com.kakao;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for KakaoLink's KakaoTalkLinkMessageBuilder: the message parts, built as JSON. */
public class KakaoTalkLinkMessageBuilder {

    private final JSONObject message = new JSONObject();

    KakaoTalkLinkMessageBuilder() {
    }

    private KakaoTalkLinkMessageBuilder put(String key, Object value, String... required) throws KakaoParameterException {
        for (String part : required) {
            if (part == null || part.isEmpty()) {
                throw new KakaoParameterException(key + " needs a value");
            }
        }
        try {
            message.put(key, value);
        } catch (JSONException e) {
            throw new KakaoParameterException(e.getMessage());
        }
        return this;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        return put("text", text, text);
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        try {
            return put("image", new JSONObject().put("src", src).put("width", width).put("height", height), src);
        } catch (JSONException e) {
            throw new KakaoParameterException(e.getMessage());
        }
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
        try {
            return put("link", new JSONObject().put("text", text).put("url", url), text, url);
        } catch (JSONException e) {
            throw new KakaoParameterException(e.getMessage());
        }
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, String appActionUrl) throws KakaoParameterException {
        try {
            return put("button", new JSONObject().put("text", text).put("url", appActionUrl), text);
        } catch (JSONException e) {
            throw new KakaoParameterException(e.getMessage());
        }
    }

    public String build() throws KakaoParameterException {
        if (message.length() == 0) {
            throw new KakaoParameterException("empty message");
        }
        return message.toString();
    }
}
