// Stand-in for the Google Play services API (not served here): a failure carrying a status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
    private final int mStatusCode;

    public ApiException(int statusCode)
    {
        super("status " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }
}
