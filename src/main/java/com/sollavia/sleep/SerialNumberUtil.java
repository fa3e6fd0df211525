/*
 * Turns raw device bytes into a printable serial string and formats it for display.
 */
package com.sollavia.sleep;

import java.util.Locale;

public class SerialNumberUtil
{
  private SerialNumberUtil()
  {
  }

  public static String getSerialNumber(byte[] buffer)
  {
    // Reads exactly the first 15 bytes, so buffer must hold at least 15 or indexing throws, and
    // each byte outside printable ASCII becomes '.'.
    char[] chars = new char[15];
    int i, c;

    for (i = 0; i < chars.length; i++)
    {
      c = buffer[i] & 0xFF;
      if (c < 0x20 || c > 0x7E)
        c = '.';

      chars[i] = (char)c;
    }

    return new String(chars);
  }

  public static String formatSerialNumber(String serialNumber)
  {
    if (serialNumber.equals("..............."))
      return "N/A";

    try {
      // Purely numeric serials are zero-padded to five digits, so "42" becomes "00042", and other
      // text is returned unchanged.
      int serialNumber_i = Integer.parseInt(serialNumber);
      return String.format(Locale.US, "%05d", serialNumber_i);
    }
    catch (NumberFormatException e) {
      return serialNumber;
    }
  }
}
