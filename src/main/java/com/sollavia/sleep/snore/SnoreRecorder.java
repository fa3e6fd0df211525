/*
 * Records microphone audio for up to 12 hours after exam start, analyses it in overlapping blocks
 * and keeps one best-graded snore sample per 30-minute time frame. RecThread reads one-second
 * buffers into two AudioBlocks. Each finished block posts a time packet to the main-thread handler
 * and an analysis task to a HandlerThread, which runs SnoreProcessor, posts a feature packet per
 * event back, and calls onStoreSample. Packets go through a RobustWriter into the snore file,
 * while the candidate sample waits in a temp file until a later time frame or close encodes it.
 * The lifecycle runs INITIALIZED, open, OPEN, close, CLOSED, and block locks keep recording,
 * analysis and close from using a block at the same time.
 */
package com.sollavia.sleep.snore;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.support.annotation.MainThread;

import com.sollavia.fileutils.AtomicFileInputStream;
import com.sollavia.fileutils.AtomicFileOutputStream;
import com.sollavia.fileutils.StreamUtil;
import com.sollavia.logging.EchoLogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.util.LogUtil;
import com.sollavia.sleep.ExamLogSink;
import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.MyApplication;
import com.sollavia.sleep.robustwriter.RobustWriter;
import com.sollavia.sleep.snore.dsp.Event;
import com.sollavia.sleep.snore.dsp.SnoreConsts;
import com.sollavia.sleep.snore.dsp.SnoreProcessor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class SnoreRecorder {

    public enum State {
        INITIALIZED,
        OPEN,
        CLOSED
    }

    private static final int LOG_INFO = 1;
    private static final int MAGIC_WORD = 0x22345678;
    /**
     * The limit is checked in the constructor and again before every one-second read.
     */
    private static final long MAX_RECORD_TIME_MS = 12 * 60 * 60 * 1000; // 12 hours
    /**
     * A relative time maps to a frame by integer division. For example, 95 minutes (5,700,000 ms)
     * falls in frame 3.
     */
    private static final int TIME_FRAME_DURATION_MS = 30 * 60 * 1000; // 30 minutes time frame

    private final RecThread mRecThread = new RecThread();

    /**
     * This handler is bound to the constructing thread, the main thread. Packet writes, wake-lock
     * renewal and the max-duration close all run on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Both the thread and its handler stay null when the constructor ends in CLOSED.
     */
    private HandlerThread mProcThread;
    private Handler mProcHandler;
    private State mState = State.INITIALIZED;

    /**
     * With two blocks, one can be analysed while the other is being filled.
     */
    private final AudioBlock mAudioBlock1 = new AudioBlock();
    private final AudioBlock mAudioBlock2 = new AudioBlock();

    private SnoreProcessor mProcessor;
    private RobustWriter mRobustWriter;
    private PowerManager.WakeLock mWakeLock;

    /** Approximately every 5 seconds, acquire a new one above the old one, then release */
    private final Runnable mRenewWakeLockRunnable = new Runnable() {
        @Override
        public void run() {
            PowerManager pm = (PowerManager)MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock newLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleep2:snore");
            // The new lock is held before the old one is released, so there is no gap. Its 30 s
            // timeout ends it if renewal stops.
            newLock.acquire(30000);
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            mWakeLock = newLock;
            mHandler.postDelayed(this, 5000);
        }
    };

    private final LogSource mLog = new LogSource(ExamLogSink.getInstance(), "SnoreRecorder");
    /**
     * Read once; every relative time and the temp-file header are based on it.
     */
    private final long mExamStartTime = ExamManager.getInstance().getExamStartTime();

    @MainThread
    public SnoreRecorder() {
        super();
        if (System.currentTimeMillis() - mExamStartTime >= MAX_RECORD_TIME_MS) {
            mLog.write(LOG_INFO, "Created but max duration reached");
            mState = State.CLOSED;
            return;
        }
        mLog.write(LOG_INFO, "Created");

        mProcThread = new HandlerThread("SnoreProcThread");
        mProcThread.start();
        mProcHandler = new Handler(mProcThread.getLooper());

        mProcessor = new SnoreProcessor(EchoLogSink.newInstance(mLog));
    }

    public State getState() {
        return mState;
    }

    /**
     * The writer is opened on first use and flushed after each packet. If an IOException occurs,
     * that packet is dropped.
     */
    private void writePacket(short magic, byte[] data) {
        try {
            if (mRobustWriter == null) {
                mRobustWriter = new RobustWriter(SnoreManager.getSnoreFile());
            }
            mRobustWriter.writePacket(magic, new byte[][]{data});
            mRobustWriter.flush();
        } catch (IOException e) {
        }
    }

    public void onWriteFeatures(final float[] features) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == State.CLOSED) {
                    return;
                }
                // The 120 bytes hold 30 little-endian floats; fewer features leave trailing zeros.
                ByteBuffer buf = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
                for (float f : features) {
                    buf.putFloat(f);
                }
                writePacket((short) 4097, buf.array());
            }
        });
    }

    /**
     * Check if there is an existing audio sample and how it compares to the one proposed.
     * Store or keep the proposed one depending on that.
     * @throws IOException
     * @throws JSONException
     */
    public void onStoreSample(short[] audioSample, int timeFrameRelativeStartTimeMs, List<Event> events) throws IOException, JSONException {
        float minuteGrade = minuteGrade(events);
        // The time frame of the incoming block; close passes Integer.MAX_VALUE so that it lies
        // past every stored frame.
        int windowShift = timeFrameRelativeStartTimeMs/TIME_FRAME_DURATION_MS;
        int preStoreTimeFrameShift = -1, preStoreTimeDiffMs = -1;
        float preStoreGrade = 0;
        // A missing, short or foreign temp file ends up in the catch below and counts as no
        // previous sample.
        try (AtomicFileInputStream inStream = new AtomicFileInputStream(SnoreManager.getSampleTempFile())) {
            ByteBuffer headerBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            byte[] headerBytes = headerBuffer.array();
            if (StreamUtil.forceRead(inStream, headerBytes) != true) {
                throw new IOException("Could not read header");
            }
            int magic = headerBuffer.getInt();
            long examStartTime = headerBuffer.getLong();
            int timeFrameRelativeStartTime = headerBuffer.getInt();
            preStoreGrade = headerBuffer.getFloat();
            if (magic != MAGIC_WORD) {
                throw new IOException("Invalid magic word");
            }
            if (examStartTime != mExamStartTime) {
                throw new IOException("Exam start time mismatch");
            }
            preStoreTimeFrameShift = (int)Math.floor(timeFrameRelativeStartTime/TIME_FRAME_DURATION_MS);
            //make up .m4a and .preview files for previous timeframe
            if (windowShift > preStoreTimeFrameShift) {
                mLog.write(LOG_INFO, "Start store time frame " + preStoreTimeFrameShift);
                AudioEncoder encoder = new AudioEncoder(SnoreConsts.SAMPLE_RATE_HZ, 1, 16000, 10*441);
                encoder.encode(inStream,
                               SnoreManager.getSampleAudioFile(timeFrameRelativeStartTime),
                               SnoreManager.getSamplePreviewFile(timeFrameRelativeStartTime));
                mLog.write(LOG_INFO, "End store time frame " + preStoreTimeFrameShift);
                // Setting -1 makes the block below store the new sample unconditionally, as the
                // first sample of its frame.
                timeFrameRelativeStartTime = -1; //overwrite existing sample for this time frame
            }
            preStoreTimeDiffMs = timeFrameRelativeStartTime;
        } catch (IOException e) {
            preStoreTimeDiffMs = -1;
            mLog.write(LOG_INFO, "Read previous sample error: "+e);
        }
        boolean doStore = false;
        if (preStoreTimeDiffMs < 0) {
            mLog.write(LOG_INFO, "No previous sample, store");
            doStore = true;
        } else if (minuteGrade > preStoreGrade) {
            mLog.write(LOG_INFO, "minuteGrade="+minuteGrade+" > prvMinuteGrade="+preStoreGrade+", replace");
            doStore = true;
        } else {
            mLog.write(LOG_INFO, "minuteGrade="+minuteGrade+" <= prvMinuteGrade="+preStoreGrade+", keep");
            doStore = false;
        }
        // A null sample, as sent by close, is never written even when the decision is to store.
        if (doStore && audioSample != null) {
            try (OutputStream outStream = new BufferedOutputStream(new AtomicFileOutputStream(SnoreManager.getSampleTempFile()))) {
                ByteBuffer headerBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                // The header fields come in the same order as they are read back above.
                byte[] headerBytes = headerBuffer.putInt(MAGIC_WORD)
                           .putLong(mExamStartTime)
                           .putInt(timeFrameRelativeStartTimeMs)
                           .putFloat(minuteGrade)
                           .array();
                outStream.write(headerBytes);
                // The gain is 32767 divided by the larger of the peak and 8192, so quiet blocks
                // are amplified at most about 4x. For example, with a peak of 4000, a sample of
                // 4000 becomes 15999.
                int maxValue = 8192;
                for (int v : audioSample) {
                    // Taking the absolute value in an int keeps -32768 from overflowing.
                    if (v < 0) v = -v;
                    if (v > maxValue) maxValue = v;
                }
                for (short v : audioSample) {
                    v = (short)(v * 0x7fff / maxValue);
                    // The low byte comes first, matching the little-endian input AudioEncoder
                    // expects.
                    outStream.write(v);
                    outStream.write(v>>8);
                }
            }
        }
    }

    /*
     * Grades the snore events of a block; the higher, the better suited as a sample
     */
    private static float minuteGrade(List<Event> events) {
        int nbEvents = events.size();
        // A block with fewer than 3 events gets grade 0, so it never replaces a stored sample.
        if (nbEvents < 3) return 0;
        float totalGrade = 0;
        int nbWrongEvents = 0;
        for (Event e : events) {
            totalGrade += e.intlNNGrade;
            if (e.intlNNGrade < 0.9) nbWrongEvents++;
        }
        // Grades 10 to 30 events with few low-scoring ones on a linear scale: 20 events give 7.5
        // and 30 give 10. Otherwise it is five times the mean grade, so 5 events averaging 0.8
        // give 4.0.
        if (events.size() >= 10 && events.size() <= 30 && nbWrongEvents < (int)(events.size() * .2)) {
            return 10 - (30 - events.size())*0.25f;
        } else {
            return totalGrade * 5 / events.size();
        }
    }

    private class RecThread extends Thread {
        /**
         * The buffer holds one second of samples, and mIndex counts seconds through a repeating
         * cycle.
         */
        private final short[] mDataBuffer;
        private int mIndex;
        public RecThread() {
            super("SnoreRecThread");
            mDataBuffer = new short[SnoreConsts.SAMPLE_RATE_HZ]; //1 second
        }
        private void onArrayReady(final AudioBlock audioBlock) {
            int tmpTimeSec;
            // The start time is read under the lock because onData sets it from this same thread
            // and analysis reads it from the processing thread.
            audioBlock.lock.lock();
            try {
                tmpTimeSec = audioBlock.dataStartTimeMs / 1000;
            } finally {
                audioBlock.lock.unlock();
            }
            final int timeSec = tmpTimeSec;
            mHandler.post(new Runnable() { @Override public void run() {
                if (mState == SnoreRecorder.State.CLOSED) {
                    return;
                }
                byte[] bytes = ByteBuffer.allocate(8)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(timeSec)
                        .putInt(SnoreConsts.AUDIO_BLOCK_LENGTH_SECS)
                        .array();
                writePacket((short) 8192, bytes);
            }});
            // Analysis holds the block lock for its whole run. Recording into that block therefore
            // waits in lockedSetData, and close waits for it to finish.
            mProcHandler.post(new Runnable() { @Override public void run() {
                audioBlock.lock.lock();
                try {
                    ArrayList<Event> events = mProcessor.processAudioBlock(audioBlock.data, audioBlock.dataStartTimeMs * 0.001f);
                    for (Event e : events) {
                        onWriteFeatures(e.features);
                    }
                    onStoreSample(audioBlock.data, audioBlock.dataStartTimeMs, events);
                } catch (final Exception e) {
                    // Any failure is logged and the block is still unlocked.
                    LogUtil.writeException(mLog, Integer.MIN_VALUE, e);
                } finally {
                    audioBlock.lock.unlock();
                }
            }});
        }
        private void onData() {
            // This is the start of the buffer just read. The buffer lasts SAMPLE_RATE_HZ samples,
            // which is 1000 ms, before now.
            int currentMs = (int)(System.currentTimeMillis() - mDataBuffer.length*1000/SnoreConsts.SAMPLE_RATE_HZ - mExamStartTime); //start time of the buffer just read, relative to exam start
            if (currentMs < 0) currentMs = 0;
            // Block 1 is written from second 0 to 79 and from second 120 to 139 (its offsets 0 to
            // 19); block 2 is written from second 60 to 139. Blocks are 80 s long, one finishes
            // every 60 s after the first, and neighbours overlap by 20 s.
            if (mIndex == 0 || mIndex == 12000 / 100) {
                mAudioBlock1.lockedSetDataStartTimeMs(currentMs);
            }
            if (mIndex == 6000 / 100) {
                mAudioBlock2.lockedSetDataStartTimeMs(currentMs);
            }
            if (mIndex <  8000 / 100) mAudioBlock1.lockedSetData(mIndex*SnoreConsts.SAMPLE_RATE_HZ, mDataBuffer);
            if (mIndex >= 12000 / 100) mAudioBlock1.lockedSetData((mIndex-12000/100)*SnoreConsts.SAMPLE_RATE_HZ, mDataBuffer);
            if (mIndex >=  6000 / 100) mAudioBlock2.lockedSetData((mIndex-6000/100)*SnoreConsts.SAMPLE_RATE_HZ, mDataBuffer);
            mIndex++;
            if (mIndex == 8000 / 100) {
                onArrayReady(mAudioBlock1);
            }
            if (mIndex == 14000 / 100) {
                onArrayReady(mAudioBlock2);
                // Restarting at 20 continues block 1 at offset 20, after seconds 120 to 139 have
                // filled its offsets 0 to 19.
                mIndex = 2000 / 100;
            }
        }
        private boolean attemptRecord() {
            int minBufferBytes = AudioRecord.getMinBufferSize(SnoreConsts.SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SnoreConsts.SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(mDataBuffer.length * 4, minBufferBytes));
            // A failed setup returns false, and run retries after one second.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                return false;
            }
            rec.startRecording();
            try {
                while (!Thread.interrupted()) {
                    // This asks the main thread to close and returns true so that run ends without
                    // retrying.
                    if (System.currentTimeMillis() - mExamStartTime >= MAX_RECORD_TIME_MS) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLog.write(LOG_INFO, "Max duration reached, closing");
                                close();
                            }
                        });
                        return true;
                    }
                    for (int readBytes=0; readBytes < mDataBuffer.length; ) {
                        int latest = rec.read(mDataBuffer, readBytes, mDataBuffer.length - readBytes);
                        if (latest < 0) {
                            // A read error returns false, so run retries with a new AudioRecord;
                            // mIndex keeps its place in the cycle.
                            return false;
                        }
                        readBytes += latest;
                    }
                    onData();
                }
            } finally {
                // The recorder is stopped and released on every exit, including an interrupt.
                rec.stop();
                rec.release();
            }
            return true;
        }
        @Override
        public void run() {
            try {
                while (!attemptRecord()) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {}
        }
    }

    @MainThread
    public void open() {
        // A recorder can be opened only once, and only from INITIALIZED.
        if (mState != State.INITIALIZED) {
            throw new IllegalStateException();
        }
        mHandler.post(mRenewWakeLockRunnable);
        mState = State.OPEN;
        mRecThread.start();
    }

    @MainThread
    public void close() {
        if (mState == State.CLOSED) {
            return;
        }
        // This drops pending packet posts, the wake-lock renewal and analysis tasks that have not
        // started. Tasks posted later still see CLOSED and return.
        mHandler.removeCallbacksAndMessages(null);
        mProcHandler.removeCallbacksAndMessages(null);
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        mState = State.CLOSED;
        if (! mRecThread.isInterrupted()) {
            mRecThread.interrupt();
        }
        // No later block comes to encode the last time frame's best sample. Once a running
        // analysis lets go of its block, a time past every frame encodes it; the null block is
        // not stored.
        mAudioBlock1.lock.lock();
        // Taking both locks waits for any running analysis to finish; they are released in reverse
        // order.
        mAudioBlock2.lock.lock();
        try {
            onStoreSample(null, Integer.MAX_VALUE, new ArrayList<Event>());
        } catch (Exception e) {
            LogUtil.writeException(mLog, Integer.MIN_VALUE, e);
        } finally {
            mAudioBlock2.lock.unlock();
            mAudioBlock1.lock.unlock();
        }
        if (! mProcThread.isInterrupted()) {
            // The processing thread is quit only after the final store, so an analysis that is
            // still running is not cut off.
            mProcThread.quit();
        }
        if (mRobustWriter != null) {
            try {
                mRobustWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
