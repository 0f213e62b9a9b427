package com.belbelio.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Time and quantity texts of the app's lists. Timestamps use the SDK's formatting helper, so the
 * app and the SDK show dates the same way.
 */
public class TimeUtils {

    /**
     * Today as a time, earlier days of this year as a date, other years as a date with year.
     */
    public static String formatTimeStampString(Context context, long timestamp) {
        return com.zalteria.sdk.android.internal.main.helper.TimeUtils.formatTimeStampString(context, timestamp);
    }

    /**
     * Today as a time, the last six days as a weekday, the last year as a short date, older as a
     * numeric date.
     */
    public static String getRelativeTimeSpanString(Context context, long timestamp) {
        return com.zalteria.sdk.android.internal.main.helper.TimeUtils.getRelativeTimeSpanString(context, timestamp);
    }

    /**
     * The talk time the amount buys at a per-minute rate, as elapsed time ("MM:SS" or "H:MM:SS").
     * For example 1.00 at 0.04 per minute gives "25:00". A rate of zero or less, or an unknown
     * rate, gives "".
     */
    public static String getTotalTime(double availableAmount, double ratePerMinute) {
        if (!(ratePerMinute > 0) || Double.isNaN(availableAmount)) {
            return "";
        }
        long seconds = availableAmount > 0
                ? BigDecimal.valueOf(availableAmount).multiply(BigDecimal.valueOf(60)).divide(BigDecimal.valueOf(ratePerMinute), 0, RoundingMode.FLOOR).longValue()
                : 0;
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * How many whole SMS the amount buys at a per-SMS rate. For example 1.00 at 0.06 gives "16".
     * A rate of zero or less, or an unknown rate, gives "".
     */
    public static String getTotalSMS(double availableAmount, double ratePerSms) {
        if (!(ratePerSms > 0) || Double.isNaN(availableAmount)) {
            return "";
        }
        long count = availableAmount > 0
                ? BigDecimal.valueOf(availableAmount).divide(BigDecimal.valueOf(ratePerSms), 0, RoundingMode.FLOOR).longValue()
                : 0;
        return String.valueOf(count);
    }
}
