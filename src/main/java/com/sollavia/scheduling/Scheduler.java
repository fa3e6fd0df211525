/*
 * Sends callbacks to a Looper's invoke, either at once or after a delay through a lazily created
 * Timer whose thread only hands the task to the looper. Each callback is wrapped together with the
 * generation counter current at post time. removeCallbacks cancels pending timer tasks and bumps
 * the counter, so any wrapped callback still queued in the looper runs as a no-op. The counter and
 * timer are guarded by the scheduler's own lock, which is released before the callback itself
 * runs.
 */
package com.sollavia.scheduling;

import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;

import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {
    public static final String LOG_TAG = "Scheduler";
    public static final int LOG_POST = 1;
    public static final int LOG_RUN = 2;
    public static final int LOG_REMOVE_CALLBACKS = 4;

    private final Looper mLooper;
    private Timer mTimer;
    private int mIndex = 0;
    private final LogSource mLog;

    /**
     * A null looper fails here, which is what the looper-less constructors hit when the calling
     * thread has none registered.
     */
    public Scheduler(Looper looper, LogSink logSink) {
        if (looper == null)
            throw new NullPointerException("Creating scheduler with null looper");

        mLooper = looper;
        mLog = new LogSource(logSink, LOG_TAG);
    }

    public Scheduler(LogSink logSink) {
        this(Looper.currentLooper(), logSink);
    }

    public Scheduler(Looper looper) {
        this(looper, null);
    }

    public Scheduler() {
        this(Looper.currentLooper(), null);
    }

    public void post(Runnable callback) {
        CallbackRunner runner;
        synchronized (this) {
            runner = new CallbackRunner(callback, mIndex);
            mLog.write(LOG_POST, "Posted[%d] %s", mIndex, callback.toString());
        }
        mLooper.invoke(runner);
    }

    public void postDelayed(final Runnable callback, int delayMs) {
        final CallbackRunner runner;
        synchronized (this) {
            if (mTimer == null)
                mTimer = new Timer();

            runner = new CallbackRunner(callback, mIndex);
            mLog.write(LOG_POST, "Posted[%d, delayMs=%d] %s", mIndex, delayMs, callback.toString());
        }
        // The timer thread never runs the callback itself; it forwards the runner so the callback
        // still runs on the looper's thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mLooper.invoke(runner);
            }
        }, delayMs);
    }

    public void removeCallbacks() {
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mLog.write(LOG_REMOVE_CALLBACKS, "removeCallbacks[%d]", mIndex);
            // Example: callbacks posted while the index was 3 are skipped once this makes it 4,
            // and new posts carry 4.
            ++mIndex;
        }
    }

    /*** Private members ***/

    private class CallbackRunner implements Runnable {
        private final Runnable mCallback;
        private final int mIndexAtPost;

        public CallbackRunner(Runnable callback, int index) {
            mCallback = callback;
            mIndexAtPost = index;
        }

        @Override
        public void run() {
            synchronized (Scheduler.this) {
                // Skip callbacks posted before the last removeCallbacks()
                if (mIndexAtPost != mIndex)
                    return;

                mLog.write(LOG_RUN, "Running[%d] %s", mIndex, mCallback.toString());
            }
            // Runs after the lock is released, so other threads posting or removing callbacks are
            // not blocked for the callback's duration.
            mCallback.run();
        }
    }
}
