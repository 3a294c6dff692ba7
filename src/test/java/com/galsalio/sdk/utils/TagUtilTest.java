/*
 * Checks TagUtil's conversion between stored tags ("cat, dog") and typed hash text ("#cat #dog"),
 * in both directions. It also checks that getTagConvertedString turns each hash tag into a
 * clickable span that reports its tag to the listener.
 */
package com.galsalio.sdk.utils;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagUtilTest {

    @Test
    public void convertsBetweenTypedHashAndStoredTags() {
        // Commas and spaces both split tags, and each tag gets a leading #.
        assertEquals("#cat #dog", TagUtil.getHashConvertedString("cat, dog"));
        // a typed space stays, so the next tag can be typed
        assertEquals("#cat #dog ", TagUtil.getHashConvertedString("#cat dog "));
        // Blank entries are dropped, so input that holds only separators gives an empty string.
        assertEquals("", TagUtil.getHashConvertedString(" , "));
        // Extra spaces between tags and at the end are dropped when converting back to the stored
        // form.
        assertEquals("cat, dog", TagUtil.getTagStringFromHashConvertedString("#cat  #dog "));
        // stored tags ("a, b" from the server) survive the round trip unchanged
        assertEquals("a, b", TagUtil.getTagStringFromHashConvertedString(TagUtil.getHashConvertedString("a, b")));
    }

    @Test
    public void eachTagIsClickable() {
        final List<String> clicked = new ArrayList<String>();
        // The listener records every tag it is given, in click order.
        CharSequence text = TagUtil.getTagConvertedString(RuntimeEnvironment.getApplication(), "#cat #dog",
                new TagUtil.TagClickListener() {
                    @Override
                    public void onTagClicked(String tag) {
                        clicked.add(tag);
                    }
                });
        Spanned spanned = (Spanned) text;
        ClickableSpan[] spans = spanned.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans) {
            // The view passed in is null. After each click, the last recorded tag with # added
            // must equal the span's text, which shows the listener gets the tag without its #.
            span.onClick(null);
            String tag = clicked.get(clicked.size() - 1);
            assertEquals("#" + tag, text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
        }
        assertEquals(2, clicked.size());
    }
}
