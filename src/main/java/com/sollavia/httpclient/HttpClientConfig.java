/*
 * Holds one process-wide configuration, which is either set explicitly or created lazily by get
 * from fromDefaults.
 */
package com.sollavia.httpclient;

public abstract class HttpClientConfig
{
	private static HttpClientConfig mConfig;
	
	public static void set(HttpClientConfig config)
	{
		mConfig = config;
	}
	
	public static HttpClientConfig get()
	{
		if(mConfig==null)
		{
			mConfig = fromDefaults();
		}
		
		return mConfig;
	}
	
	public static HttpClientConfig fromDefaults()
	{
		// The defaults report a connection as always available and never ask for another attempt.
		return new HttpClientConfig()
		{
			@Override
			public boolean hasInternetConnection()
			{
				return true;
			}
			
			@Override
			public boolean shouldTryAgain(long firstRequestTimeInMs, int attemptNumber)
			{
				return false;
			}
		};
	}
	
	public abstract boolean shouldTryAgain(long firstRequestTimeInMs, int attemptNumber);
	
	public abstract boolean hasInternetConnection();
}
