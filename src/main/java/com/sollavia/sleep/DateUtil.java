/*
 * Converts between Date values and compact text or numbers: yyyyMMdd dates, signed hhmm time-zone
 * offsets, and Unix seconds. Dates are parsed and formatted by one shared SimpleDateFormat in the
 * default time zone.
 */
package com.sollavia.sleep;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateUtil {
    private static SimpleDateFormat mDateFormat=new SimpleDateFormat("yyyyMMdd", Locale.US);

    public static Date parseDate(String text) {
        try {
            // Returns null when the start of the text does not parse as a date.
            return mDateFormat.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return mDateFormat.format(date);
    }

    public static TimeZone timeZoneFromString(String timeZoneStr) {
        // The leading + or - is joined to 1 to give the sign. Example: "-0330" gives
        // -1*(3*60+30)*60000 = -12600000 ms.
        int sign=Integer.parseInt(timeZoneStr.substring(0, 1) + "1");
        int hours=Integer.parseInt(timeZoneStr.substring(1, 3));
        int minutes=Integer.parseInt(timeZoneStr.substring(3, 5));
        return new SimpleTimeZone(sign*(hours*60 + minutes)*60000, "custom");
    }

    public static String timeZoneToString(TimeZone timeZone, long timestamp) {
        // Uses the offset in effect at timestamp in milliseconds, so daylight saving is included.
        // Example: -210 minutes formats as -0330.
        int offset=timeZone.getOffset(timestamp)/60000;    // offset in minutes
        char sign;
        if (offset < 0) {
            sign='-';
            offset=-offset;
        } else {
            sign='+';
        }
        return String.format(Locale.US, "%c%02d%02d", sign, offset/60, offset%60);
    }

    public static Date fromUnixTimestamp(long unixTimestamp) {
        // Unix seconds are multiplied by 1000; toUnixTimestamp divides back and truncates toward
        // zero.
        return new Date(unixTimestamp*1000);
    }

    public static long toUnixTimestamp(Date date) {
        return date.getTime()/1000;
    }

    public static long diffSecs(long timestamp1, long timestamp2) {
        // Both arguments are milliseconds; the result is whole seconds truncated toward zero, so
        // 2500 ms gives 2.
        return (timestamp1 - timestamp2)/1000;
    }

    public static long diffSecs(Date date1, Date date2) {
        return diffSecs(date1.getTime(), date2.getTime());
    }
}
