/*
 * Appends typed, checksummed, timestamped packets to a file through a 16 kB buffer. Each opening
 * writes an 8-byte marker at the current end of file before any packet; each packet is then a
 * 16-byte little-endian header followed by its data chunks. writePacket, flush, size and close
 * synchronize on the writer, so packets from different threads are not interleaved.
 */
package com.sollavia.sleep.robustwriter;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class RobustWriter implements Closeable
{
    private static final int BUFFER_SIZE = 16384; // 16 kB
    private static final long TRAIL = 5034146477008489022L;
    private FileOutputStream mFOS;
    private BufferedOutputStream mBOS;
    /**
     * Scratch buffer shared by the header and marker writes; its backing array is rewritten in
     * place, so it is only used under the writer's lock or in the constructor.
     */
    private ByteBuffer mBuf = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Counts the existing file length plus every byte handed to the buffered stream, so size()
     * includes data not yet flushed.
     */
    private long mFileSize;

    public RobustWriter(File file) throws IOException
    {
        try
        {
            // Open the file for appending.
            mFOS = new FileOutputStream(file, true);
            mFileSize = mFOS.getChannel().size();
            // Setup the buffered stream.
            mBOS = new BufferedOutputStream(mFOS, BUFFER_SIZE);
            // Write the trail (8 bytes).
            writeLong(TRAIL);
        }
        catch (IOException e)
        {
            if (mBOS != null)
                mBOS.close();
            if (mFOS != null)
                mFOS.close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException
    {
        synchronized(this)
        {
            try
            {
                mBOS.flush();
            }
            finally
            {
                mBOS.close();
                mFOS.close();
            }
        }
    }

    private void write(byte[] data, int offset, int size) throws IOException
    {
        mFileSize += size;
        mBOS.write(data, offset, size);
    }

    private void writeLong(long n) throws IOException
    {
        mBuf.putLong(0, n);
        byte[] bytes = mBuf.array();
        write(bytes, 0, 8);
    }

    public void writePacket(short type, byte[]... dataChunks) throws IOException {
        synchronized (this) {
            int size = 0;
            // The CRC is chained across chunks, so it equals the CRC of their concatenation; with
            // no chunks, size is 0 and crc stays at CRC16_INITIALIZER.
            int crc16 = CRC.CRC16_INITIALIZER;
            if (dataChunks != null) {
                for (byte[] chunk : dataChunks) {
                    size += chunk.length;
                    crc16 = CRC.crc16(crc16, chunk);
                }
            }

            // Header layout: type, CRC, total data length, then the current time in epoch
            // milliseconds.
            mBuf.putShort(0, type); // 2 bytes
            mBuf.putShort(2, (short) crc16); // 2 bytes
            mBuf.putInt(4, size); // 4 bytes
            Date now = new Date();
            mBuf.putLong(8, now.getTime()); // 8 bytes
            byte[] headerBytes = mBuf.array();
            write(headerBytes, 0, 16);

            if (dataChunks != null) {
                for (byte[] chunk : dataChunks) {
                    write(chunk, 0, chunk.length);
                }
            }
        }
    }

    public void flush()
    {
        synchronized(this)
        {
            try
            {
                mBOS.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public long size()
    {
        synchronized(this)
        {
            return mFileSize;
        }
    }
}
