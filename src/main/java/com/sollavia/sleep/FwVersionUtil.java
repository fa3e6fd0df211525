package com.sollavia.sleep;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FwVersionUtil
{
    private FwVersionUtil()
    {

    }

    /**
     * Normalizes numeric parts, e.g. "01.02.003" becomes "1.2.3". Empty or overflowing parts
     * return the input unchanged. Locale.US keeps ASCII digits in the output.
     */
    public static String formatFwVersion(String fwVersionStr)
    {
        Pattern fwVersionPattern = Pattern.compile("^(\\d*).(\\d*).(\\d*)$");
        Matcher m = fwVersionPattern.matcher(fwVersionStr);
        if(!m.matches())
            return fwVersionStr;
        try
        {
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));
            int patch = Integer.parseInt(m.group(3));
            return String.format(Locale.US, "%d.%d.%d", major, minor, patch);
        }
        catch(NumberFormatException e)
        {
            return fwVersionStr;
        }
    }
}
