package com.galsalio.sdk.ui.chat.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.galsalio.sdk.R;

import java.text.DateFormat;
import java.util.Calendar;

public class ChatFormatUtils {

    /**
     * Yesterday is tested before today. Other days that are not today get a locale date, and today
     * gets the clock time.
     */
    public static String getRelativeTimeSpan(Context context, long received) {
        Calendar receivedTime = Calendar.getInstance();
        receivedTime.setTimeInMillis(received);
        Calendar yesterday = Calendar.getInstance();
        // Subtracting one day from now and comparing year plus day-of-year also works across a
        // year boundary, so on Jan 1 a message from Dec 31 of the previous year counts as
        // yesterday.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String suffix;
        if (yesterday.get(Calendar.YEAR) == receivedTime.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == receivedTime.get(Calendar.DAY_OF_YEAR)) {
            suffix = context.getResources().getString(R.string.format_time_yesterday);

        } else if (!isCurrentDay(received)) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            suffix = dateFormat.format(received);

        } else {
            suffix = getTimeSpan(context ,received);
        }
        return suffix;
    }

    public static String getTimeSpan(Context context, long received) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return (timeFormat.format(received));
    }

    public static boolean isCurrentDay(long time) {
        return DateUtils.isToday(time);
    }


    /**
     * Return the start of the day of the given time.
     * @param milliSeconds Time in milliseconds
     * @return Time in milliseconds at the start of that day
     */
    public static long getDayStartTime(long milliSeconds){

        // The hours, minutes, seconds and milliseconds are cleared in the calendar. For example,
        // 10:30:15.250 returns 00:00:00.000 of that day, also on days when daylight saving time
        // changes.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSeconds);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Works like getRelativeTimeSpan but adds "at <time>" after the today and yesterday labels.
     * Older days get only the locale date.
     */
    public static String getLastRelativeTimeSpan(Context context, long received) {
        Calendar receivedTime = Calendar.getInstance();
        receivedTime.setTimeInMillis(received);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String suffix;
        if (yesterday.get(Calendar.YEAR) == receivedTime.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == receivedTime.get(Calendar.DAY_OF_YEAR)) {
            suffix = context.getResources().getString(R.string.format_time_yesterday) + " " + context.getResources().getString(R.string.z2_chat_user_at) + " " + getTimeSpan(context ,received);

        } else if (!isCurrentDay(received)) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            suffix = dateFormat.format(received);

        } else {
            suffix = context.getResources().getString(R.string.format_time_today) + " " + context.getResources().getString(R.string.z2_chat_user_at) + " " + getTimeSpan(context ,received);
        }
        return suffix;
    }

}
