package com.sollavia.logging;

/**
 * LogSink class
 *
 * Abstract base class for concrete log sink implementations.
 *
 * This is where the actual display, recording or storing of the messages is done.
 *
 */
public abstract class LogSink {

    /**
     * Determines whether a log item with a given tag and flags can be recorded.
     *
     * Called before the LogSource writes a log item to see whether it can be displayed here.
     *
     * @param tag
     *      String containing tag belonging to the log item.
     *
     * @param flags
     *      An integer containing the flags where logged item belongs.
     *
     * @return
     *      Returns true if, and only if, the LogSink permits recording of log items with the specified
     *      tag and flags.
     */
    protected abstract boolean shows(String tag, int flags);

    /**
     * Writes a log item.
     *
     * Called by the LogSource when it needs to write a log item.
     *
     * It is guaranteed that this method will not be called if the most recent invocation of shows()
     * with the same tag and flags output false.
     *
     * @param tag
     *     String containing tag belonging to the log item.
     *
     * @param flags
     *     An integer containing the flags where logged item belongs.
     *
     * @param msg
     *     The text of the log item to write.
     */
    protected abstract void write(String tag, int flags, String msg);

}
