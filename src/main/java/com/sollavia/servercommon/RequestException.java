/*
 * Carries an error response as a JSON object, so request failures can be thrown and then written
 * back as JSON. An error is built from an error code, wrapped from a server response that was not
 * ok, or made from any other exception together with its stack trace. The put calls chain extra
 * fields onto that same object. write and toString replace internal errors with a fixed generic
 * object unless verbose is set, so details such as stack traces stay out of non-verbose output.
 */
package com.sollavia.servercommon;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestException extends Exception {
    public static final String KEY_INFO="info";
    public static final String KEY_STACK_TRACE="stackTrace";
    public static final String KEY_EXCEPTION="exception";
    public static final String KEY_ERROR ="error";
    public static final String KEY_PARAMETER ="parameter";

    public static final String INFO_EXCEPTION="exception";
    public static final String INFO_RESULT_OK="result_ok";
    public static final String INFO_INVALID_RESULT="invalid_result";
    public static final String INFO_UNSPECIFIED_ERROR="unspecified_error";

    public static final String ERROR_INTERNAL_ERROR="internal_error";
    public static final String ERROR_INVALID_PARAMETER="invalid_parameter";
    public static final String ERROR_MISSING_PARAMETER="missing_parameter";
    public static final String ERROR_UNKNOWN_PARAMETER="unknown_parameter";

    /**
     * Shared reply for non-verbose internal errors; it holds only the error code, with no result
     * key.
     */
    private static final JSONObject GENERIC_INTERNAL_ERROR;
    static {
        try {
            GENERIC_INTERNAL_ERROR=new JSONObject().put(KEY_ERROR, ERROR_INTERNAL_ERROR);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Always has result set to error. When an incoming error response is adopted, this is the
     * caller's own object, so later puts change that object too.
     */
    private final JSONObject mJson;

    public RequestException(String error) {
        try {
            mJson=new JSONObject()
                .put(JSONRequestBase.RSP_RESULT, JSONRequestBase.RESULT_ERROR)
                .put(KEY_ERROR, error);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RequestException(JSONObject json) {
        try {
            // A missing result reads as an empty string and takes the default branch. An error
            // with a non-empty code is kept as is; an error without a code, an ok result, or any
            // other result becomes internal_error, with info saying which case occurred.
            switch (json.optString(JSONRequestBase.RSP_RESULT)) {
                case JSONRequestBase.RESULT_ERROR:
                    if (json.optString(KEY_ERROR).isEmpty())
                        mJson=new JSONObject()
                            .put(JSONRequestBase.RSP_RESULT, JSONRequestBase.RESULT_ERROR)
                            .put(KEY_ERROR, ERROR_INTERNAL_ERROR)
                            .put(KEY_INFO, INFO_UNSPECIFIED_ERROR);
                    else
                        mJson=json;
                    break;
                case JSONRequestBase.RESULT_OK:
                    mJson=new JSONObject()
                        .put(JSONRequestBase.RSP_RESULT, JSONRequestBase.RESULT_ERROR)
                        .put(KEY_ERROR, ERROR_INTERNAL_ERROR)
                        .put(KEY_INFO, INFO_RESULT_OK);
                    break;
                default:
                    mJson=new JSONObject()
                        .put(JSONRequestBase.RSP_RESULT, JSONRequestBase.RESULT_ERROR)
                        .put(KEY_ERROR, ERROR_INTERNAL_ERROR)
                        .put(KEY_INFO, INFO_INVALID_RESULT);
                    break;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chainable; each overload rethrows org.json's checked JSONException unchecked.
     */
    public RequestException put(String key, String value) {
        try {
            mJson.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RequestException put(String key, int value) {
        try {
            mJson.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RequestException put(String key, JSONArray value) {
        try {
            mJson.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public RequestException put(String key, JSONObject value) {
        try {
            mJson.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String get(String name) {
        return mJson.optString(name);
    }

    public String getError() {
        return mJson.optString(KEY_ERROR);
    }

    /**
     * An existing RequestException is returned unchanged, so its own error code reaches the client
     * instead of a wrapped internal error.
     */
    public static RequestException coerce(Exception e, int stackTraceRef) {
        if (e instanceof RequestException)
            return (RequestException)e;
        return internalError(e, stackTraceRef);
    }

    public static RequestException internalError(Exception exception, int stackTraceRef) {
        JSONArray list=new JSONArray();
        StackTraceElement[] elements=exception.getStackTrace();
        // Frames are dropped from the outer end of the trace. Example: with 20 elements and
        // stackTraceRef 12, indexes 0 to 7 are kept. If stackTraceRef is at least the trace
        // length, the list is empty.
        for (int idx=0; idx < elements.length - stackTraceRef; ++idx)
            list.put(elements[idx].toString());

        RequestException requestError=new RequestException(ERROR_INTERNAL_ERROR)
            .put(KEY_INFO, INFO_EXCEPTION)
            .put(KEY_STACK_TRACE, list);
        // A RequestException is embedded as its JSON object; any other exception is embedded as
        // its toString text.
        if (exception instanceof RequestException)
            requestError.put(KEY_EXCEPTION, ((RequestException)exception).mJson);
        else
            requestError.put(KEY_EXCEPTION, exception.toString());

        return requestError;
    }

    /**
     * Returns the calling thread's current stack depth less three, for use as the stackTraceRef
     * that trims an exception's trace in internalError.
     */
    public static int getStackTraceRef() {
        return Thread.currentThread().getStackTrace().length - 3;
    }

    public static void assertResponseOk(JSONObject rsp) throws RequestException {
        // Any result other than ok, including a missing one, throws, with the response mapped by
        // the JSONObject constructor.
        if (!rsp.optString(JSONRequestBase.RSP_RESULT).equals(JSONRequestBase.RESULT_OK))
            throw new RequestException(rsp);
    }

    public void write(Writer out, int indent, int depth, boolean verbose) {
        // Non-verbose output hides only internal errors. Other error codes are written in full.
        // Android's org.json has no write(Writer), so the text is built with toString; depth
        // indents every line after the first, and indent 0 or less means compact.
        try {
            if (!verbose && getError().equals(RequestException.ERROR_INTERNAL_ERROR))
                out.write(GENERIC_INTERNAL_ERROR.toString());
            else if (indent <= 0)
                out.write(mJson.toString());
            else
                out.write(mJson.toString(indent).replace("\n", "\n" + new String(new char[depth]).replace('\0', ' ')));
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(Writer out, boolean verbose) {
        write(out, 0, 0, verbose);
    }

    public void write(Writer out) {
        write(out, 0, 0, true);
    }

    /**
     * Applies the same verbose rule as write, but is always compact and prefixed for logs.
     */
    public String toString(boolean verbose) {
        JSONObject json=mJson;
        if (!verbose && getError().equals(RequestException.ERROR_INTERNAL_ERROR))
            json=GENERIC_INTERNAL_ERROR;
        return new StringBuilder("RequestException ").append(json).toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * The message is the bare error code, such as internal_error, not the full JSON.
     */
    @Override
    public String getMessage() {
        return getError();
    }
}
