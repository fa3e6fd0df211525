/*
 * Static helpers for BLE byte handling: hex text for logs and console dumps, conversion between a
 * six-byte device address and its colon-separated text form, array concatenation, and extraction
 * of the manufacturer-specific field from advertising data. The methods are independent and share
 * no state.
 */
package com.sollavia.blebase;

import java.util.Arrays;

public class BleUtil
{

    public static String getHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            // The separator goes only between bytes, so {0x0a, 0xff} gives "0a ff" and an empty
            // array gives "".
            if (i != 0) sb.append(" ");
            sb.append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }

    public static void printHex(String prefix, byte[] data)
    {
        StringBuilder sb = new StringBuilder(prefix);
        // Pads the prefix to 15 characters so the hex columns line up; a longer prefix gets no
        // padding.
        for (int i = 0; i < 15 - prefix.length(); i++) sb.append(" ");
        sb.append("|");
        for (int i = 0; i < data.length; i++)
            sb.append(String.format(" %02x", data[i]));
        sb.append(" | ");
        // Printable ASCII is shown as is and any other byte as '.'; bytes are signed, so values
        // 0x80 and above are negative and also print as '.'.
        for (int i = 0; i < data.length; i++)
            if (data[i] >= 0x20 && data[i] <= 0x7E) sb.append((char) data[i]);
            else sb.append(".");
        sb.append(" |\n");
        System.out.print(sb.toString());
    }

    public static String bdAddrToString(byte[] bdAddr)
    {
        // The array holds the address least significant byte first, so index 5 is printed first.
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                bdAddr[5], bdAddr[4], bdAddr[3], bdAddr[2], bdAddr[1], bdAddr[0]);
    }

    public static byte[] bdAddrFromString(String bdAddrStr)
    {
        byte[] ret = new byte[6];
        // Expects the 17-character "XX:XX:XX:XX:XX:XX" layout, with hex pairs at offsets 0, 3,
        // ..., 15 and separators not checked; the first pair lands in ret[5], mirroring
        // bdAddrToString.
        ret[0] = (byte) ((charToHex(bdAddrStr.charAt(15)) << 4) | charToHex(bdAddrStr.charAt(16)));
        ret[1] = (byte) ((charToHex(bdAddrStr.charAt(12)) << 4) | charToHex(bdAddrStr.charAt(13)));
        ret[2] = (byte) ((charToHex(bdAddrStr.charAt(9)) << 4) | charToHex(bdAddrStr.charAt(10)));
        ret[3] = (byte) ((charToHex(bdAddrStr.charAt(6)) << 4) | charToHex(bdAddrStr.charAt(7)));
        ret[4] = (byte) ((charToHex(bdAddrStr.charAt(3)) << 4) | charToHex(bdAddrStr.charAt(4)));
        ret[5] = (byte) ((charToHex(bdAddrStr.charAt(0)) << 4) | charToHex(bdAddrStr.charAt(1)));
        return ret;
    }

    public static byte[] byteArrayConcat(byte[]... bytes)
    {
        int totalLength = 0;
        for (byte[] a : bytes)
            totalLength += a.length;
        byte[] ret = new byte[totalLength];
        int offset = 0;
        for (byte[] a : bytes)
        {
            System.arraycopy(a, 0, ret, offset, a.length);
            offset += a.length;
        }
        return ret;
    }

    public static byte[] getManufacturerSpecificData(byte[] data)
    {
        // Walks advertising structures laid out as a length byte, a type byte and length-1 payload
        // bytes, where the length counts the type and payload.
        int offset = 0;
        while (offset < data.length)
        {
            int length = data[offset] & 0xFF;
            if (length == 0) break;
            // Stops when the structure's last byte (offset+length) would fall past the end of the
            // array.
            if (offset + length >= data.length) break;
            int type = data[offset + 1] & 0xFF;
            // Returns the payload without the length and type bytes: a structure at offset 0 with
            // length 4 yields bytes 2..4.
            if (type == 0xFF) return Arrays.copyOfRange(data, offset + 2, offset + length + 1);
            offset += length + 1;
        }
        // Null when no 0xFF structure exists before a zero length byte or the end of the data.
        return null;
    }

    private static int charToHex(char c)
    {
        // ASCII digits, a-f and A-F map to 0..15; any other character gives -1.
        if (c >= 0x30 && c <= 0x39) return c - 0x30;
        if (c >= 0x61 && c <= 0x66) return c - 0x61 + 10;
        if (c >= 0x41 && c <= 0x46) return c - 0x41 + 10;
        return -1;
    }

}
