package com.sollavia.logging;

/**
 * LogFlags class
 *
 * Flag constants.
 *
 * The only common flags included here are reserved for error ("0x80000000") and warning
 * ("0x40000000"). Additional flags can be defined by developers in case they need
 * to create more.
 *
 */
public class LogFlags {

    private LogFlags() { }

    /**
     * The top bit makes ERROR a negative int, so test it with a mask, not a comparison.
     */
    public static final int ERROR              = 0x80000000;
    public static final int WARNING            = 0x40000000;

}
