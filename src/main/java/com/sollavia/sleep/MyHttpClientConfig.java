package com.sollavia.sleep;

import android.util.Log;

import com.sollavia.httpclient.HttpClientConfig;

/**
 * Reports the connection as always available and allows a retry only within 3 s of the first
 * request and while the retry count is at most 4.
 */
public class MyHttpClientConfig extends HttpClientConfig
{
    @Override
    public boolean hasInternetConnection()
    {
        return true;
    }

    @Override
    public boolean shouldTryAgain(long firstRequestTimeInMs, int retryCount)
    {
        // Time is checked first: 3.5 s after the first request retry 1 stops, while within 3 s
        // counts 0 to 4 retry and 5 stops.
        if(System.currentTimeMillis() > (firstRequestTimeInMs + 3000))
        {
            Log.d("HttpClient", "Timed out");
            return false;
        }
        else if(retryCount > 4)
        {
            Log.d("HttpClient", "Too many retries");
            return false;
        }
        else
        {
            Log.d("HttpClient", "Retrying... " + retryCount);
            return true;
        }
    }
}
