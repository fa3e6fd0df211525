/*
 * Computes a 16-bit CRC over every byte of the array, starting from 0xFFFF; an empty array returns
 * 0xFFFF.
 */
package com.sollavia.bledevices2;

public class CRC
{
    public static int crc16(byte[] data)
    {
        int wCrc = 0xFFFF;
        for(byte aData : data)
        {
            int CRCH = (aData ^ (wCrc >> 8)) & 0xFF;
            CRCH ^= (CRCH >> 4);
            wCrc = (wCrc << 8 ^ CRCH << 12 ^ CRCH << 5 ^ CRCH) & 0xffff;
        }

        return wCrc;
    }
}
