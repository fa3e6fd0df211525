/*
 * Static, stateless helpers for firmware version strings made of dot-separated numbers.
 */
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
     * Parsing each part removes leading zeros, so "01.002.3" becomes "1.2.3"; any other shape is
     * returned unchanged.
     */
    public static String formatFwVersion(String fwVersionStr)
    {
        // \d* also matches empty parts, so "1..3" matches, parseInt("") throws and the input comes
        // back unchanged; a part too large for int ends the same way.
        Pattern fwVersionPattern = Pattern.compile("^(\\d*)\\.(\\d*)\\.(\\d*)$");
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

    /**
     * Compares dotted versions part by part as numbers, so "1.10.0" comes after "1.9.0"; a missing
     * part counts as 0 and a part that is not a number is compared as text.
     */
    public static int compareFwVersions(String a, String b)
    {
        // split drops trailing empty strings, so "1.2." has two parts, while ".5" starts with an
        // empty part that is compared as text.
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for(int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int c;
            try
            {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            }
            catch(NumberFormatException e)
            {
                // Text comparison also applies when only one side is a number: "10" against "b"
                // compares characters and gives a negative result.
                c = x.compareTo(y);
            }
            if(c != 0)
                return c;
        }
        return 0;
    }
}
