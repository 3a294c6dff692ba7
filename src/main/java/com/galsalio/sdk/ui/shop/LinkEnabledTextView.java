/*
 * Shows text in which every match of a single pattern (mentions, hashtags, web addresses) becomes
 * a ClickableSpan. Each span holds its own matched text and passes it to whichever listener is set
 * when the tap happens.
 */
package com.galsalio.sdk.ui.shop;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView whose @mentions, #hashtags and web links can be tapped; each tap hands the tapped
 * text to the listener.
 */
public class LinkEnabledTextView extends TextView {

    public interface TextLinkClickListener {
        void onTextLinkClick(View textView, String clickedString);
    }

    private static final Pattern LINKS = Pattern.compile(
            "(@[\\w.]+)|(#\\w+)|((https?://)?([\\w-]+\\.)+[a-zA-Z]{2,}(/\\S*)?)");

    /**
     * Read at tap time, so it may be set before or after the text.
     */
    private TextLinkClickListener mListener;

    public LinkEnabledTextView(Context context) {
        super(context);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener listener) {
        mListener = listener;
    }

    /** Shows the text with every mention, hashtag and link in it made tappable. */
    public void gatherLinksForText(String text) {
        // Null input clears the text and adds no spans.
        if (text == null) {
            setText(null);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        Matcher m = LINKS.matcher(text);
        while (m.find()) {
            // Each span captures its own matched text, so a tap reports exactly the piece that was
            // touched.
            final String link = m.group();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mListener != null) mListener.onTextLinkClick(widget, link);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The view's link colour is used when it has one, else the paint's default
                    // link colour; underlines are always off.
                    ds.setColor(getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Any earlier text and its spans are replaced as a whole.
        setText(spannable);
    }
}
