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

        // Only the hours, minutes and seconds are subtracted. For example, 10:30:15.250 gives
        // 10*3600 + 30*60 + 15 = 37815 s removed, which returns 00:00:00.250 of that day with the
        // milliseconds left in place.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliSeconds);
        long hours = cal.get(Calendar.HOUR_OF_DAY);
        long mins = cal.get(Calendar.MINUTE);
        long seconds = cal.get(Calendar.SECOND);
        long timesSeconds = hours*3600 + mins*60 + seconds;

        return milliSeconds - timesSeconds*1000;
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
