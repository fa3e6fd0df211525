/*
 * Computes a 16-bit table-free CRC over byte arrays.
 */
package com.sollavia.sleep.robustwriter;

public class CRC
{
    public static final int CRC16_INITIALIZER = 0xffff;

    /**
     * Passing a previous result as init continues the checksum over further data, as RobustWriter
     * does across chunks.
     */
    public static int crc16(final int init, final byte[] data)
    {
        int   crc = init;

        for (byte b : data)
        {
            int t = (b ^ (crc >> 8)) & 0xff;
            t ^= (t >> 4);
            crc = ((crc << 8) ^ (t << 12) ^ (t << 5) ^ t) & 0xffff;
        }
        return crc;
    }

    public static int crc16(final byte[] data)
    {
        return crc16(CRC16_INITIALIZER, data);
    }

}
