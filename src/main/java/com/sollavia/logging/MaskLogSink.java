package com.sollavia.logging;

import java.util.HashMap;

/**
 * MaskLogSink class
 *
 * LogSink that forwards items to a destination LogSink.
 *
 * A base mask is specified on construction which applies to all items. Specific
 * overrides can be specified for particular tags.
 *
 * This is a concrete implementation of LogSink.
 *
 */
public class MaskLogSink extends LogSink {

    /*
    Masks of the usual common flags.
    */
    public static final int MASK_NONE           = 0x00000000;
    public static final int MASK_ALL_ERRORS     = 0x80000000;
    /**
     * Each mask includes the bits above it. 0xC0000000 sets both the ERROR and WARNING bits, so
     * the warnings mask also shows errors.
     */
    public static final int MASK_ALL_WARNINGS   = 0xC0000000;
    /**
     * All 32 bits are set, so any item with at least one flag passes. An item with flags 0 passes
     * no mask at all.
     */
    public static final int MASK_ALL            = 0xFFFFFFFF;

    // Destination LogSink to which to forward items
    public final LogSink destSink;

    /*
    Mask indicating flags that belong to at least one log item and whose items will be written to the log.
    This is a 32-bit integer containing flags that split the item's origin or type.
    */
    public final int baseMask;

    // List of entries indicating tag-based overrides to the base mask.
    private final HashMap<String, Integer> mMaskOverrides = new HashMap<String, Integer>();

    /**
     * MaskLogSink constructor
     */
    private MaskLogSink(int baseMask, LogSink destSink) {
        this.baseMask = baseMask;
        this.destSink = destSink;
    }

    /**
     * newInstance method
     *
     * Creates a new MaskLogSink instance routing items to a destination LogSink.
     *
     * @param baseMask
     *    An integer containing flags that split the item's origin or type.
     *
     * @param destSink
     *    Destination LogSink to which to write items.
     *
     * @return
     *    If 'destSink' is null, a null value is returned. Otherwise, a new MaskLogSink
     *    instance with the specified base mask and destination LogSink.
     */
    public static MaskLogSink newInstance(int baseMask, LogSink destSink) {
        // A null destination gives no instance, so destSink is never null in shows() and write().
        if (destSink==null) return null;
        return new MaskLogSink(baseMask, destSink);
    }

    /**
     * Adds a tag-specific overriding mask.
     *
     * @param mask
     *    An integer for the overriding mask.
     *
     * @param tag
     *    String containing items from the tag where we want the mask to apply.
     */
    public void addMaskOverride(int mask, String tag) {
        synchronized (this.mMaskOverrides) {
            // A later call for the same tag replaces its earlier mask.
            this.mMaskOverrides.put(tag, mask);
        }
    }

    /**
     * Adds tags-specific overriding mask.
     *
     * @param mask
     *    An integer for the overriding mask.
     *
     * @param tags
     *    String array containing tags whose items we want the mask to apply.
     */
    public void addMaskOverride(int mask, String... tags) {
        // All given tags get the same mask. Holding the lock for the whole loop means shows() sees
        // either none or all of them.
        synchronized (this.mMaskOverrides) {
            for (String tag : tags) {
                this.mMaskOverrides.put(tag, mask);
            }
        }
    }

    /**
     * Removes a tags-specific overriding mask.
     *
     * @param tag
     *    String containing tag whose mask we want to remove.
     */
    public void removeMaskOverride(String tag) {
        synchronized (this.mMaskOverrides) {
            this.mMaskOverrides.remove(tag);
        }
    }

    /**
     * Removes tags-specific overriding mask.
     *
     * @param tags
     *    String array containing tags whose mask we want to remove.
     */
    public void removeMaskOverride(String... tags) {
        synchronized (this.mMaskOverrides) {
            for (String tag : tags) {
                this.mMaskOverrides.remove(tag);
            }
        }
    }

    /**
     * Removes all mask overrides.
     */
    public void clearMaskOverrides() {
        synchronized (this.mMaskOverrides) {
            this.mMaskOverrides.clear();
        }
    }

    /**
     * Determines whether a log item with a given tag and flags can be recorded.
     *
     * Called before the LogSource writes a log item to see whether it can be displayed here.
     *
     * @param tag
     *     String containing tag belonging to the log item.
     *
     * @param flags
     *     A 32-bit integer containing the flags where logged item belongs.
     *
     * @return
     *    Returns true if, and only if, the mask allows the flags and the destination LogSink
     *    permits recording of log items with the specified tag and flags.
     */
    @Override
    public boolean shows(String tag, int flags) {
        // Find out the mask to use
        int mask = this.baseMask;
        // Overrides may change from other threads while items are checked, so lookups share the
        // lock with the add and remove methods.
        synchronized (this.mMaskOverrides) {
            Integer override = this.mMaskOverrides.get(tag);
            // An override replaces the base mask rather than adding to it, and it matches the full
            // tag exactly. With base MASK_ALL_ERRORS and override MASK_NONE for 'net', errors
            // tagged 'net' are hidden, while 'net.io' still uses the base mask.
            if (override!=null) mask = override;
        }

        // Check only if that flag+tag is allowed
        return ((mask & flags)!=0 && this.destSink.shows(tag, flags));
    }

    /**
     * Write a log item.
     *
     * Called by the LogSource when it needs to write a log item to the destination LogSink.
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
        // The mask is not checked again here. This relies on shows() having accepted the item
        // first.
        this.destSink.write(tag, flags, msg);
    }

}
