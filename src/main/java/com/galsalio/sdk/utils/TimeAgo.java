/*
 * Formats timestamps for display: a date range between two instants, a test for two instants
 * falling on the same calendar day, and a relative "time ago" label. The label steps from just
 * now, through minutes and hours, to yesterday, and then to a medium locale date. The range and
 * same-day methods first reset the process-wide default time zone to the one captured when the
 * class loaded, because the Android and java.util calls they make read that default. getTimeAgo
 * reads the current time through getCurrentTime.
 */
package com.galsalio.sdk.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;

import com.galsalio.sdk.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class TimeAgo {

	/**
	 * Captured once, at class load, so it holds the default zone the process had then and not any
	 * zone set later.
	 */
	public final static TimeZone CONFERENCE_TIME_ZONE = TimeZone.getDefault();

	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * Bitmask passed unchanged to DateUtils.formatDateRange.
	 */
	private final static int TIME_FLAGS = 32771;

	// This is the time at which the app started up.
	private static final long sAppLoadTime = System.currentTimeMillis();
	private static StringBuilder sBuilder = new StringBuilder(50);
	private static Formatter sFormatter = new Formatter(sBuilder, Locale.getDefault());

	private static StyleSpan sBoldSpan = new StyleSpan(Typeface.BOLD);

	/**
	 * Return string describing the time range between the two given times.
	 */
	public static String formatBlockTimeString(long blockStart, long blockEnd, Context context) {
		// formatDateRange formats in the default zone, so resetting it here makes ranges render in
		// the zone captured at load.
		TimeZone.setDefault(CONFERENCE_TIME_ZONE);
		return DateUtils.formatDateRange(context, blockStart, blockEnd, TIME_FLAGS);
	}

	/**
	 * Return boolean indicating whether the two given times are on the same calendar day in the
	 * conference time zone.
	 */
	public static boolean isSameDay(long time1, long time2) {
		// Calendar.getInstance uses the default zone, so both calendars split days in the captured
		// zone.
		TimeZone.setDefault(CONFERENCE_TIME_ZONE);
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTimeInMillis(time1);
		cal2.setTimeInMillis(time2);
		// Year and day-of-year are both needed: day 5 of two different years must not match.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	public static String getTimeAgo(long time, Context ctx) {
		// Smaller values are read as seconds, e.g. 1,600,000,000 becomes 1,600,000,000,000 ms.
		if (time < 1000000000000L) {
			// if timestamp given in seconds, convert to millis
			time *= 1000;
		}

		long now = getCurrentTime(ctx);
		// Future or non-positive times get the literal "Unknown", not a localized resource.
		if (time > now || time <= 0) {
			return "Unknown";
		}

		final long diff = now - time;
		if (diff < MINUTE_MILLIS) {

			return ctx.getString(R.string.format_time_just_now);

		} else if (diff < 2 * MINUTE_MILLIS) {

			return ctx.getResources().getQuantityString(R.plurals.format_time_minutes_ago, 1, 1);

		} else if (diff < 50 * MINUTE_MILLIS) {

			// Integer division truncates, e.g. 49 min 59 s gives 49.
			int minutes = (int) (diff / MINUTE_MILLIS);
			return ctx.getResources().getQuantityString(R.plurals.format_time_minutes_ago, minutes, minutes);

		} else if (diff < 90 * MINUTE_MILLIS) {

			// From 50 up to 90 minutes, the label rounds to a single hour.
			return ctx.getResources().getQuantityString(R.plurals.format_time_hours_ago, 1, 1);

		} else if (diff < 24 * HOUR_MILLIS) {

			// Truncates, e.g. 90 min gives 1 and 23 h 59 min gives 23.
			int hours = (int) (diff / HOUR_MILLIS);
			return ctx.getResources().getQuantityString(R.plurals.format_time_hours_ago, hours, hours);

		} else if (diff < 48 * HOUR_MILLIS) {

			// Any gap of 24 to 48 hours reads as yesterday, whatever the calendar days are.
			return ctx.getString(R.string.format_time_yesterday);

		} else {

			java.util.Date then = new java.util.Date(time);

			// Older times use the medium date style in the default locale and the current default
			// zone.
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			String date = df.format(then);

			return date;
		}
	}

	/**
	 * Return the current time.
	 */
	public static long getCurrentTime(Context context) {
		// The context is ignored; the value is the system clock in ms.
		return System.currentTimeMillis();
	}
}
