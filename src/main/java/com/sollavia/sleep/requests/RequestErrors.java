/*
 * Holds the error codes and detail keys used by the request classes, and maps an error code to a
 * localized message.
 */
package com.sollavia.sleep.requests;

import com.sollavia.sleep.MyApplication;
import com.sollavia.sleep.R;

public class RequestErrors
{
    public static final String KEY_CODE = "code";
    public static final String KEY_CONTENT_TYPE = "contentType";

    public static final String ERROR_CONNECTION_ERROR = "connection_error";
    public static final String ERROR_BAD_HTTP_RESPONSE = "bad_http_response";

    private RequestErrors()
    {
        // No construction.
    }

    /**
     * Only connection_error gets its own message; any other code, including bad_http_response,
     * gets the generic retry message. A null code throws.
     */
    public static String getFriendlyErrorMessage(String error)
    {
        switch (error)
        {
            case RequestErrors.ERROR_CONNECTION_ERROR:
                return MyApplication.getInstance().getString(R.string.wui_msg_connection_error);
            default:
                return MyApplication.getInstance().getString(R.string.msg_error_internal_retry);
        }
    }
}
