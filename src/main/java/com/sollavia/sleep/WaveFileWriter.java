/*
 * Writes a PCM WAV file through a 64 KiB buffered stream. The constructor writes a 44-byte header
 * with its two size fields set to zero. close() then reopens the file and patches in the RIFF and
 * data chunk sizes from the final length, so the sizes are valid only after close.
 */
package com.sollavia.sleep;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaveFileWriter implements Closeable
{
  private static final byte[] RIFF_CHUNK_ID = new byte[] { 'R', 'I', 'F', 'F' };
  private static final byte[] RIFF_CHUNK_FORMAT = new byte[] { 'W', 'A', 'V', 'E' };
  private static final byte[] FMT_CHUNK_ID = new byte[] { 'f', 'm', 't', ' ' };
  private static final byte[] DATA_CHUNK_ID = new byte[] { 'd', 'a', 't', 'a' };

  private FileOutputStream mFOS;
  private BufferedOutputStream mBOS;
  private ByteBuffer mSampleBuf;
  private File mFile;

  public WaveFileWriter(File file, int channelCount, int samplingFreq, int bitsPerSample) throws IOException
  {
    mFile = file;

    // Bytes per sample frame, so mono 16-bit gives 2, and this is also the size of mSampleBuf.
    short blockAlign = (short)(channelCount * bitsPerSample / 8);

    try {
      mFOS = new FileOutputStream(mFile);
      mBOS = new BufferedOutputStream(mFOS, 65536);

      // write header
      ByteBuffer header = ByteBuffer.allocate(12 + 8 + 16 + 8).order(ByteOrder.LITTLE_ENDIAN);

      // -> RIFF chunk
      header.put(RIFF_CHUNK_ID);
      // Placeholder size, patched by close once the file length is known.
      header.putInt(0);
      header.put(RIFF_CHUNK_FORMAT);

      // -> fmt chunk
      header.put(FMT_CHUNK_ID);
      header.putInt(16);
      header.putShort((short)1); // pcm
      header.putShort((short)channelCount);
      header.putInt(samplingFreq);
      // With 8000 Hz, one channel and 16 bits this gives 16000 bytes per second.
      header.putInt(samplingFreq * channelCount * bitsPerSample / 8); // byte rate
      header.putShort(blockAlign);
      header.putShort((short)bitsPerSample);

      // -> data chunk
      header.put(DATA_CHUNK_ID);
      header.putInt(0);

      mBOS.write(header.array());

      mSampleBuf = ByteBuffer.allocate(blockAlign).order(ByteOrder.LITTLE_ENDIAN);
    } catch (IOException e) {
      // Both streams are closed before rethrowing, so a failed constructor leaves no file handles
      // open.
      if (mBOS != null)
        mBOS.close();

      if (mFOS != null)
        mFOS.close();

      throw e;
    }
  }

  public void writeSampleMono16Bit(short sample) throws IOException
  {
    // Fills the first two bytes of the frame buffer and writes the whole buffer, which for mono
    // 16-bit is exactly those two bytes.
    mSampleBuf.putShort(0, sample);
    mBOS.write(mSampleBuf.array());
  }

  @Override
  public void close() throws IOException
  {
    mBOS.close();
    mFOS.close();

    // Offset 4 receives length minus 8 and offset 40 receives length minus 44, so a 1044-byte file
    // gets 1036 and 1000.
    int fileSize = (int)mFile.length();

    RandomAccessFile waveFile = new RandomAccessFile(mFile, "rw");

    {
      // RIFF chunk size
      waveFile.seek(4);
      waveFile.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(fileSize - 8).array());

      // data chunk size
      waveFile.seek(40);
      waveFile.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(fileSize - 44).array());
    }

    waveFile.close();
  }

  /**
   * Bytes written here skip the sample buffer but still land in the data chunk, and close counts
   * them in the sizes.
   */
  public OutputStream getOutputStream()
  {
    return mBOS;
  }

}
