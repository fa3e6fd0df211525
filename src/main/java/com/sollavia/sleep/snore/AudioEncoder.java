/*
 * Compresses a raw interleaved 16-bit little-endian PCM stream into an AAC track in an MPEG-4 file
 * through MediaCodec and MediaMuxer, and can also write an amplitude preview. encode alternates
 * between two steps until end of stream has gone into the codec and come back out. First it feeds
 * the codec whole frames read with forceRead until no input buffer is free. Then it drains every
 * ready output buffer into the muxer. While feeding, the same bytes are mixed down to mono and
 * reduced to one root-mean-square value per mPreviewSizeFrames frames, written as unsigned 16-bit
 * little-endian.
 */
package com.sollavia.sleep.snore;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioEncoder {

    private static final String LOGTAG = "AudioEncoder";

    /**
     * Samples are 16-bit. BUFFER_SIZE_FRAMES caps both the chunk read per input buffer and the
     * codec's declared maximum input size.
     */
    public static final int  SAMPLE_SIZE_BYTES = 2, BUFFER_SIZE_FRAMES = 32768;
    public static final int  CODEC_TIMEOUT_IN_MS = 5000;
    public static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";

    /**
     * mPreviewSizeFrames is how many mono frames are folded into one preview value.
     */
    private final int mSampleRate, mNbChannels, mCompressedBitRate, mPreviewSizeFrames;

    private final int mFrameSizeBytes;

    /**
     * Returns:
     * the number of bytes successfully read or count if the end of the stream was not reached
     * @throws IOException
     */
    private static int forceRead(InputStream stream, byte[] buffer, int count) throws IOException {
        // InputStream.read may return fewer bytes than asked, so this loops until count bytes are
        // in or the stream ends. Asking 4096 when only 1000 remain returns 1000, and a stream
        // already at its end returns 0.
        int offset = 0;
        while (offset < count) {
            int nLatest = stream.read(buffer, offset, count - offset);
            if (nLatest == -1) {
                return offset;
            }
            offset += nLatest;
        }
        return count;
    }

    /**
     * Reads AudioData from audioStream, writes it as MP4 file in compressedFile
     * If previewFile is not null, also write the audio as an amplitude sample stream
     */
    public void encode(InputStream audioStream, File compressedFile, File previewFile) throws IOException {
        // The muxer is created here but started only once the codec reports its output format in
        // the drain loop.
        MediaMuxer mux = new MediaMuxer(compressedFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat outputFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, mSampleRate, mNbChannels);
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mCompressedBitRate);
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mFrameSizeBytes * BUFFER_SIZE_FRAMES);

        MediaCodec codec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
        codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        final MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
        // preview wraps this same array, so after each read it sees exactly the bytes just read,
        // decoded as little-endian shorts.
        final byte[] buffer = new byte[mFrameSizeBytes * BUFFER_SIZE_FRAMES];
        final ByteBuffer preview = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        // The sum of squares and its frame count carry over between chunks, so a preview window
        // may span two input buffers.
        double residual = 0.;
        int residualCount = 0, outTrackIdx = 0, nbBytesRead = 0;
        boolean stillReading = true, stillCoding = true;

        OutputStream audioSampleOutStream = previewFile != null ? new BufferedOutputStream(new FileOutputStream(previewFile)) : null;
        try {
            while (stillReading || stillCoding) {
                // Feed input while the codec has free input buffers, then drain all available output
                while (stillReading) {
                    // The timestamp comes from the frames consumed so far. For example, mono at
                    // 44100 Hz after 88200 bytes gives 44100 frames and 1,000,000 µs.
                    long presentationTimeUs = nbBytesRead / SAMPLE_SIZE_BYTES / mNbChannels * 1000000L / mSampleRate;
                    // When no input buffer frees up in time, the loop breaks to drain output,
                    // which is what frees input buffers.
                    int inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);
                    if (inIndex < 0) {
                        break;
                    }
                    final ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                    int nbBytesToRead = Math.min(buffer.length, inputBuffer.limit() - inputBuffer.position());
                    // Example: with 2 channels (4-byte frames), 1001 free bytes become 1000.
                    nbBytesToRead = nbBytesToRead / mFrameSizeBytes * mFrameSizeBytes; //round down to integer number of frames
                    int nLatest = forceRead(audioStream, buffer, nbBytesToRead);
                    int nbFramesRead = nLatest / mFrameSizeBytes;
                    // Zero bytes means the stream ended. An empty buffer flagged END_OF_STREAM
                    // tells the codec to flush, and the drain loop waits for that flag to come
                    // back.
                    if (nLatest == 0) {
                        codec.queueInputBuffer(inIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        stillReading = false;
                    } else {
                        if (audioSampleOutStream != null) {
                            preview.position(0);
                            for (int idxFrame=0; idxFrame<nbFramesRead; idxFrame++) {
                                int mix = 0;
                                for (int idxC=0; idxC<mNbChannels; idxC++) {
                                    // Channels are summed and then averaged into a single mono
                                    // value per frame.
                                    mix += preview.getShort();
                                }
                                mix /= mNbChannels;
                                residual += mix * (double)mix;
                                residualCount++;
                                // When the window is full it yields the RMS, clamped to 65535. A
                                // constant amplitude of 1000 gives 1000, written as bytes 0xE8
                                // then 0x03.
                                if (residualCount == mPreviewSizeFrames) {
                                    residual = Math.sqrt(residual / mPreviewSizeFrames);
                                    int sampleVal = Math.min(65535, (int)residual);
                                    residual = 0;
                                    residualCount = 0;
                                    audioSampleOutStream.write(sampleVal);
                                    audioSampleOutStream.write(sampleVal>>8);
                                }
                            }
                        }
                        inputBuffer.put(buffer, 0, nLatest);
                        codec.queueInputBuffer(inIndex, 0, nLatest, presentationTimeUs, 0);
                        nbBytesRead += nLatest;
                    }
                }
                while (stillCoding) {
                    int outIndex = codec.dequeueOutputBuffer(outputInfo, CODEC_TIMEOUT_IN_MS);
                    // The format change is reported before any encoded data. Only then is the
                    // track added and the muxer started, so every later sample can be written to
                    // it.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outTrackIdx = mux.addTrack(codec.getOutputFormat());
                        mux.start();
                    }
                    // Other negative codes, such as try-again-later, leave the drain loop and
                    // return to feeding.
                    if (outIndex < 0) {
                        break;
                    }
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outIndex);
                    // Codec-config buffers are not written as samples; the muxer takes that data
                    // from the format given to addTrack.
                    if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        mux.writeSampleData(outTrackIdx, outputBuffer, outputInfo);
                    }
                    if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        stillCoding = false;
                    }
                    // Each output buffer goes back to the codec after use, or the codec runs out
                    // of buffers.
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }
            // stop finalises the MPEG-4 file and runs only on normal completion. On an exception
            // the finally block only releases the objects.
            mux.stop();
        } finally {
            // The preview file is closed, and the codec and muxer released, even when encoding
            // throws.
            if (audioSampleOutStream != null) {
                audioSampleOutStream.close();
            }
            codec.stop();
            codec.release();
            mux.release();
        }
    }

    public AudioEncoder(int sampleRate, int nbChannels, int compressedBitRate, int previewSizeFrames) {
        // One frame holds one 16-bit sample per channel, so mono is 2 bytes and stereo is 4.
        mFrameSizeBytes = nbChannels * SAMPLE_SIZE_BYTES;
        mSampleRate = sampleRate;
        mNbChannels = nbChannels;
        mCompressedBitRate = compressedBitRate;
        mPreviewSizeFrames = previewSizeFrames;
    }
}
