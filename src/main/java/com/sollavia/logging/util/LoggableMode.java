package com.sollavia.logging.util;

import com.sollavia.logging.LogSource;

/**
 * LoggableMode class
 *
 * Encapsulates a enum-based mode that can be logged whenever changed.
 */
public class LoggableMode<ModeEnumType extends Enum> {

    // LogSource to which to write
    private final LogSource mLog;

    // Flags with which to write the message indicating a new mode was set
    private final int mSetModeFlag;

    // Current mode
    private ModeEnumType mMode;

    /**
     * LoggableMode Constructor
     *
     * Creates a new LoggableMode, with initial mode, initial log destination and log flags.
     */
    public LoggableMode(ModeEnumType mode0, LogSource log, int setModeFlag) {
        mMode = mode0;
        mLog = log;
        mSetModeFlag = setModeFlag;
    }

    /**
     * Sets new mode.
     *
     * If mode was really effectively changed, creates log entry.
     */
    public void set(ModeEnumType newMode) {
        // Enum constants are singletons, so an identity check is enough. Setting the current mode
        // again writes no log entry.
        if (mMode == newMode) return;

        ModeEnumType oldMode = mMode;
        // The field is updated before onModeSet runs, so an override that calls get() sees the new
        // mode.
        mMode = newMode;
        onModeSet(oldMode, newMode);
    }

    /**
     * Gets current mode
     */
    public ModeEnumType get() {
        return mMode;
    }

    /**
     * Compares current mode with a mode
     */
    public boolean is(ModeEnumType mode) {
        return mMode == mode;
    }

    /**
     * Compares current mode with a list of modes.
     */
    public boolean isAnyOf(ModeEnumType... modes) {
        for (ModeEnumType mode : modes) {
            if (mMode == mode) return true;
        }
        return false;
    }

    /**
     * To be overriden. Invoked whenever mode set successfully.
     */
    protected void onModeSet(ModeEnumType oldMode, ModeEnumType newMode) {
        // The entry reads 'Mode <old> -> <new>', using each constant's toString().
        mLog.write(mSetModeFlag, "Mode " + oldMode.toString() + " -> " + newMode.toString());
    }


}
