package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

    private static final String TAG = "TimeUtil";
    public static final long INVALID_DATE = -1L;
    private static final int MAXIMUM_EVENT_HOURS = 24;

    /**
     * Convert a UTC date time to milliseconds from epoch.
     * @param dateTime: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     * @return milliseconds from epoch, or INVALID_DATE if parsing fails
     */
    public static long parseDateTimeToEpoch(@NonNull String dateTime) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
        // quoted 'Z' is a literal, not a zone, so UTC must be set explicitly. Parsing is lenient,
        // so out-of-range fields roll over instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = dateFormat.parse(dateTime);
            return date.getTime() ;
        } catch (ParseException e) {
            WelvanexLog.e(TAG, "(parseDateTimeToEpoch) Faile to parse " + "\"" + dateTime + "\"!", e);
            return INVALID_DATE;
        }
    }

    /**
     * Convert milliseconds to a UTC date time.
     * @param time: Milliseconds from epoch.
     * @return "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     */
    public static String parseEpochToDateTime(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The output always ends in 'Z' with millisecond precision. INVALID_DATE is formatted as 1
        // ms before the epoch, not rejected.
        return(dateFormat.format(new Date(time)));
    }

    /**
     * @param epochTime: Milliseconds from epoch.
     * @return formatted date and time, or "N/A"
     */
    public static String formatEventDate(long epochTime) {
        // A genuine timestamp of -1 ms is also shown as "N/A".
        if (epochTime == INVALID_DATE) {
            return "N/A";
        }

        String dateFormat = null;
        DateFormat formatter;

        // Uses the device's default locale and time zone, unlike the UTC helpers above.
        formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        if (formatter != null) {
            dateFormat = formatter.format(new Date(epochTime));
        } else {
            dateFormat = "N/A";
        }

        return dateFormat;
    }

    /**
     * @param context
     * @param epochTime
     * @return date string
     */
    public static String getEventDateOnly(Context context, long epochTime) {
        Date dt = new Date(epochTime);
        // Follows the user's system date format. There is no INVALID_DATE check here.
        return(android.text.format.DateFormat.getDateFormat(context).format(dt));
    }

    /**
     * @param context
     * @param epochTime
     * @return time string
     */
    public static String getEventTimeOnly(Context context, long epochTime) {
        Date dt = new Date(epochTime);
        // Follows the user's 12- or 24-hour setting.
        return(android.text.format.DateFormat.getTimeFormat(context).format(dt));
    }

    private TimeUtil() {

    }
}
