/*
 * Holds the response result key and its two values used by request code; it cannot be
 * instantiated.
 */
package com.sollavia.servercommon;

public class JSONRequestBase {
    public static final String RSP_RESULT="result";

    public static final String RESULT_OK="ok";
    public static final String RESULT_ERROR="error";

    private JSONRequestBase() {}
}
