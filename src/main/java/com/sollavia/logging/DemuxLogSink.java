package com.sollavia.logging;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * DemuxLogSink class
 *
 * LogSink that forwards log items to zero or more LogSink objects.
 *
 * This is a concrete implementation of LogSink.
 *
 */
public class DemuxLogSink extends LogSink {

    // List of LogSink objects to which to forward log items.
    public final ArrayList<LogSink> destSinks;

    /**
     * DemuxLogSink constructor
     *
     * Creates a new DemuxLogSink that forwards log items to a list of LogSink objects.
     *
     * @param sinks
     *    An array of zero or more LogSink objects to which to forward log items. The LogSink
     *    array may be empty or may contain least one element; null elements may not be present.
     */
    public DemuxLogSink(LogSink... sinks) {
        // Copies the array into a new list, so later changes to the caller's array do not alter
        // the destinations. The list itself can still be changed through destSinks.
        this.destSinks = new ArrayList<LogSink>(Arrays.asList(sinks));
    }

    /**
     * Determines whether a log item with a given tag and flags can be recorded.
     *
     * Returns boolean indicating whether a log item with a given tag and flags can be
     * recorded.
     *
     * @param tag
     *    String containing tag belonging to the log item.
     *
     * @param flags
     *    An integer containing the flags where logged item belongs.
     *
     * @return
     *    Returns true if, and only if, some of the designated destination LogSink objects permits
     *    recording of log items with the specified tag and flags.
     */
    @Override
    public boolean shows(String tag, int flags) {
        // Forward to each destination sink until one says yes
        for (LogSink destSink : this.destSinks) {
            // Stops at the first destination that accepts. With no destinations this returns
            // false, so nothing is ever written.
            if (destSink.shows(tag, flags)) return true;
        }
        return false;
    }

    /**
     * Writes a log item.
     *
     * Called by the LogSource when it needs to write a log item to all of the designated destination
     * LogSink objects.
     *
     * @param tag
     *    String containing tag belonging to the log item.
     *
     * @param flags
     *    An integer containing the flags where logged item belongs.
     *
     * @param msg
     *    The text of the log item to write.
     */
    @Override
    protected void write(String tag, int flags, String msg) {
        // Forward to each destination sink; skip if it says it doesn't show this flag+tag
        for (LogSink destSink : this.destSinks) {
            // Each destination is asked again, because the demux accepts an item when any one
            // destination does. Only the destinations that accept receive the write, which keeps
            // the LogSink guarantee for each of them.
            if (destSink.shows(tag, flags)) destSink.write(tag, flags, msg);
        }
    }

}
