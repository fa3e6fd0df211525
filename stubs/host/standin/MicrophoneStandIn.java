// Stands in for the phone's microphone and its AAC encoder (device parts, not here): Robolectric's
// ShadowAudioRecord hears the signal a run gives it, sample by sample as the looper clock passes,
// and Robolectric's ShadowMediaCodec gets an "audio/mp4a-latm" encoder that packs the PCM it is fed
// down to the configured bit rate.
package standin;

import android.media.AudioRecord;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class MicrophoneStandIn
{
    /** A sound: the 16-bit sample at each index, at the recording's sample rate. */
    public interface Signal
    {
        short at(long index);
    }

    private final Signal mSignal;
    private volatile AudioRecord mRecord;
    private long mStartMs, mHeard;

    private MicrophoneStandIn(Signal signal)
    {
        mSignal = signal;
    }

    /** From now on every recording hears signal from its start, and AAC encodes. */
    public static MicrophoneStandIn install(Signal signal)
    {
        final MicrophoneStandIn mic = new MicrophoneStandIn(signal);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
            {
                return mic.read(record, data, offset, size);
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 32768, new Encoder()));
        return mic;
    }

    /** A recording has started and not stopped. */
    public boolean isRecording()
    {
        AudioRecord r = mRecord;
        return r != null && r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    private synchronized int read(AudioRecord record, short[] data, int offset, int size)
    {
        if (record != mRecord)
        {
            mRecord = record;
            mStartMs = SystemClock.uptimeMillis();
            mHeard = 0;
        }
        // A read returns once the clock has passed its last sample. An interrupted reader gets them
        // at once and sees its interrupt after.
        try
        {
            while (SystemClock.uptimeMillis() < mStartMs + (mHeard + size) * 1000 / record.getSampleRate())
                Thread.sleep(5);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < size; i++)
            data[offset + i] = mSignal.at(mHeard++);
        return size;
    }

    /** One 8-bit value, the mean of its 16-bit samples, for each byte the bit rate allows. */
    private static class Encoder implements ShadowMediaCodec.CodecConfig.Codec
    {
        private int mSamplesPerByte = 1;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
        {
            mSamplesPerByte = Math.max(1, format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    * 8 / format.getInteger(MediaFormat.KEY_BIT_RATE));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out)
        {
            ShortBuffer pcm = in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (pcm.hasRemaining())
            {
                int sum = 0, n = 0;
                for (; n < mSamplesPerByte && pcm.hasRemaining(); n++)
                    sum += pcm.get();
                out.put((byte)(sum / n >> 8));
            }
        }
    }
}
