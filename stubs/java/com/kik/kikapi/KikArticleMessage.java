package com.kik.kikapi;

import android.content.Context;

/** Stand-in for the Kik API's KikArticleMessage: a link with its title and preview image. */
public class KikArticleMessage {

    final String title;
    final String text;
    final String contentUrl;
    final String previewUrl;

    public KikArticleMessage(Context context, String title, String text, String contentUrl, String previewUrl) {
        this.title = title;
        this.text = text;
        this.contentUrl = contentUrl;
        this.previewUrl = previewUrl;
    }
}
