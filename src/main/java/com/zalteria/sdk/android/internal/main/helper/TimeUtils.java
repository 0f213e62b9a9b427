package com.zalteria.sdk.android.internal.main.helper;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class to format time strings either from current time or from a specified
 * timestamp.
 *
 */
public class TimeUtils extends DateUtils {

    public static String formatCurrentTime(String format) {
        return formatDate(System.currentTimeMillis(), format);
    }

    /**
     * Converts a specific timestamp to a friendly/readable format.
     *
     * @param timestamp Unix epoch time, in milliseconds.
     * @param format    the SimpleDateFormat pattern, hh:mm:ss.SSS if null
     * @return The timestamp in the given format
     */
    public static String formatDate(long timestamp, String format) {
        if (format == null) {
            // 12-hour clock with no AM/PM marker.
            format = "hh:mm:ss.SSS";
        }
        // Built on every call with the default locale and the Calendar's default time zone.
        DateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return sdf.format(calendar.getTime());
    }

    /**
     * Same as {@link TimeUtils#formatTimeStampString(Context, long, boolean)} without
     * the full format.
     *
     * @param context context for the formatter functions of android
     * @param iTime   time to print
     * @return the formatted string
     */
    public static String formatTimeStampString(Context context, long iTime) {
        return formatTimeStampString(context, iTime, false);
    }

    /**
     * Formats the timestamp: today as h:mm:ss a, within the last six days as the abbreviated
     * weekday, within the last 364 days as an abbreviated date without year, otherwise as a
     * numeric date.
     *
     * @param context context for the formatter functions of android
     * @param iTime   Unix epoch time, in milliseconds.
     * @return The timestamp
     */
    public static String getRelativeTimeSpanString(Context context, long iTime) {
        String timeFormatted;

        // The order of checks matters. Today wins first, and each later check only sees older
        // days.
        if (DateUtils.isToday(iTime)) {
            timeFormatted = formatDate(iTime, "h:mm:ss a");

        } else if (isWithinWeek(iTime)) {
            timeFormatted = formatDateTime(context, iTime,
                    FORMAT_SHOW_WEEKDAY | FORMAT_ABBREV_WEEKDAY);

        } else if (isWithinYear(iTime)) {
            timeFormatted = formatDateTime(context, iTime,
                    FORMAT_ABBREV_ALL | FORMAT_SHOW_DATE | FORMAT_NO_YEAR);

        } else {
            timeFormatted = formatDateTime(context, iTime,
                    FORMAT_NUMERIC_DATE);
        }

        return timeFormatted;
    }

    private static boolean isWithinWeek(long itime) {
        // This is a rolling window, not calendar days: 6 days = 518,400,000 ms. A future timestamp
        // gives a negative difference and also passes.
        return System.currentTimeMillis() - itime <= 6 * 24 * 60 * 60 * 1000L;
    }


    private static boolean isWithinYear(long itime) {
        // 364 * 24 * 60 * 60 = 31,449,600 fits in an int. The final 1000L makes the product long
        // (31,449,600,000 ms), which an int would overflow.
        return System.currentTimeMillis() - itime <= 364 * 24 * 60 * 60 * 1000L;
    }

    /**
     * Formats the entered millis to the best format. Today's timestamp will be printed as
     * time, other days of this year as date, and days of other years as date with year.
     *
     * @param context     context for the formatter functions of android
     * @param iTime       time to print
     * @param iFullFormat flag indicating if the time stamp should always contain both date
     *                    and time
     * @return the formatted string
     */
    public static String formatTimeStampString(Context context, long iTime, boolean iFullFormat) {
        // Both Time values use the default time zone, so "today" follows the device's zone.
        Time then = new Time();
        then.set(iTime);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = FORMAT_ABBREV_ALL | FORMAT_NO_NOON_MIDNIGHT | FORMAT_CAP_AMPM;

        // Different year
        if (then.year != now.year) {
            formatFlags |= FORMAT_SHOW_YEAR | FORMAT_SHOW_DATE;

            // Not today
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= FORMAT_SHOW_DATE;

            // Today
        } else {
            formatFlags |= FORMAT_SHOW_TIME;
        }

        if (iFullFormat) {
            // Adds both date and time whichever branch ran above.
            formatFlags |= FORMAT_SHOW_DATE | FORMAT_SHOW_TIME;
        }

        return formatDateTime(context, iTime, formatFlags);
    }
}
