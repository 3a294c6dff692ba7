package com.galsalio.sdk.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tags as the user sees them ("#cat #dog") and as they are stored and sent ("cat, dog").
 */
public class TagUtil {

	private static final Pattern HASH_TAG = Pattern.compile("#([^#,\\s]+)");

	public interface TagClickListener {
		/** @param tag the clicked tag, without its '#' */
		void onTagClicked(String tag);
	}

	/**
	 * Splits text at '#', commas and white space and writes each word as "#word", separated by
	 * spaces: "cat, dog" gives "#cat #dog". A trailing separator is kept as one space, so typing
	 * can go on with the next tag.
	 */
	public static String getHashConvertedString(String text) {
		if (text == null) return "";
		List<String> tags = splitTags(text);
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() > 0) sb.append(' ');
			sb.append('#').append(tag);
		}
		if (!tags.isEmpty() && text.matches("(?s).*[#,\\s]$")) sb.append(' ');
		return sb.toString();
	}

	/** The tags of "#cat #dog" as the stored form "cat, dog". */
	public static String getTagStringFromHashConvertedString(String hashText) {
		return hashText == null ? "" : TextUtils.join(", ", splitTags(hashText));
	}

	/**
	 * The "#tag" text with each tag clickable; a click gives the tag to the listener. With no
	 * listener the tags are plain text.
	 */
	public static CharSequence getTagConvertedString(Context context, String hashText, final TagClickListener listener) {
		SpannableString text = new SpannableString(hashText == null ? "" : hashText);
		if (listener == null) return text;
		Matcher m = HASH_TAG.matcher(text);
		while (m.find()) {
			final String tag = m.group(1);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onTagClicked(tag);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(ds.linkColor);
					ds.setUnderlineText(false);
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	private static List<String> splitTags(String text) {
		List<String> tags = new ArrayList<String>();
		for (String tag : text.split("[#,\\s]+")) {
			if (tag.length() > 0) tags.add(tag);
		}
		return tags;
	}
}
