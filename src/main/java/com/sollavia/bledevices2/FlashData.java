/*
 * Holds a fixed number of packet slots, each either a byte array or null, and persists them to a
 * file. When a file is given, the constructor reads a four-byte token per slot: "PACK" followed by
 * one packet, or "NULL" for an empty slot; save writes the same layout back. A packet counts as
 * valid only when it is present and not entirely 0xFF bytes. writeBinaryToStream emits the raw
 * packets, putting that 0xFF filler in place of null slots.
 */
package com.sollavia.bledevices2;

import com.sollavia.fileutils.AtomicFileInputStream;
import com.sollavia.fileutils.AtomicFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FlashData
{
    public static final byte[] TOKEN_PACKET = new byte[] { 'P', 'A', 'C', 'K' };

    public static final byte[] TOKEN_NULL = new byte[] { 'N', 'U', 'L', 'L' };

    /**
     * All 0xFF bytes; isPacketValid treats this content as an erased packet, and
     * writeBinaryToStream writes it for null slots.
     */
    private final byte[] mEmptyPacket;

    byte[][] mData;

    private final int packetSizeBytes;

    private final File file;

    public FlashData(int packetSizeBytes, int nbPackets, File file)
    {
        this.packetSizeBytes = packetSizeBytes;
        this.file = file;

        mEmptyPacket = new byte[packetSizeBytes];
        Arrays.fill(mEmptyPacket, (byte)0xFF);

        mData = new byte[nbPackets][];

        // Loading stops at the first read error or unknown token. The error is printed, not
        // thrown, so slots read before it keep their data and the rest stay null; file entries
        // beyond nbPackets are never read.
        if(file != null)
        {
            try
            {
                try(InputStream inputStream = new BufferedInputStream(new AtomicFileInputStream(file)))
                {
                    byte[] tokenHeaderBuffer = new byte[4];

                    for(int i = 0; i < nbPackets; i++)
                    {
                        if(inputStream.read(tokenHeaderBuffer) != 4)
                            throw new IOException("EOF");

                        if(Arrays.equals(tokenHeaderBuffer, TOKEN_PACKET))
                        {
                            // Reads exactly packetSizeBytes bytes, so the file must have been
                            // written with the same packet size for later tokens to line up.
                            mData[i] = new byte[packetSizeBytes];
                            if(inputStream.read(mData[i]) != packetSizeBytes)
                                throw new IOException("EOF");
                        }
                        else if(Arrays.equals(tokenHeaderBuffer, TOKEN_NULL))
                        {
                            // Nothing to do
                        }
                        else
                        {
                            throw new IOException("Invalid");
                        }
                    }
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void save()
    {
        try
        {
            // Every slot writes a token, and present slots write their array as it is, so a reload
            // only lines up when each stored array is exactly packetSizeBytes long. Errors are
            // printed, not thrown.
            try(OutputStream outputStream = new BufferedOutputStream(new AtomicFileOutputStream(file)))
            {
                for(int i = 0; i < mData.length; i++)
                {
                    if(mData[i] != null)
                    {
                        // Valid

                        outputStream.write(TOKEN_PACKET);
                        outputStream.write(mData[i]);
                    }
                    else
                    {
                        // Invalid

                        outputStream.write(TOKEN_NULL);
                    }
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }


    public byte[] getPacket(int index)
    {
        return mData[index];
    }

    public void setPacket(int index, byte[] data)
    {
        mData[index] = data;
    }

    public int getNbPackets()
    {
        return mData.length;
    }

    /**
     * Counts present slots, including the erased all-0xFF ones that getNbValidPackets skips.
     */
    public int getNbNonNullPackets()
    {
        int n = 0;
        for(int i = 0; i < mData.length; i++)
        {
            if(mData[i] != null)
                n++;
        }

        return n;
    }

    public int getNbValidPackets()
    {
        int n = 0;
        for(int i = 0; i < mData.length; i++)
        {
            if(isPacketValid(i))
                n++;
        }

        return n;
    }

    public boolean isPacketValid(int index)
    {
        return mData[index] != null && !Arrays.equals(mData[index], mEmptyPacket);
    }

    /**
     * Returns -1 when no slot is valid.
     */
    public int getLastValidPacketIndex()
    {
        for(int i = mData.length - 1; i >= 0; i--)
        {
            if(isPacketValid(i))
                return i;
        }
        return -1;
    }

    public void writeBinaryToStream(OutputStream os, boolean truncate) throws IOException
    {
        int nPkts;

        if(truncate)
        {
            // Drops trailing null or erased slots: if the last valid packet is at index 3, four
            // packets are written; if none is valid, nothing is written.
            nPkts = getLastValidPacketIndex() + 1;
        }
        else
        {
            nPkts = mData.length;
        }

        for(int i = 0; i < nPkts; i++)
        {
            if(mData[i] != null)
            {
                os.write(mData[i]);
            }
            else
            {
                os.write(mEmptyPacket);
            }
        }
    }

}
