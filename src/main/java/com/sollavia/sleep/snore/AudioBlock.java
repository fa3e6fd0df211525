package com.sollavia.sleep.snore;

import com.sollavia.sleep.snore.dsp.SnoreConsts;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Two of these are written to, alternatively, by the RecThread.
 */
class AudioBlock {

    /**
     * 80 seconds of mono audio at 44100 Hz
     */
    public final short[] data;

    /**
     * Data start time in ms relative to exam start time.
     */
    public int dataStartTimeMs;

    /**
     * Locked during each part of write
     */
    public final ReentrantLock lock;

    public AudioBlock() {
        super();
        // 80 × 44100 = 3,528,000 samples, so one block holds 80 s of mono audio at 44100 Hz.
        data = new short[SnoreConsts.AUDIO_BLOCK_LENGTH_SECS * SnoreConsts.SAMPLE_RATE_HZ];
        lock = new ReentrantLock();
    }

    public void lockedSetDataStartTimeMs(int dataStartTimeMs) {
        lock.lock();
        try {
            this.dataStartTimeMs = dataStartTimeMs;
        } finally {
            lock.unlock();
        }
    }

    public void lockedSetData(int offset, short[] data) {
        lock.lock();
        try {
            // The whole source array is copied: offset + data.length must stay within 3,528,000,
            // or arraycopy throws.
            System.arraycopy(data, 0, this.data, offset, data.length);
        } finally {
            lock.unlock();
        }
    }

}
