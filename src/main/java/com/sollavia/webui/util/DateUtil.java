package com.sollavia.webui.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for the WebUI library, which does not depend on the app's own DateUtil.
 */
public class DateUtil {
    public static String timeZoneToString(TimeZone timeZone, long timestamp) {
        // Takes the offset at the given instant, so daylight saving is included. Example: -210
        // minutes gives "-0330".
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
}
