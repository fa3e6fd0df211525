package com.sollavia.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * StdoutLogSink class
 *
 * LogSink that forwards log items to standard output (System.out).
 *
 * Only one instance of StdoutLogSink must be used and should be obtained through
 * StdoutLogSink.getInstance().
 *
 * This is a concrete implementation of LogSink.
 *
 */
public class StdoutLogSink extends LogSink {

    // Formatter object for message dates.
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Gets StdoutLogSink instance.
     *
     * @return
     *    Returns the only member of the StdoutLogSink class.
     */
    public static StdoutLogSink getInstance() {
        // The Holder class is initialized on the first call, so the instance is built lazily and
        // exactly once under the JVM's class initialization rules.
        return StdoutLogSink.Holder.INSTANCE;
    }

    /**
     * StdoutLogSink constructor
     */
    private StdoutLogSink() {
        // Nothing to do here
    }

    /**
     * Write a log item.
     *
     * Writes a log message
     *
     * @param tag
     *    String containing tag belonging to the log item.
     *
     * @param flags
     *    A integer containing the flags where logged item belongs.
     *
     * @param msg
     *    The text of the log item to write.
     */
    @Override
    protected void write(String tag, int flags, String msg) {
        // SimpleDateFormat is not thread-safe. With a single instance, locking on it serializes
        // every use of DATE_FORMAT and keeps lines from interleaving. Each line reads '[timestamp
        // tag] msg'.
        synchronized (this) {
            System.out.println("[" + DATE_FORMAT.format(new Date()) + " " + tag + "] " + msg);
        }
    }

    /**
     * Determines whether a log item with a given tag and flags can be recorded.
     *
     * Always returns boolean indicating it is always able to store a log item.
     *
     * @param tag
     *    String containing tag belonging to the log item.
     *
     * @param flags
     *    An integer containing the flags where logged item belongs.
     *
     * @return
     *    Returns true always.
     */
    @Override
    public boolean shows(String tag, int flags) {
        // Shows everything, always
        return true;
    }

    /**
     * StdoutLogSink class Holder
     *
     * Holder class for the StdoutLogSink instance.
     */
    private static class Holder {
        private static final StdoutLogSink INSTANCE = new StdoutLogSink();
    }
}
