package com.sollavia.logging;

import com.sollavia.logging.util.LogUtil;

/**
 * EchoLogSink class
 *
 * LogSink that forwards log items to another LogSink object, adding a fixed tag prefix.
 *
 * This is a concrete implementation of LogSink.
 *
 */
public class EchoLogSink extends LogSink {

    // Tag prefix that will be added to each tag of each item logged through here, or null to add none.
    public final String prefix;

    // LogSink to which to forward log items.
    public final LogSink destSink;

    /**
     * newInstance method
     *
     * Creates a new EchoLogSink instance;
     *
     * @return
     *    If 'destSink' is null, a null value is returned. Otherwise, a new EchoLogSink instance
     *    within having the specified tag prefix and destination LogSink.
     */
    public static EchoLogSink newInstance(LogSink destSink, String prefix) {
        // A null destination yields no instance, so callers can test the result for null.
        if (destSink==null) return null;
        else return new EchoLogSink(destSink, prefix);
    }

    /**
     * newInstance method (variant)
     *
     * @return
     *    If the LogSource has a null LogSink, a null value is returned. Otherwise, a new EchoLogSink
     *    instance using the LogSource's tag as prefix and its LogSink as destination.
     */
    public static EchoLogSink newInstance(LogSource source) {
        // The source's tag becomes the prefix. With prefix 'OperationQueue', an item tagged 'net'
        // reaches the source's sink as 'OperationQueue.net'.
        return newInstance(source.sink, source.tag);
    }

    /**
     * EchoLogSink constructor
     */
    private EchoLogSink(LogSink destSink, String prefix) {
        // The constructor is private and instances come only from newInstance, so destSink is
        // never null here. shows() and write() are protected, and calling them on destSink works
        // because both classes share a package.
        this.destSink = destSink;
        this.prefix = prefix;
    }

    /**
     * Gets full tag, added to specified tag and prefix.
     *
     * Called to determine the tag across the passed 'tag' parameter are used for
     * checking and writing log items.
     *
     * @param tag
     *    String containing tag belonging to the log item.
     *
     * @return
     *    Returns String tag concatenation of the tag prefix added to the current tag.
     */
    private String getTag(String tag) {
        // With no prefix, tags pass through unchanged. Otherwise prefix and tag are joined with a
        // period.
        if (this.prefix==null) return tag;
        else return LogUtil.concatTags(this.prefix, tag);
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
     *    Returns true if, and only if, the desired LogSink permits recording of log items with the specified
     *    tag and flags.
     */
    @Override
    public boolean shows(String tag, int flags) {
        // Forward to destSink with our own tag prefix
        return this.destSink.shows(getTag(tag), flags);
    }

    /**
     * Writes a log item.
     *
     * Called by the LogSource when it needs to write a log item to the desired LogSink
     * .
     * @param tag
     *    String containing tag belonging to the log item.
     *
     * @param flags
     *    A 32-bit integer containing the flags where logged item belongs.
     *
     * @param msg
     *    The text of the log item to write.
     */
    @Override
    protected void write(String tag, int flags, String msg) {
        // Forward to destSink with our own tag prefix
        this.destSink.write(getTag(tag), flags, msg);
    }

}
