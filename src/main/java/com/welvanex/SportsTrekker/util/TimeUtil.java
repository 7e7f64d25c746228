/*
 * Converts between epoch milliseconds and UTC timestamps in a fixed ISO-8601 pattern with
 * milliseconds and a literal Z, and turns durations, time gaps and dates into display text.
 * parseDateTimeToEpoch returns INVALID_DATE on failure. getTimeDifferenceAsString and
 * formatEventDate treat that same -1 as "no date", so the sentinel ties these methods together.
 * Relative-time text and the archived-duration label come from the app's string resources, which
 * is why those methods take a Context.
 */
package com.welvanex.SportsTrekker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    private static final String TAG = "TimeUtil";

    /**
     * Sentinel for an unparsable or absent date, equal to the epoch time of one millisecond before
     * 1970 UTC.
     */
    public static final long INVALID_DATE = -1;

    /**
     * Durations of this many hours or more show the archived status text instead of a clock value,
     * provided a Context is given.
     */
    private static final int MAXIMUM_EVENT_HOURS = 24;

    @SuppressLint("SimpleDateFormat")
    public static long parseDateTimeToEpoch(@NonNull String dateTime) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared. The Z
        // is a quoted literal, so the zone is forced to UTC by setTimeZone and not read from the
        // text.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = dateFormatter.parse(dateTime);
            return date.getTime();
        } catch(ParseException e) {
            AppLog.e(TAG, "(parseDateTimeToEpoch) Faile to parse \"" + dateTime + "\"!", e);
        }

        return INVALID_DATE;
    }

    @SuppressLint("SimpleDateFormat")
    public static String parseEpochToDateTime(long time) {
        // Uses the same pattern and zone as parseDateTimeToEpoch, so its output parses back to the
        // same millisecond.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatter.format(new Date(time));
    }

    public static String getDurationAsString(Context context, int seconds) {
        String result;

        // Negative input gives "00:00", whereas non-negative durations under an hour use a
        // single-digit minute form.
        if(seconds < 0) {
            result = "00:00";
        } else {
            // Integer division already truncates here. For example, 3725 s gives hour 1, minute
            // (3725 - 3600) / 60 = 2 and second 5, shown as "1:02:05".
            int hour = (int) Math.floor(seconds / 3600);
            int minute = (int) Math.floor((seconds - (hour * 3600)) / 60);
            int second = seconds % 60;

            // With a null Context, 24 hours or more still uses the clock format: 90000 s gives
            // "25:00:00".
            if(hour >= MAXIMUM_EVENT_HOURS && context != null) {
                result = context.getString(R.string.event_status_archived);
            } else {
                String maskWithoutLeadingZero = "%01d";
                String mask = "%02d";

                result = "";

                // Under an hour the hour field is omitted: 65 s gives "1:05".
                if (hour > 0) {
                    result += String.format(maskWithoutLeadingZero, hour) + ":" +
                            String.format(mask, minute) + ":" +
                            String.format(mask, second);
                } else {
                    result += String.format(maskWithoutLeadingZero, minute) + ":" +
                            String.format(mask, second);
                }
            }
        }

        return result;
    }

    /**
     * Returns null for an invalid future time or when future is not after past. Otherwise it
     * cascades through truncated units: under 60 s it returns fixed "few seconds" text, then
     * minutes below 60, hours below 24, days up to 30, and finally 30-day months. For example, a
     * gap of 7,500,000 ms is 7500 s, which is 125 minutes and 2 hours, giving "2 " plus the hours
     * text.
     */
    public static String getTimeDifferenceAsString(Context context, long future, long past, boolean useShortVersion) {
        if(future == INVALID_DATE) {
            return null;
        }

        long diff = future - past;

        if(diff <= 0) {
            return null;
        }

        long seconds = diff / 1000;

        if(seconds < 60) {
            return context.getString(R.string.times_few_seconds);
        }

        long minutes = seconds / 60;

        if(!useShortVersion && minutes == 1) {
            return context.getString(R.string.times_one_minute);
        } else if(useShortVersion && minutes == 1) {
            return "1 " + context.getString(R.string.times_minute);
        } else if(minutes < 60) {
            return minutes + " " + context.getString(useShortVersion ? R.string.times_mins : R.string.times_minutes);
        }

        long hours = minutes / 60;

        if(!useShortVersion && hours == 1) {
            return context.getString(R.string.times_one_hour);
        } else if(useShortVersion && hours == 1) {
            return "1 " + context.getString(R.string.times_hour);
        } else if(hours < 24) {
            return hours + " " + context.getString(useShortVersion ? R.string.times_hrs : R.string.times_hours);
        }

        long days = hours / 24;

        if(!useShortVersion && days == 1) {
            return context.getString(R.string.times_one_day);
        } else if(useShortVersion && days == 1) {
            return "1 " + context.getString(R.string.times_day);
        } else if(days <= 30) {
            return days + " " + context.getString(R.string.times_days);
        }

        long months = days / 30;

        if(!useShortVersion && months == 1) {
            return context.getString(R.string.times_one_month);
        } else if(useShortVersion && months == 1) {
            return "1 " + context.getString(R.string.times_month);
        } else {
            return months + " " + context.getString(R.string.times_months);
        }
    }

    public static String formatEventDate(long epoch) {
        if(epoch == INVALID_DATE) {
            return "N/A";
        }

        // The result uses the default locale and time zone, with a medium date and a short time.
        DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        if(simpleDateFormat == null) {
            return "N/A";
        }

        return simpleDateFormat.format(new Date(epoch));
    }

    /**
     * The date-only and time-only formats come from Android's DateFormat, so they follow the
     * device locale, and for the time the 12/24-hour setting.
     */
    public static String getEventDateOnly(Context context, long epoch) {
        Date dt = new Date(epoch);
        return android.text.format.DateFormat.getDateFormat(context).format(dt);
    }

    public static String getEventTimeOnly(Context context, long epoch) {
        Date dt = new Date(epoch);
        return android.text.format.DateFormat.getTimeFormat(context).format(dt);
    }

    private TimeUtil() {}
}
