/*
 * Derives a short device name from a CRC of a string, and unpacks the seven-byte compressed signal
 * blocks found in view packets.
 */
package com.sollavia.bledevices2;

public class DeviceUtil
{
    private static final String NAME_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // Alphabet for the name suffix (36 chars)

    public static String getNameByHwAddress(String prefix, String hash)
    {
        int crcHash = 0;
        try
        {
            crcHash = CRC.crc16(hash.getBytes("ISO-8859-1"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        int nChars = NAME_CHARS.length();
        String name = prefix + " -";
        for(int i = 0; i < 2; i++)
        {
            // Two base-36 digits, lowest first: CRC 1000 gives 'S' (28), then 'R' (27), so the
            // name ends "-SR"; any part of the CRC beyond 36 × 36 = 1296 is dropped.
            name += NAME_CHARS.charAt(crcHash % nChars);
            crcHash /= nChars;
        }
        return name;
    }

    public static void compressedSignalDecode(byte[] pkt, int offs, float[] signals)
    {
        // Reads a base byte and a step byte, then five sample bytes, so offs + 7 must fit in pkt.
        // A base of 16 gives 131072 and a step byte of 0 gives 32, so sample 10 becomes 131392,
        // which scales to about 0.0752.
        int iLN = ((int)pkt[offs++] & 0xFF) << 13;
        int fDLN = (((int)pkt[offs++] & 0xFF) + 1) << 5;

        for(int i = 0; i < 5; i++)
        {
            int signalRaw = iLN + (((int)pkt[offs + i] & 0xFF) * fDLN);
            signals[i] = (signalRaw * 1.2f) / (float)((1 << 21) - 1);
        }
    }
}
