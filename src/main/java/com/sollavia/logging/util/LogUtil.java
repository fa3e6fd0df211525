package com.sollavia.logging.util;

import com.sollavia.logging.LogSource;

/**
 * LogUtil class
 *
 * Logging utility functions.
 *
 */
public class LogUtil {

    // String of characters to draw from when generating identifier strings.
    private static final String STRING_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * There are 62 symbols, so each generated character holds one base-62 digit.
     */
    private static final int STRING_ID_CHARS_length = STRING_ID_CHARS.length();

    // Private constructor
    private LogUtil()
    {
        // Nothing to do here
    }

    /**
     * Writes an exception to the log.
     *
     * Writes the exception class name and message, followed by one line per stack
     * frame, through the given LogSource.
     *
     * @param log
     *      LogSource where to write the exception.
     *
     * @param flags
     *     Flag that describes the diagnostic to be logged.
     *
     * @param throwable
     *     Exception or Throwable object to write.
     */
    public static void writeException(LogSource log, int flags, Throwable throwable) {
        // First line tells exception type and message
        log.write(flags, throwable.getClass().getName() + ": " + throwable.getMessage());

        // One line per item in the stack where the exception occurred
        StackTraceElement[] stack = throwable.getStackTrace();
        // Each frame is a separate write, so every line goes through the sink's shows() check on
        // its own.
        for (StackTraceElement frame : stack) {
            // File and line numeric may not be available
            log.write(flags, "  at " + frame.getClassName() + "(" +
                    frame.getFileName() + ":" + frame.getLineNumber() + ")");
        }
    }

    /**
     * Generates an identifier string from an integer value.
     *
     * @param id
     *     Integer value to encode, treated as unsigned.
     *
     * @param len
     *     Integer containing length for the ID string to generate. Higher values result in more
     *     uniqueness but are more difficult for humans to read.
     *
     * @return
     *     Returns String containing the generated identifier string.
     */
    public static String getStringId(int id, int len) {
        // Treat the int as unsigned 32-bit value
        long code = id & 0x00000000FFFFFFFFL;
        // A negative len throws NegativeArraySizeException, and len 0 gives an empty string.
        char[] idStr = new char[len];

        // Select base char; append. Max iterations is the length of the generated ID
        for (int i = 0; i < len; i++) {
            // Digits come out least significant first. For id 63 with len 3: 63 % 62 = 1 ('B'), 63
            // / 62 = 1 ('B'), then 0 ('A'), giving 'BBA'.
            int charIndex = (int)(code % STRING_ID_CHARS_length);
            idStr[i] = STRING_ID_CHARS.charAt(charIndex);

            // Lower digits come first; move on to the next digit
            code = code / STRING_ID_CHARS_length;
        }

        // Digits beyond len are dropped, and once the value runs out the remaining characters are
        // 'A'. Six characters cover every 32-bit id, since 62^6 exceeds 2^32 while 62^5 does not.
        return new String(idStr);
    }

    /**
     * Concatenates two tags, adding a period for separation.
     */
    public static String concatTags(String tag1, String tag2) {
        // The tags are joined with a period: 'a' and 'b' give 'a.b'.
        return tag1 + "." + tag2;
    }


}
