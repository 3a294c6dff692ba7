package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for KakaoLink: opens KakaoTalk with a kakaolink://send URI that carries the message.
 */
public class KakaoLink {

    private KakaoLink() {
    }

    /**
     * This stub only rejects a null context, while the Kakao SDK's getKakaoLink also throws when
     * the manifest has no Kakao app key.
     */
    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        if (context == null) {
            throw new KakaoParameterException("no context");
        }
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String linkContents, Context context) {
        Uri uri = Uri.parse("kakaolink://send").buildUpon()
                .appendQueryParameter("appPackage", context.getPackageName())
                .appendQueryParameter("message", linkContents).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
